// Stand-in for the Facebook SDK's GraphRequest: the "me" request answers with the profile that
// came with the login (no Graph API here), the friends request with that profile's "friends".
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private final GraphJSONArrayCallback friendsCallback;

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback, GraphJSONArrayCallback friendsCallback) {
        this.accessToken = accessToken;
        this.callback = callback;
        this.friendsCallback = friendsCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, null, callback);
    }

    /**
     * Parameters such as requested fields are ignored in this stub, unlike the Facebook SDK, which
     * sends them with the request.
     */
    public void setParameters(Bundle parameters) {
    }

    /**
     * Returns nothing and runs on the main looper, unlike the SDK, whose executeAsync returns a
     * GraphRequestAsyncTask.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(this::executeAndWait);
    }

    public GraphResponse executeAndWait() {
        JSONObject me = accessToken == null ? null : accessToken.getProfile();
        if (friendsCallback != null) {
            JSONArray friends = me == null ? null : me.optJSONArray("friends");
            GraphResponse response = new GraphResponse(friends == null ? new FacebookRequestError() : null);
            friendsCallback.onCompleted(friends, response);
            return response;
        }
        GraphResponse response = new GraphResponse(me == null ? new FacebookRequestError() : null);
        callback.onCompleted(me, response);
        return response;
    }
}
