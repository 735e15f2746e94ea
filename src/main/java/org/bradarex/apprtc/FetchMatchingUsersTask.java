/*
 * Sends the user's friend list to the friends API off the main thread and stores the matching
 * friends the server returns in CallActivity.matchingUsersObj. doInBackground builds a
 * GetMobileFriendsClient whose requests FetchMatchingUsersInitializer signs and sends one
 * FriendsRequest without retry. onPostExecute passes any returned exception to callback.onError,
 * or else calls onSuccess.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import friendsapi.FriendsRequest;
import friendsapi.FriendsResponse;
import rallanor.api.GetMobileFriendsClient;

import java.io.IOException;
import java.util.List;

class FetchMatchingUsersTask extends AsyncTask<Void, Void, Exception> {

    private final CallService.Callback callback;
    final String userId;
    private final List friends;
    private final boolean newUser;
    final CallService service;
    private final Context context;

    FetchMatchingUsersTask(CallService service, String userId, Context context, List friends,
                           boolean newUser, CallService.Callback callback) {
        this.service = service;
        this.userId = userId;
        this.context = context;
        this.friends = friends;
        this.newUser = newUser;
        this.callback = callback;
    }

    @Override
    public Exception doInBackground(Void... params) {

        // A missing userId is not treated as an error: the task returns null without contacting
        // the server, so the callback gets onSuccess and matchingUsersObj keeps its earlier value.
        if (userId == null || userId.isEmpty()) {
            return null;
        }

        //remote connect server

            GetMobileFriendsClient.Builder builder = new GetMobileFriendsClient.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    new AndroidJsonFactory(), null)
                    .setRootUrl("https://api.example/_ah/api/")
                    .setGoogleClientRequestInitializer(new FetchMatchingUsersInitializer(this));

            builder.setApplicationName(service.getAppPrefix(context) + "/" +
                    service.getVersionCode(context));

            GetMobileFriendsClient client = builder.build();

            FriendsRequest regRequest = new FriendsRequest();
            regRequest.setId(userId);
            regRequest.setFriends(friends);
            regRequest.setNewUser(newUser);


            FriendsResponse resp;
            try {
                resp = client.getFriends(regRequest).execute();
            } catch (IOException e) {
                return e;
            }
            String status = resp.getStatus();
            // Any status other than SUCCESS becomes the exception message and leaves
            // matchingUsersObj unchanged.
            if (!status.equals("SUCCESS")) {
                return new Exception(status);
            }

            // Written only after a SUCCESS status and before onPostExecute runs, so by the time
            // onSuccess is called the field holds this response's list.
            CallActivity.matchingUsersObj = resp.getMatchingFriends();

        return null;
    }

    @Override
    protected void onPostExecute(Exception exception) {
        if(exception != null){
            this.callback.onError(exception);
        }else
            this.callback.onSuccess();
    }


}
