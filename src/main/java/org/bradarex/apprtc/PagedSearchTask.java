/*
 * Runs one page of a user search against a backend endpoint on a background thread and reports the
 * outcome on the main thread. doInBackground builds a client whose requests carry a signed token
 * header, sends the token, query and filter, and on success places the found users in
 * CallActivity.searchUsersObj and keeps the response cursor in default shared preferences under
 * LAST_DOC_CURSOR. When loadMore is set, that saved cursor is sent so the backend can continue
 * from the previous page. onPostExecute then calls onError with the returned exception, or
 * onSuccess when none was returned.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.http.HttpHeaders;

import java.io.IOException;

import pagedsearch.PagedSearchClient;
import pagedsearchmodel.PagedSearchRequest;
import pagedsearchmodel.PagedSearchResponse;

class PagedSearchTask extends AsyncTask<Void, Void, Exception>
{
    final CallService service;
    final String token;
    final Context context;
    final String query;
    final String filter;
    final boolean loadMore;
    final CallService.Callback callback;

    PagedSearchTask(CallService service, String token, Context context, String query, String filter, boolean loadMore, CallService.Callback callback)
    {
        this.service = service;
        this.token = token;
        this.context = context;
        this.query = query;
        this.filter = filter;
        this.loadMore = loadMore;
        this.callback = callback;
    }


    /**
     * Applied to every request the client makes: gzip content is turned off and a usrToken header
     * holds the token as signed by the service.
     */
    class PagedSearchAuthInitializer implements GoogleClientRequestInitializer {
        @Override
        public void initialize(AbstractGoogleClientRequest<?> request) {
            request.setDisableGZipContent(true);
            HttpHeaders headers = request.getRequestHeaders();
            headers.set("usrToken", service.signWithUserToken(token));
            request.setRequestHeaders(headers);
        }
    }


    @Override
    public Exception doInBackground(Void... params)
    {
        // A null or empty token skips the request and returns null, which onPostExecute reports as
        // success.
        if (token != null && !token.isEmpty())
        {
            // The server URL stored by the service for "vv" is used first; the shared default root
            // applies only when that lookup gives null.
            String rootUrl = service.getServerUrl("vv", context);
            if (rootUrl == null)
            {
                rootUrl = ClientCredentials.defaultRootUrl;
            }

            // Reached only if the default root field has also been set to null.
            if (rootUrl == null)
                return new Exception("prefix details are not loaded");

            PagedSearchClient.Builder builder = new PagedSearchClient.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(),  null)
                    .setRootUrl(rootUrl)
                    .setGoogleClientRequestInitializer(new PagedSearchAuthInitializer());

            // The application name is "<appPrefix>/<versionCode>", e.g. prefix "abc" and version
            // 12 give "abc/12".
            builder.setApplicationName(service.getAppPrefix(context) + "/" + service.getVersionCode(context));
            PagedSearchClient backend = builder.build();

            PagedSearchRequest req = new PagedSearchRequest();
            req.setToken(token);
            req.setQuery(query);
            req.setFilter(filter);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            if (loadMore)
            {
                // The saved cursor is cleared before the request, so if the request fails, the
                // next loadMore search sends a null cursor.
                String lastDocCursor = pref.getString("LAST_DOC_CURSOR", null);
                req.setCursor(lastDocCursor);
                // Reset for now. later we will store the latest cursor after successful retrieval.
                pref.edit().putString("LAST_DOC_CURSOR", null).apply();
            }

            PagedSearchResponse resp;
            try
            {
                resp = backend.createPostRequest(req).execute();
            } catch (IOException e)
            {
                // A network or IO failure is returned rather than thrown so the callback receives
                // it on the main thread.
                return e;
            }

            // Only the exact status "SUCCESS" counts; any other status text becomes the message of
            // the returned exception.
            if (!resp.getStatus().equals("SUCCESS"))
            {
                return new Exception(resp.getStatus());
            }

            CallActivity.searchUsersObj = resp.getUsers();

            // Store the cursor for later use
            String nextCursor = resp.getCursor();
            // Stored after every successful search, including one without loadMore, so the next
            // loadMore continues from this page.
            pref.edit().putString("LAST_DOC_CURSOR", nextCursor).apply();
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
