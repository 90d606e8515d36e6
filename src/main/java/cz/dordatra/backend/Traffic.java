/*
 * Holds the download and upload amounts as ready-made strings, for example "610 MB" and "80 MB",
 * which Detail joins with " / ".
 */
package cz.dordatra.backend;

/**
 * Prenesena data vozidla (download a upload).
 * 
 */
public class Traffic {

    private String download;
    private String upload;

    public Traffic() {
    }

    public Traffic(String download, String upload) {
        this.download = download;
        this.upload = upload;
    }

    public String getDownload() {
        return download;
    }

    public String getUpload() {
        return upload;
    }
}
