/*
 * Opens the connection through HIMEManager.open and copies the body into the file with
 * HIMEManager.copyStream. It then compares the bytes written with the declared Content-Length. The
 * method returns true only when both the status and the size check pass.
 */
package com.elsavan.android.hime;

import com.elsavan.android.utils.Glog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads a URL to a file; runs on the caller's (worker) thread.
 */
public class FileDownloader {

    /** True only when the server answered 200 and the whole body was written to savePath. */
    public boolean doDownload(String url, String savePath) {
        File file = new File(savePath);
        try {
            HttpURLConnection conn = HIMEManager.open(url);
            try {
                // A non-200 answer returns before the file is opened, so anything already at
                // savePath stays as it was.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                // This is -1 when the server sends no length; in that case any size is accepted.
                long expected = conn.getContentLengthLong();
                long written;
                OutputStream out = new FileOutputStream(file);
                try {
                    written = HIMEManager.copyStream(conn.getInputStream(), out);
                } finally {
                    // Closed in finally, so the file is complete on disk before its size is
                    // checked, even if the copy throws.
                    out.close();
                }
                // For example, if 1000 bytes are declared but only 900 are written, the partial
                // file is deleted.
                if (expected >= 0 && written != expected) {
                    file.delete();
                    return false;
                }
                return true;
            } finally {
                // Disconnects on every path, including the early returns.
                conn.disconnect();
            }
        } catch (Exception e) {
            Glog.e("FileDownloader.doDownload: " + e);
            // Any exception deletes whatever file is at savePath.
            file.delete();
            return false;
        }
    }
}
