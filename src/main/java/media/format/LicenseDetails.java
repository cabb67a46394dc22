package media.format;

/**
 * Plain data holder with no behavior. Every field starts unset.
 */
public class LicenseDetails {
    public String licenseKey;
    public String deviceId;
    public String productName;
    public String status;
    public ListEntry serverInfo;
    public FormatProfile token;
    public String statusMessage;
    public int seats;
    public int graceDays;
    public String customerName;
}
