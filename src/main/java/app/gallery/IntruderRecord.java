/*
 * Holds one intruder capture: photo path, time text and the name of the app, as read by
 * IntruderAdapter.
 */
package app.gallery;

public class IntruderRecord {
    String appName;
    String path;
    String time;

    public IntruderRecord(String imagePath, String timeStamp, String lockedAppName) {
        this.path = imagePath;
        this.appName = lockedAppName;
        this.time = timeStamp;
    }
}
