/*
 * Plain mutable record of one download: source URL, target name, MIME type, kind code and a
 * finished flag that starts false.
 */
package download;

public class DownloadInfo {
    public String url;
    public String fileName;
    public String mimeType;
    public boolean finished;
    public int type;

    public DownloadInfo(String url, String fileName, String mimeType, int type) {
        this.mimeType = mimeType;
        this.fileName = fileName;
        this.url = url;
        this.type = type;
    }
}
