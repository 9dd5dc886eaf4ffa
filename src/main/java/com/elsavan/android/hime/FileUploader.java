/*
 * Sends a local database file and its sync metadata (name, GUID, unique id, sync time) to the
 * server's upload endpoint as a multipart POST. There are four alternative upload paths: an Apache
 * HttpClient entity, the Multipart and MultipartLarge helpers, and a body written by hand over
 * HttpsURLConnection. The hand-written path shares the dataStream field: uploadFile opens it, then
 * writeFormField and writeFileField append parts to it, so those writers only work while
 * uploadFile has a stream open. The remaining methods connect to a fixed HTTPS host and print its
 * certificates and content to standard output.
 */
package com.elsavan.android.hime;

import android.content.Context;
import android.net.ParseException;

import com.elsavan.android.utils.Glog;
import com.elsavan.android.utils.Multipart;
import com.elsavan.android.utils.MultipartLarge;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class FileUploader {
    /**
     * CRLF, twoHyphens and boundary build the delimiters of the hand-written body in uploadFile
     * and its writers.
     */
    private static final String CRLF = "\r\n";
    private static final String twoHyphens = "--";
    /**
     * Must match the boundary declared in the Content-Type header in uploadFile, or the server
     * can't split the parts.
     */
    private static final String boundary = "*****b*o*u*n*d*a*r*y*****";
    /**
     * Appended straight to getServiceDomain() with no separator, so the base URL supplies any
     * slash between them.
     */
    private static final String postUrl = "user/dbsync/db_upload_time";

    /**
     * Set by doUploadFile and uploadFile; uploadFile sends it as the filename of the file part, so
     * the server receives the full local path.
     */
    private String fileName = null;
    private String name = null;
    private String password = null;

    /**
     * Open only during uploadFile and reset to null once the body is written; the part writers
     * dereference it without a check.
     */
    private DataOutputStream dataStream = null;

    /**
     * uploadFile maps its outcomes onto these: noFile for a missing file, http201 when the reply
     * text reports success, http401 for any other reply, http400 for a malformed URL, http500 for
     * an I/O failure and unknown for any other exception.
     */
    enum ReturnCode {
        noFile, unknown, http201, http400, http401, http403, http404, http500
    }

    /**
     * Read on every call, so each upload uses whatever server URL HIMEManager holds at that
     * moment.
     */
    public static String getServiceDomain() {
        return HIMEManager.getServerURL();
    }

    /**
     * Reads the whole file into memory and posts it. Returns null when the file can't be read or
     * the request throws, so callers must check for null.
     */
    public HttpResponse doUploadFile(final Context context, String path, String db, String guid, String uniqueId, long syncTime) {
        this.fileName = path;
        Glog.i("FileUploader.doUploadFile: path=" + path + ", db=" + db);

        // convert to byte file
        File f = new File(path);
        // A file that is missing or can't be read is not sent: null is returned.
        byte[] byteData = new byte[(int) f.length()];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
            buf.read(byteData, 0, byteData.length);
            buf.close();
        } catch (FileNotFoundException e) {
            Glog.e("FileUploader.doUploadFile: " + e.getLocalizedMessage());
            return null;
        } catch (IOException e) {
            Glog.e("FileUploader.doUploadFile: " + e.getLocalizedMessage());
            return null;
        }

        // set up multiparts
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // Five text parts and one binary part, with the same field names the other upload paths
        // use; the binary part's filename is the full path.
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.setCharset(Charset.forName("UTF-8"));
        builder.addTextBody("dbName", db, ContentType.create("Multipart/related", "UTF-8"));
        builder.addTextBody("dbGUID", guid, ContentType.create("Multipart/related", "UTF-8"));
        builder.addTextBody("ImeType", "HunminIMESetup", ContentType.create("Multipart/related", "UTF-8"));
        builder.addTextBody("uniqueId", uniqueId, ContentType.create("Multipart/related", "UTF-8"));
        builder.addTextBody("syncTime", String.valueOf(syncTime), ContentType.create("Multipart/related", "UTF-8"));
        builder.addBinaryBody("file", byteData, ContentType.DEFAULT_TEXT, path);

        // init
        HttpClient httpClient = HIMEManager.getInstance(context).getHttpClient();
        HttpPost httpPost = new HttpPost(getServiceDomain() + postUrl);

        // build entity and append as multipart
        HttpResponse response = null;
        // Every exception is logged and swallowed, leaving response null, so a null return covers
        // both read and transport failures.
        try {
            httpPost.setEntity(builder.build());
            response = httpClient.execute(httpPost);
        } catch (UnsupportedEncodingException e) {
            Glog.e("FileUploader.doUploadFile: " + e.getLocalizedMessage());
        } catch (ClientProtocolException e) {
            Glog.e("FileUploader.doUploadFile: " + e.getLocalizedMessage());
        } catch (IOException e) {
            Glog.e("FileUploader.doUploadFile: " + e.getLocalizedMessage());
        } catch (ParseException e) {
            Glog.e("FileUploader.doUploadFile: " + e.getLocalizedMessage());
        } catch (Exception e) {
            Glog.e("FileUploader.doUploadFile: " + e.getLocalizedMessage());
        }
        return response;
    }

    /**
     * Returns false when the upload fails; the failure is printed.
     */
    public boolean fileUploadLarge(final Context context, String path, String db, String guid, String uniqueId, long syncTime) {
        try {
            // Builds the same form as fileUpload but without a User-Agent header.
            MultipartLarge multipart = new MultipartLarge(getServiceDomain() + postUrl, "UTF-8", true);

            File file = new File(path);

            multipart.addFormField("dbName", db);
            multipart.addFormField("dbGUID", guid);
            multipart.addFormField("ImeType", "HunminIMESetup");
            multipart.addFormField("uniqueId", uniqueId);
            multipart.addFormField("syncTime", String.valueOf(syncTime));
            multipart.addFilePart("file", file);

            // The returned string is only logged; true means no exception was thrown, not that the
            // server accepted the file.
            String returnedCode = multipart.finish();
            Glog.i("response:" + returnedCode);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Like fileUploadLarge, but adds the app's User-Agent header.
     */
    public boolean fileUpload(final Context context, String path, String db, String guid, String uniqueId, long syncTime) {

        try {
            Multipart multipart = new Multipart(getServiceDomain() + postUrl, "UTF-8");

            multipart.addHeaderField("User-Agent", HIMEManager.getUserAgentStr());
            File file = new File(path);
            multipart.addFormField("dbName", db);
            multipart.addFormField("dbGUID", guid);
            multipart.addFormField("ImeType", "HunminIMESetup");
            multipart.addFormField("uniqueId", uniqueId);
            multipart.addFormField("syncTime", String.valueOf(syncTime));
            multipart.addFilePart("file", file);

            String returnedCode = multipart.finish();
            Glog.i("Upload Files Response:" + returnedCode);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public ReturnCode uploadFile(final Context context, String path, String db, String guid, String uniqueId, long syncTime) {
        this.fileName = path;

        File f = new File(path);
        // Checked before any connection is opened, so a missing file yields noFile without network
        // traffic.
        if (f.exists() == false) {
            return ReturnCode.noFile;
        } else {
            FileInputStream fileInputStream = null;
            HttpsURLConnection conn = null;
            try {
                fileInputStream = new FileInputStream(f);
                URL url = new URL(getServiceDomain() + postUrl);
                // The cast requires an https base URL; an http one throws ClassCastException,
                // which the generic catch turns into unknown.
                conn = (HttpsURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("User-Agent", "myFileUploader");
                conn.setRequestProperty("Connection", "Keep-Alive");
                // Declares the boundary that writeFormField, writeFileField and the terminator
                // below all use.
                conn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
                conn.connect();
                // Must be assigned before the write calls below, which read the shared field.
                dataStream = new DataOutputStream(conn.getOutputStream());

                writeFormField("dbName", db);
                writeFormField("dbGUID", guid);
                writeFormField("ImeType", "HunminIMESetup");
                writeFormField("uniqueId", uniqueId);
                writeFormField("syncTime", String.valueOf(syncTime));
                // The part is labelled text/plain whatever the file contains.
                writeFileField("file", fileName, "text/plain", fileInputStream);

                // The final delimiter ends with two extra hyphens and must follow the last part.
                dataStream.writeBytes(twoHyphens + boundary + twoHyphens + CRLF);

                // close streams
                fileInputStream.close();
                dataStream.flush();
                dataStream.close();
                dataStream = null;

                String ret = getResponse(conn);
                Glog.i(ret);

                int response_code = conn.getResponseCode();
                // Success is decided only from the reply text; for example, a 200 reply whose
                // first 1024 bytes lack the phrase still maps to http401.
                if (ret.contains("uploaded successfully"))
                    return ReturnCode.http201;
                else
                    return ReturnCode.http401;
            } catch (MalformedURLException e) {
                Glog.e("error: " + e.getMessage(), e);
                return ReturnCode.http400;
            } catch (IOException e) {
                Glog.e("error: " + e.getMessage(), e);
                return ReturnCode.http500;
            } catch (Exception e) {
                Glog.e("error: " + e.getMessage(), e);
                return ReturnCode.unknown;
            } finally {
                try {
                    // The stream may already be closed on the success path; closing a
                    // FileInputStream a second time has no effect.
                    if (fileInputStream != null) fileInputStream.close();
                } catch (IOException ignored) {
                }
                if (conn != null) conn.disconnect();
            }
        }
    }

    /**
     * Reads up to 1024 bytes of the reply. Returns "" when nothing is read or anything throws.
     */
    private String getResponse(HttpsURLConnection urlConnection) {
        try {
            /* Get Response */
            DataInputStream inStream = new DataInputStream(urlConnection.getInputStream());
            byte[] buf = new byte[1024];
            int n = 0, read;
            while (n < 1024 && (read = inStream.read(buf, n, 1024 - n)) > 0) n += read;
            inStream.close();
            int response_code = urlConnection.getResponseCode();
            if (n > 0) {
                // Decoded with the platform default charset.
                return (new String(buf, 0, n));
            } else {
                return ("");
            }
        } catch (Exception e) {
            Glog.e("AndroidUploader: " + e);
            return ("");
        }
    }


    /**
     * Reads the whole reply byte by byte and casts each byte to a char, so the bytes are not
     * decoded as UTF-8; on error it returns whatever was read so far, or "".
     */
    private String getResponseOrig(HttpsURLConnection urlConnection) {
        String returnCode = "";
        InputStream inputStream = null;
        try {
            inputStream = urlConnection.getInputStream();
            StringBuffer stringBuffer = new StringBuffer();
            int data;
            while ((data = inputStream.read()) != -1) {
                stringBuffer.append((char) data);
            }
            returnCode = stringBuffer.toString();
        } catch (Exception e) {
            Glog.e("AndroidUploader: " + e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
        return returnCode;
    }

    /**
     * Writes one part: delimiter, disposition header, blank line, value in UTF-8, CRLF. Errors are
     * logged and the body continues.
     */
    private void writeFormField(String name, String value) {
        try {
            dataStream.writeBytes(twoHyphens + boundary + CRLF);
            // writeBytes writes only the low byte of each char, so field names must be ASCII; the
            // value below is encoded as UTF-8 instead.
            dataStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF);
            dataStream.writeBytes(CRLF);
            dataStream.write(value.getBytes("UTF-8"));
            dataStream.writeBytes(CRLF);
        } catch (Exception e) {
            Glog.e("AndroidUploader.writeFormField: " + e.getMessage());
        }
    }

    /**
     * Streams the file in chunks sized by available(), each at most 1024 bytes. A 2500-byte file
     * goes out as 1024, 1024 and 452. A failure is logged and thrown, so no truncated file is sent.
     */
    private void writeFileField(String fieldName, String fieldValue, String type, FileInputStream fis) throws IOException {
        try {
            // opening boundary line
            dataStream.writeBytes(twoHyphens + boundary + CRLF);
            dataStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\";filename=\"" + fieldValue + "\"" + CRLF);
            dataStream.writeBytes("Content-Type: " + type + CRLF);
            dataStream.writeBytes(CRLF);

            // create a buffer of maximum size
            int bytesAvailable = fis.available();
            int maxBufferSize = 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            // read file and write it into form...
            int bytesRead = fis.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                dataStream.write(buffer, 0, bytesRead);
                bytesAvailable = fis.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fis.read(buffer, 0, bufferSize);
            }

            // closing CRLF
            dataStream.writeBytes(CRLF);

        } catch (Exception e) {
            Glog.e("FileUploader.writeFormField: got: " + e.getMessage());
            // Rethrown so that uploadFile's IOException handler reports http500.
            throw e;
        }
    }


    /**
     * Diagnostic only: opens a fixed HTTPS address and prints its TLS details and body; all
     * failures are printed and ignored.
     */
    public void testIt() {
        try {
            URL url = new URL("https://ime.example:8443/");
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            print_https_cert(con);
            print_content(con);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void print_https_cert(HttpsURLConnection con) {

        if (con != null) {

            try {

                // Asking for the response code opens the connection, which getServerCertificates
                // requires.
                System.out.println("Response Code : " + con.getResponseCode());
                System.out.println("Cipher Suite : " + con.getCipherSuite());
                System.out.println("\n");

                Certificate[] certs = con.getServerCertificates();
                for (Certificate cert : certs) {
                    System.out.println("Cert Type : " + cert.getType());
                    System.out.println("Cert Hash Code : " + cert.hashCode());
                    System.out.println("Cert Public Key Algorithm : "
                            + cert.getPublicKey().getAlgorithm());
                    System.out.println("Cert Public Key Format : "
                            + cert.getPublicKey().getFormat());
                    System.out.println("\n");
                }

            } catch (SSLPeerUnverifiedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    private void print_content(HttpsURLConnection con) {
        if (con != null) {

            try {

                System.out.println("****** Content of the URL ********");
                // Reads the body line by line with the platform default charset and echoes each
                // line.
                BufferedReader br =
                        new BufferedReader(
                                new InputStreamReader(con.getInputStream()));

                String input;

                while ((input = br.readLine()) != null) {
                    System.out.println(input);
                }
                br.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
