/*
 * Builds the POST call that connects a call session. Its Builder supplies the transport, the JSON
 * factory, the request initializer and the default root and service path, and build() creates the
 * client. connectCall wraps an AppRecord in a ConnectCall request, initializes it and returns it
 * unsent. Once the caller executes it, the JSON reply is parsed into a CallSessionInfo.
 */
package session;

import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Service definition for session (v1).
 */
public class SessionClient extends AbstractGoogleJsonClient {

  public static final String DEFAULT_ROOT_URL = "https://endpoints.example/_ah/api/";
  /**
   * Appended to the root to form the base address; setRootUrl can change the root without touching
   * this path.
   */
  public static final String DEFAULT_SERVICE_PATH = "session/v1/";

  SessionClient(Builder builder) {
    super(builder);
  }

  /** POST session/v1/connectCall */
  public ConnectCall connectCall(app.signaling.AppRecord content) throws IOException {
    ConnectCall result = new ConnectCall(content);
    // Without this step the request would miss the settings of any GoogleClientRequestInitializer
    // given to the Builder.
    initialize(result);
    return result;
  }

  public class ConnectCall extends AbstractGoogleJsonClientRequest<app.signaling.CallSessionInfo> {
    protected ConnectCall(app.signaling.AppRecord content) {
      super(SessionClient.this, "POST", "connectCall", content, app.signaling.CallSessionInfo.class);
    }
  }

  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
      // false means no legacy data wrapper, so the AppRecord is sent as a bare JSON object.
      super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, initializer, false);
    }

    @Override
    public SessionClient build() {
      return new SessionClient(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      return (Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }

    @Override
    public Builder setGoogleClientRequestInitializer(GoogleClientRequestInitializer initializer) {
      return (Builder) super.setGoogleClientRequestInitializer(initializer);
    }
  }
}
