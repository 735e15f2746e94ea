/*
 * Builds typed POST calls to a message-sending endpoint. A SendMessageClientBuilder takes the
 * transport, the JSON factory and the request initializer, plus the default root and service path,
 * and build() yields the client. sendMessage wraps a SendMessagePayload in a SendMessage request,
 * initializes it and returns it unsent. The caller executes it and gets a SendMessageResult parsed
 * from the JSON reply.
 */
package sendmessage;

import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Service definition for sendMessage (v1).
 */
public class SendMessageClient extends AbstractGoogleJsonClient {

  /**
   * The root and the service path together give the base address, and the method name sendMessage
   * is resolved under it, so the call goes to sendMessage/v1/sendMessage.
   */
  public static final String DEFAULT_ROOT_URL = "https://endpoints.example/_ah/api/";
  public static final String DEFAULT_SERVICE_PATH = "sendMessage/v1/";

  SendMessageClient(SendMessageClientBuilder builder) {
    super(builder);
  }

  /** POST sendMessage/v1/sendMessage */
  public SendMessage sendMessage(sendmessagemodel.SendMessagePayload content) throws IOException {
    SendMessage result = new SendMessage(content);
    // Runs the Builder's GoogleClientRequestInitializer, if one was set, so that shared settings
    // reach every request this method creates.
    initialize(result);
    return result;
  }

  public class SendMessage extends AbstractGoogleJsonClientRequest<sendmessagemodel.SendMessageResult> {
    protected SendMessage(sendmessagemodel.SendMessagePayload content) {
      super(SendMessageClient.this, "POST", "sendMessage", content, sendmessagemodel.SendMessageResult.class);
    }
  }

  public static final class SendMessageClientBuilder extends AbstractGoogleJsonClient.Builder {

    public SendMessageClientBuilder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
      // The last argument disables the legacy data wrapper around request and response bodies.
      super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, initializer, false);
    }

    @Override
    public SendMessageClient build() {
      return new SendMessageClient(this);
    }

    @Override
    public SendMessageClientBuilder setRootUrl(String rootUrl) {
      // The cast is sound because the superclass setters return this; it keeps chained calls typed
      // as SendMessageClientBuilder.
      return (SendMessageClientBuilder) super.setRootUrl(rootUrl);
    }

    @Override
    public SendMessageClientBuilder setApplicationName(String applicationName) {
      return (SendMessageClientBuilder) super.setApplicationName(applicationName);
    }

    @Override
    public SendMessageClientBuilder setGoogleClientRequestInitializer(GoogleClientRequestInitializer initializer) {
      return (SendMessageClientBuilder) super.setGoogleClientRequestInitializer(initializer);
    }
  }
}
