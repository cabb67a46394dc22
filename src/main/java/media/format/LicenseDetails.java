/*
 * Holds public fields and has no behavior: names, status text, progress and state numbers, plus a
 * ListEntry and a FormatProfile.
 */
package media.format;

public class LicenseDetails {
    public String fileName;
    public String deviceId;
    public String productName;
    public String status;
    public ListEntry metadata;
    public FormatProfile format;
    public String statusMessage;
    public int progress;
    public int state;
    public String customerName;
}
