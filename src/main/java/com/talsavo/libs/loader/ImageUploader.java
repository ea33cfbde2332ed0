package com.talsavo.libs.loader;

import android.os.AsyncTask;
import android.util.Log;

import com.talsavo.talsavo.loaders.DataLoader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts one file as multipart/form-data to an upload URL off the main thread, and hands the
 * response body to the listener on the main thread; a failed upload does not call it.
 * execute takes the upload URL, the file path and the file's MIME type.
 */
public class ImageUploader extends AsyncTask<String, Void, String> {
    private static final String BOUNDARY = "----ImageUploaderBoundary";
    private final DataLoader.Listener<String> mListener;

    public ImageUploader(DataLoader.Listener<String> listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        String url = params[0];
        File file = new File(params[1]);
        String mimeType = params.length > 2 && !"multipart/form-data".equals(params[2]) ? params[2] : "image/jpeg";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            try (DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                 InputStream in = new FileInputStream(file)) {
                out.writeBytes("--" + BOUNDARY + "\r\n");
                out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n");
                out.writeBytes("Content-Type: " + mimeType + "\r\n\r\n");
                copy(in, out);
                out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
            }
            if (connection.getResponseCode() / 100 != 2) {
                Log.w("ImageUploader", "upload refused: " + connection.getResponseCode());
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                copy(in, body);
            }
            return body.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    @Override
    protected void onPostExecute(String body) {
        if (mListener != null && body != null) {
            mListener.onDataLoaded(body);
        }
    }
}
