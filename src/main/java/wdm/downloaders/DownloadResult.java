/*
 * Immutable outcome of one download run, made through done, paused or failed. Only done carries a
 * file, and only failed carries an error code and message.
 */
package wdm.downloaders;

/**
 * How one run of a download ended: the state code (100 done, 130 paused, 140 failed), the error
 * code and text of a failure, and the finished file.
 */
public class DownloadResult {

    public static final int DONE = 100;
    public static final int PAUSED = 130;
    public static final int FAILED = 140;

    private final int state;
    private final int errorCode;
    private final String message;
    private final String file;

    public DownloadResult(int state, int errorCode, String message, String file) {
        this.state = state;
        this.errorCode = errorCode;
        this.message = message;
        this.file = file;
    }

    public static DownloadResult done(String file) {
        return new DownloadResult(DONE, 0, null, file);
    }

    public static DownloadResult paused() {
        return new DownloadResult(PAUSED, 0, null, null);
    }

    public static DownloadResult failed(int errorCode, String message) {
        return new DownloadResult(FAILED, errorCode, message, null);
    }

    public int getState() {
        return state;
    }

    public boolean isDone() {
        // Only state 100 counts; a paused or failed result is not done.
        return state == DONE;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getFile() {
        return file;
    }

    @Override
    public String toString() {
        // An error code of 0 and a null message are left out: failed(102, "x") gives "140 (102)
        // x", and done gives "100".
        return state + (errorCode != 0 ? " (" + errorCode + ")" : "") + (message != null ? " " + message : "");
    }
}
