/*
 * Sends a multipart/form-data POST in a fixed order. The constructor opens the connection and sets
 * the method and boundary, and addHeaderField sets request headers. The first addFormField or
 * addFilePart opens the body through body(), and later parts share its writer and raw stream.
 * finish() writes the closing delimiter, checks the status, reads the reply as a string in the
 * given charset and disconnects, so it must come last and only once.
 */
package com.elsavan.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import com.elsavan.android.hime.HIMEManager;

/**
 * A multipart/form-data POST over HttpURLConnection: header fields, form fields and file parts, then
 * finish() sends it and returns the reply body.
 */
public class Multipart {
    private static final String LINE = "\r\n";

    protected final String boundary;
    protected final String charset;
    protected final HttpURLConnection httpConn;
    protected OutputStream outputStream;
    protected PrintWriter writer;

    public Multipart(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // The millisecond clock makes the boundary differ between requests. It marks the start of
        // every part, so it must not occur inside any part's content.
        this.boundary = "----HangulImeBoundary" + System.currentTimeMillis();
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    /** Headers must be added before the first field, which opens the body. */
    public void addHeaderField(String name, String value) {
        httpConn.setRequestProperty(name, value);
    }

    /**
     * Getting the output stream starts the request, so headers can no longer be set after the
     * first call. The raw stream is kept so file bytes can bypass the writer, and the writer is
     * created with autoflush.
     */
    protected PrintWriter body() throws IOException {
        if (writer == null) {
            outputStream = httpConn.getOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
        }
        return writer;
    }

    public void addFormField(String name, String value) throws IOException {
        // A part is a "--" boundary line, then its headers, a blank line, the value, and a CRLF
        // that ends it before the next boundary.
        body().append("--").append(boundary).append(LINE)
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE)
                .append("Content-Type: text/plain; charset=").append(charset).append(LINE)
                .append(LINE).append(value).append(LINE).flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        body().append("--").append(boundary).append(LINE)
                .append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(uploadFile.getName()).append("\"").append(LINE)
                .append("Content-Type: application/octet-stream").append(LINE)
                .append(LINE).flush();
        // The file bytes go straight to the raw stream so the charset encoding does not alter
        // them. The writer was flushed just before, so the part headers precede these bytes.
        HIMEManager.copyStream(new FileInputStream(uploadFile), outputStream);
        outputStream.flush();
        // The file stream was flushed first so the CRLF after the file follows its last byte.
        writer.append(LINE).flush();
    }

    /** Ends the body and returns the server's reply; an error status throws. */
    public String finish() throws IOException {
        // The closing delimiter is the boundary with two trailing dashes.
        body().append("--").append(boundary).append("--").append(LINE).flush();
        writer.close();
        try {
            int status = httpConn.getResponseCode();
            // Any status other than 200 throws, including other 2xx codes.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned status " + status);
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            HIMEManager.copyStream(httpConn.getInputStream(), reply);
            return reply.toString(charset);
        } finally {
            // This runs both on return and on a throw, so the connection is released either way.
            httpConn.disconnect();
        }
    }
}
