/*
 * Sends a user search to a fixed backend endpoint on a background thread and reports the outcome
 * on the main thread. doInBackground builds a client whose requests carry a signed token header,
 * posts the token and query, and on success stores the found users in CallActivity.searchUsersObj.
 * onPostExecute then calls onError with the returned exception, or onSuccess when none was
 * returned.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;

import java.io.IOException;

import searchusers.SearchUsersClient;
import searchusersmodel.SearchUsersRequest;
import searchusersmodel.SearchUsersResponse;

class SearchUsersTask extends AsyncTask<Void, Void, Exception>
{
    final CallService service;
    final String token;
    final Context context;
    final String query;
    final CallService.Callback callback;

    SearchUsersTask(CallService service, String token, Context context, String query, CallService.Callback callback)
    {
        this.service = service;
        this.token = token;
        this.context = context;
        this.query = query;
        this.callback = callback;
    }


    /**
     * For every request the client makes, gzip content is turned off and a usrToken header is set
     * to the token as signed by the service.
     */
    class AuthHeaderInitializer implements GoogleClientRequestInitializer {
        @Override
        public void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> request) {
            request
                    .setDisableGZipContent(true);
            com.google.api.client.http.HttpHeaders headers = request.getRequestHeaders();
            headers.set("usrToken", service.signWithUserToken(token));
            request.setRequestHeaders(headers);
        }
    }


    @Override
    public Exception doInBackground(Void... params)
    {
        // A null or empty token skips the request entirely, and the null result is reported as
        // success.
        if (token != null && !token.isEmpty())
        {
            SearchUsersClient.Builder builder = new SearchUsersClient.Builder( AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(),  null)
                        .setRootUrl("https://endpoints.example/_ah/api/")
                        .setGoogleClientRequestInitializer(new AuthHeaderInitializer());



            // The application name is "<appPrefix>/<versionCode>", e.g. prefix "abc" and version
            // 12 give "abc/12".
            builder.setApplicationName(service.getAppPrefix(context) + "/" + service.getVersionCode(context));
            SearchUsersClient backend = builder.build();

            SearchUsersRequest req = new SearchUsersRequest();
            req.setToken(token);
            req.setQuery(query);

            SearchUsersResponse resp;
            try
            {
                resp = backend.createPostRequest(req).execute();
            } catch (IOException e)
            {
                // An IO failure is returned rather than thrown so onPostExecute can pass it to the
                // callback on the main thread.
                return e;
            }

            // Any status other than the exact text "SUCCESS" becomes the message of the returned
            // exception, and the user list is left as it was.
            if (!resp.getStatus().equals("SUCCESS"))
            {
                return new Exception(resp.getStatus());
            }

            // The result goes to a static field shared with CallActivity; the callback only
            // signals that it was replaced.
            CallActivity.searchUsersObj = resp.getUsers();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Exception result)
    {
        if (result != null)
            callback.onError(result);
        else
            callback.onSuccess();
    }
}
