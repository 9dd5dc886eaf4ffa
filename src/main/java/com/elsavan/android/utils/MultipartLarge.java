/*
 * Adds an option to send the upload body in chunks of 64 KiB. It is set in the constructor because
 * it has to precede the opening of the body.
 */
package com.elsavan.android.utils;

import java.io.IOException;

/**
 * Multipart for large files: with streaming on, the body goes out in chunks instead of being
 * buffered whole before it is sent.
 */
public class MultipartLarge extends Multipart {

    public MultipartLarge(String requestURL, String charset, boolean streaming) throws IOException {
        super(requestURL, charset);
        if (streaming) {
            httpConn.setChunkedStreamingMode(64 * 1024);
        }
    }
}
