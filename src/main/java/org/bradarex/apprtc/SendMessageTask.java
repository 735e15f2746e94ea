/*
 * Posts one message, made of sender, type and body, to the StrangerChat backend off the main
 * thread. SendMessageInitializer signs each request with from. The send is retried once on
 * IOException, and the outcome goes to a callback that may be null.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.daltalor.strangerchat.backend.strangerChat.StrangerChat;
import com.daltalor.strangerchat.backend.strangerChat.model.CallServiceIncomingMsg;

import java.io.IOException;

class SendMessageTask extends AsyncTask<Void, Void, Exception> {

    private final CallService.Callback callback;
    final String from;
    private final String body;
    private final String type;
    final CallService service;
    private final Context context;

    SendMessageTask(CallService service, String from, Context context, String type, String body, CallService.Callback callback) {
        this.service = service;
        this.from = from;
        this.context = context;
        this.type = type;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public Exception doInBackground(Void... params) {
        // No root URL is set here, unlike the other tasks, so the generated client's default root
        // URL is used.
        StrangerChat.Builder builder = new StrangerChat.Builder(
                AndroidHttp.newCompatibleTransport(),
                new AndroidJsonFactory(), null)
                .setGoogleClientRequestInitializer(new SendMessageInitializer(this));
        builder.setApplicationName(service.getAppPrefix(context) + "/" +
                service.getVersionCode(context));

        StrangerChat client = builder.build();
        CallServiceIncomingMsg msg = new CallServiceIncomingMsg();
        msg.setFrom(from);
        msg.setType(type);
        msg.setBody(body);
        try {
            // On the first IOException the same msg is sent again, and only the second failure is
            // returned.
            client.sendMsg(msg).execute();
        } catch (IOException e1) {
            try {
                client.sendMsg(msg).execute();
            } catch (IOException e) {
                return e;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Exception exception) {
        // A null callback makes the task fire-and-forget, and its errors are dropped.
        if(callback != null) {
            if (exception != null) {
                callback.onError(exception);
            } else
                callback.onSuccess();
        }
    }
}
