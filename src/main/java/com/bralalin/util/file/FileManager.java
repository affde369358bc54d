/*
 * Reads and writes small text files in the app's private storage, copies files by path, and
 * uploads form fields and files over HTTP. The text methods go through MyApplication.instance, so
 * the application must already exist. upload() runs postMultipart on its own thread and hands the
 * filled Message back to the main looper, where the callback runs. Every stream copy goes through
 * copy(), which moves 8 KB chunks until the end of the stream.
 */
package com.bralalin.util.file;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bralalin.boom.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Data files are the app's private files (Context.getFilesDir()), read and written as UTF-8 text.
 */
public class FileManager {
    /**
     * One helper per manager, created with it; getDataFileHelper() hands out the same object each
     * time.
     */
    private final DataFileHelper dataFileHelper = new DataFileHelper();

    public DataFileHelper getDataFileHelper() {
        return dataFileHelper;
    }

    /**
     * Checks existence in the same folder that writeStringToFile and readStringFromFile use.
     */
    public static class DataFileHelper {
        public boolean exists(String name) {
            return new File(MyApplication.instance.getFilesDir(), name).exists();
        }
    }

    /**
     * Replaces any earlier content of the file. A failure is printed and swallowed, so the caller
     * cannot tell that the file was not written.
     */
    public void writeStringToFile(String name, String text) {
        try (OutputStream out = MyApplication.instance.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The file's text, or null when it is missing or unreadable.
     */
    public String readStringFromFile(String name) {
        // A missing file throws FileNotFoundException, which is an IOException, so it ends up as
        // null just like a read error.
        try (InputStream in = MyApplication.instance.openFileInput(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies src to dst, creating dst's folder. A failure is only logged.
     */
    public static void copyFile(String src, String dst) {
        // A dst with no folder part, such as "out.txt", has a null parent and is opened relative
        // to the working directory.
        File parent = new File(dst).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Both streams close whatever happens; a failure midway can leave dst partly written.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs the fields as multipart/form-data on a background thread: File values as file parts,
     * other non-null values as text. The callback gets a Message on the main thread: what is the
     * HTTP status and obj the answer's text, or what is -1 and obj the IOException.
     */
    public void upload(final String url, final Map<String, Object> fields, Handler.Callback callback) {
        // The handler is bound to the main looper rather than the caller's, so upload() may be
        // called from any thread.
        final Handler handler = new Handler(Looper.getMainLooper(), callback);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                try {
                    postMultipart(url, fields, msg);
                } catch (IOException e) {
                    // A thrown IOException overwrites any status postMultipart had already put
                    // into msg.
                    msg.what = -1;
                    msg.obj = e;
                }
                handler.sendMessage(msg);
            }
        }, "upload").start();
    }

    // Puts the status into msg.what and the answer's text into msg.obj.
    private static void postMultipart(String url, Map<String, Object> fields, Message msg) throws IOException {
        // The random boundary keeps it from matching bytes inside a file part. With the UUID's
        // dashes removed it is "----Boom" followed by 32 hex digits.
        String boundary = "----Boom" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            // Chunked mode streams the body as it is written, so a large file need not be held in
            // memory to compute a length.
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = connection.getOutputStream()) {
                // Each part is a boundary line, a Content-Disposition with the field name (plus
                // the file's name for a File), a blank line, the content and a CRLF. The closing
                // boundary with a trailing "--" ends the body.
                for (Map.Entry<String, Object> field : fields.entrySet()) {
                    Object value = field.getValue();
                    if (value == null) {
                        continue;
                    }
                    String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"";
                    if (value instanceof File) {
                        head += "; filename=\"" + ((File) value).getName() + "\"\r\nContent-Type: application/octet-stream";
                    }
                    out.write((head + "\r\n\r\n").getBytes("UTF-8"));
                    if (value instanceof File) {
                        try (InputStream in = new FileInputStream((File) value)) {
                            copy(in, out);
                        }
                    } else {
                        out.write(value.toString().getBytes("UTF-8"));
                    }
                    out.write("\r\n".getBytes("UTF-8"));
                }
                out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            }
            // getResponseCode() is only reached after the try block above has closed the output
            // stream and so finished the body.
            msg.what = connection.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which can be null
            // when the server sent none; then obj is the empty string.
            InputStream in = msg.what < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    copy(in, answer);
                } finally {
                    in.close();
                }
            }
            msg.obj = answer.toString("UTF-8");
        } finally {
            // Disconnecting in finally releases the connection even when writing or reading threw.
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
