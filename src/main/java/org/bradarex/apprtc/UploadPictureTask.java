/*
 * Uploads one picture with its file name and a safe-for-work flag off the main thread and reports
 * the outcome to an optional callback. doInBackground builds a PictureClient whose requests
 * UploadPictureInitializer signs and sends one UploadContent without retry. An unsafe verdict from
 * the server becomes an Exception, and onPostExecute then calls onError or onSuccess.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import app.picture.api.PictureClient;
import picturemodel.UploadContent;
import picturemodel.UploadResponse;

import java.io.IOException;

class UploadPictureTask extends AsyncTask<Void, Void, Exception> {

    private final String fileName;
    final String userId;
    private final String picture;
    /**
     * The client's own claim about the picture, sent to the server; the server's isSafe verdict
     * decides the task's result.
     */
    private final boolean safeForWork;
    private final CallService.Callback callback;
    final CallService service;
    private final Context context;

    UploadPictureTask(CallService service, String userId, Context context, boolean safeForWork,
                      String picture, String fileName, CallService.Callback callback) {
        this.service = service;
        this.userId = userId;
        this.context = context;
        this.safeForWork = safeForWork;
        this.picture = picture;
        this.fileName = fileName;
        this.callback = callback;
    }

    @Override
    public Exception doInBackground(Void... params) {
        PictureClient.Builder builder = new PictureClient.Builder(
                AndroidHttp.newCompatibleTransport(),
                new AndroidJsonFactory(), null)
                .setRootUrl("https://api.example/_ah/api/")
                .setGoogleClientRequestInitializer(new UploadPictureInitializer(this));

        builder.setApplicationName(service.getAppPrefix(context) + "/" +
                service.getVersionCode(context));

        PictureClient client = builder.build();

        UploadContent content = new UploadContent();
        content.setUserId(userId);
        content.setSafeForWork(safeForWork);
        content.setPicture(picture);
        content.setFileName(fileName);

        UploadResponse resp;
        try {
            resp = client.newUploadRequest(content).execute();
        } catch (IOException e) {
            return e;
        }
        // The response's verdict decides success, not safeForWork: an upload the client marked
        // safe still fails if the server reports it unsafe.
        if (!resp.isSafe()) {

            return new Exception("uploadPicture: not safe for work");
        }

        return null;
    }

    @Override
    protected void onPostExecute(Exception exception) {
        // With a null callback the result, including any failure, is dropped.
        if(callback != null) {
            if (exception != null)
                callback.onError(exception);
            else
                callback.onSuccess();
        }
    }
}
