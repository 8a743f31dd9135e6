package app.gallery;

public class IntruderRecord {
    String appName;
    String path;
    String time;

    /**
     * Argument order is path, time, app name, not the field order.
     */
    public IntruderRecord(String path2, String timeStamp, String appName2) {
        this.path = path2;
        this.appName = appName2;
        this.time = timeStamp;
    }
}
