/*
 * Describes one call to an arbitrary path on the host and builds its HTTP body for
 * GenericVolleyRequest to send. The caller sets a JSON body with its content type and, optionally,
 * a list of files. getBody and getBodyContentType choose between a plain JSON body and a
 * multipart/form-data body, depending only on whether attachments are set. In multipart mode the
 * JSON goes first as a part named body, then each file in list order, then a closing boundary.
 */
package com.zaltator.messages;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.zaltator.managers.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONObject;

public class GenericZaltatorApiRequest extends ZaltatorApiRequest {
    private static final String PROTOCOL_CHARSET = "utf-8";
    /**
     * Separator between multipart parts; getBodyContentType announces it in the header and each
     * part opens with two hyphens and this value, so both places must agree.
     */
    private static final String BOUNDARY = "*T7891S*";
    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";
    private static final String TEXTUAL_FILE_PART = "body";
    /**
     * Files are copied into the body in chunks of 4096 bytes.
     */
    private static final int BUFFER_SIZE = 4 * 1024;

    private JSONObject mTextualBody;
    private String mTextualBodyContentType;

    private String mPath;
    private int mHttpMethod;
    /**
     * null means text-only mode; setAttachments never stores an empty list, so a non-null value
     * holds at least one file.
     */
    private List<FilePart> mFilesToAttach = null;

    /**
     * One file to attach: the uri gives the path to read, fileName is used as both the form field
     * name and the file name, and mimeType becomes the part's Content-Type.
     */
    public static class FilePart {
        public Uri uri;
        public String mimeType;
        public String fileName;
    }

    public GenericZaltatorApiRequest(Context ctx, int httpMethod, String path) {
        super(ctx);

        // Maps this class's HttpMethod codes to Volley's; a value outside 0..7 matches no case and
        // leaves mHttpMethod at its int default of 0.
        switch (httpMethod) {
            case HttpMethod.GET:
                mHttpMethod = Request.Method.GET;
                break;

            case HttpMethod.POST:
                mHttpMethod = Request.Method.POST;
                break;

            case HttpMethod.PUT:
                mHttpMethod = Request.Method.PUT;
                break;

            case HttpMethod.DELETE:
                mHttpMethod = Request.Method.DELETE;
                break;

            case HttpMethod.HEAD:
                mHttpMethod = Request.Method.HEAD;
                break;

            case HttpMethod.OPTIONS:
                mHttpMethod = Request.Method.OPTIONS;
                break;

            case HttpMethod.TRACE:
                mHttpMethod = Request.Method.TRACE;
                break;

            case HttpMethod.PATCH:
                mHttpMethod = Request.Method.PATCH;
                break;
        }

        mPath = path;
        // Starts as an empty JSON object, so a body built before setTextualBody is the text {};
        // the content type stays null until setTextualBody sets it.
        mTextualBody = new JSONObject();
    }

    public void setTextualBody(JSONObject body, String contentType) {
        mTextualBody = body;
        mTextualBodyContentType = contentType;
    }

    public JSONObject getTextualBody() {
        return mTextualBody;
    }

    /**
     * A null list and an empty list both switch back to text-only mode; a non-empty list is kept
     * by reference, so later edits to it change the body that gets built.
     */
    public void setAttachments(List<FilePart> attachments) {
        if (attachments == null || attachments.size() <= 0) {
            mFilesToAttach = null;
        } else {
            mFilesToAttach = attachments;
        }
    }

    public Uri getParameterizedUrl() {
        // The path goes straight onto the host, without the api/2 prefix that the other request
        // types add, and is treated as already-encoded text.
        return Uri.withAppendedPath(super.getHost(), mPath);
    }

    public int getMethod() {
        return mHttpMethod;
    }

    public String getBodyContentType() {
        // Must agree with getBody: the caller's content type in text-only mode, and the multipart
        // type with its boundary otherwise.
        return (mFilesToAttach == null ? mTextualBodyContentType : String.format("multipart/form-data; boundary=%s", BOUNDARY));
    }

    public byte[] getBody() {
        byte[] body;

        if (mFilesToAttach == null) {
            Logger.v("GenericZaltatorApiRequest", "building text only generic request");
            body = getTextOnlyBody();
        } else {
            Logger.v("GenericZaltatorApiRequest", "building multipart generic request");
            body = getMultipartBody();
        }

        return body;
    }

    private byte[] getTextOnlyBody() {
        String bodyStr = mTextualBody.toString();
        byte[] body = null;

        try {
            // If UTF-8 is unsupported, the error is logged and null is returned.
            body = bodyStr.getBytes(PROTOCOL_CHARSET);

        } catch (UnsupportedEncodingException e) {
            Logger.e("GenericZaltatorApiRequest", String.format("Unsupported Encoding while trying to get the bytes using %s", PROTOCOL_CHARSET), e);
        }

        return body;
    }

    private byte[] getMultipartBody() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(byteArrayOutputStream);
        byte[] rc = null;

        try {
            addTextualPart(output);

            for (FilePart filepart : mFilesToAttach) {
                addFilePart(output, filepart);
            }

            // Closing delimiter: two hyphens, the boundary, two more hyphens, then CRLF.
            output.writeBytes(String.format("%s%s--%s", TWO_HYPHENS, BOUNDARY, LINE_END));
            output.flush();

            rc = byteArrayOutputStream.toByteArray();

        } catch (IOException e) {
            Logger.e("GenericZaltatorApiRequest", "failed to build a multipart body", e);
            // Read failures, such as a missing file, become an unchecked exception, so getBody
            // throws instead of returning a partial body.
            throw new IllegalStateException("failed to build a multipart body", e);

        } finally {
            if (output != null) {
                try { output.close(); output = null; } catch (IOException e) {}
            }
        }

        return rc;
    }

    private void addTextualPart(DataOutputStream output) throws IOException {
        output.write(stringToByteArray(String.format("%s%s%s", TWO_HYPHENS, BOUNDARY, LINE_END)));
        output.write(stringToByteArray(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"%s", TEXTUAL_FILE_PART, TEXTUAL_FILE_PART, LINE_END)));
        // The JSON part carries the caller's content type plus an explicit utf-8 charset, which
        // matches the encoding that stringToByteArray uses.
        output.write(stringToByteArray(String.format("Content-Type: %s; charset=%s%s", mTextualBodyContentType, PROTOCOL_CHARSET, LINE_END)));
        output.write(stringToByteArray(LINE_END));
        output.write(stringToByteArray(mTextualBody.toString()));
        output.write(stringToByteArray(LINE_END));
    }

    private void addFilePart(DataOutputStream output, FilePart filepart) throws IOException {
        output.write(stringToByteArray(String.format("%s%s%s", TWO_HYPHENS, BOUNDARY, LINE_END)));
        output.write(stringToByteArray(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"%s", filepart.fileName, filepart.fileName, LINE_END)));
        output.write(stringToByteArray(String.format("Content-Type: %s%s", filepart.mimeType, LINE_END)));
        output.write(stringToByteArray(LINE_END));

        // Only the path part of the URI is used, and it is opened as a file on the local
        // filesystem.
        FileInputStream fileInputStream = new FileInputStream(filepart.uri.getPath());
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;

            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        } finally {
            // Closed even when a read fails, before the IOException reaches getMultipartBody.
            fileInputStream.close();
        }

        // Each part ends with CRLF before the next boundary line.
        output.write(stringToByteArray(LINE_END));
    }

    private byte[] stringToByteArray(String str) throws UnsupportedEncodingException {
        return str.getBytes("UTF-8");
    }

    public interface HttpMethod {
        static final int GET = 0;
        static final int POST = 1;
        static final int PUT = 2;
        static final int DELETE = 3;
        static final int HEAD = 4;
        static final int OPTIONS = 5;
        static final int TRACE = 6;
        static final int PATCH = 7;
    }
}
