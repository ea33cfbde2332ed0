/*
 * Uploads a file in two requests. getUrl sends a GET to an API URL and reads the upload_url field
 * from the JSON reply. upload then passes that URL, the file name and the multipart/form-data type
 * to an ImageUploader and forwards its response string to the caller. If the GET fails or returns
 * null, the caller's listener is never called.
 */
package com.talsavo.talsavo.loaders;

import android.content.Context;

import com.talsavo.talsavo.database.Table;
import com.talsavo.libs.loader.ImageUploader;
import com.talsavo.libs.loader.JsonStatus;
import com.talsavo.libs.loader.RestClient;

import java.util.List;

public class BlobStoreUploader extends AbstractDataLoader<JsonStatus> {
    /**
     * Gson fills this from the reply, so the field name must match the JSON key upload_url.
     */
    private class BlobUploadUrl {
        String upload_url;
    }

    public BlobStoreUploader(Context context, RestClient rest, Table<JsonStatus> table) {
        super(context, rest, table);
    }

    public void upload(String apiUrl, final String fileName, final Listener<String> listener) {
        getUrl(apiUrl, new Listener<String>() {
            @Override
            public void onListDataLoaded(List<String> data) { }

            @Override
            public void onDataLoaded(String uploadUrl) {
                ImageUploader uploader = new ImageUploader(new Listener<String>() {
                    @Override
                    public void onListDataLoaded(List<String> data) { }
                    @Override
                    public void onDataLoaded(String uriString) {
                        listener.onDataLoaded(uriString);
                    }
                });
                // Only single-string results from ImageUploader reach the caller; its list
                // callback is empty.
                uploader.execute(uploadUrl, fileName, "multipart/form-data");
            }
        });
    }

    private void getUrl(final String apiUrl, final Listener<String> listener) {
        resetStatus(apiUrl);
        mRest.get(apiUrl, null, new RestClient.Listener() {
            @Override
            public void onResponse(JsonStatus item) {
                // Status becomes STATUS_DONE before the null check, so a null reply still counts
                // as done but produces no callback.
                setStatus(apiUrl, STATUS_DONE);
                if (item == null)
                    return;

                BlobUploadUrl url = mRest.getGson().fromJson(item.jsonString, BlobUploadUrl.class);
                listener.onDataLoaded(url.upload_url);
            }
        }, new RestClient.ErrorListener() {
            @Override
            public void onErrorResponse(JsonStatus item) {
                setStatus(apiUrl, STATUS_FAILED);
            }
        });
    }
}
