package com.elsavan.android.hime;

import com.elsavan.android.utils.Glog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to a file; runs on the caller's (worker) thread.
 */
public class FileDownloader {

    /** True only when the server answered 200 and the whole body was written to savePath. */
    public boolean doDownload(String url, String savePath) {
        File file = new File(savePath);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", HIMEManager.getUserAgentStr());
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                long expected = conn.getContentLengthLong();
                long written = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        written += n;
                    }
                }
                if (expected >= 0 && written != expected) {
                    file.delete();
                    return false;
                }
                return true;
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Glog.e("FileDownloader.doDownload: " + e);
            file.delete();
            return false;
        }
    }
}
