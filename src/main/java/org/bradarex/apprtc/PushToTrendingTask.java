/*
 * A background task that posts the signed-in user's id and a display name to the trending
 * endpoint, and reports nothing back. Each run builds a new client whose request initializer adds
 * a "usrToken" header signed from the user id. The name is taken from the user name, then the pet
 * name, then "Anonymous". A failed post is retried once, and a second failure is ignored.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;

import java.io.IOException;

import quadelia.PushToTrendingClient;
import pushtotrendingmodel.TrendingPayload;

class PushToTrendingTask extends AsyncTask<Void, Void, Void>
{
    final CallService service;
    final Context context;

    PushToTrendingTask(CallService service, Context context)
    {
        this.service = service;
        this.context = context;
    }


    /**
     * The inner class reads service and context from its enclosing task and runs once for each
     * request the client creates. The token is therefore signed again for every attempt, including
     * the retry.
     */
    class AuthHeaderInitializer implements GoogleClientRequestInitializer {
        @Override
        public void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> request) {
            request
                    .setDisableGZipContent(true);
            com.google.api.client.http.HttpHeaders headers = request.getRequestHeaders();
            headers.set("usrToken", service.signWithUserToken(service.getUserId(context)));
            request.setRequestHeaders(headers);
        }
    }


    @Override
    public Void doInBackground(Void... params)
    {
        PushToTrendingClient.Builder builder = new PushToTrendingClient.Builder( AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(),  null)
                .setRootUrl("https://endpoints.example/_ah/api/")
                .setGoogleClientRequestInitializer(new AuthHeaderInitializer());



        // For example, prefix "ab" and version code 12 give the application name "ab/12".
        builder.setApplicationName(service.getAppPrefix(context) + "/" + service.getVersionCode(context));
        PushToTrendingClient backend = builder.build();

        TrendingPayload req = new TrendingPayload();
        req.setUserId(service.getUserId(context));

        String username = service.getUserName(context);
        // Becomes true only when the user name is missing and a pet name exists; with neither,
        // "Anonymous" is sent and the flag stays false.
        boolean petNameFlag = false;
        if (username == null)
        {
            username = service.getPetName(context);
            if (username == null)
                username = "Anonymous";
            else
                petNameFlag = true;
        }

        req.setUserName(username);
        req.setIsPetName(petNameFlag);

        try
        {
            backend.createPostRequest(req).execute();
        } catch (IOException e)
        {
            // Retry once; a second failure is ignored
            try
            {
                // The same payload object is sent again, and createPostRequest makes a new
                // request, so the initializer adds the header again.
                backend.createPostRequest(req).execute();
            } catch (IOException e1)
            {
                // Do nothing
            }
        }

        // doInBackground always returns null, so callers learn nothing about success or failure.
        return null;
    }
}
