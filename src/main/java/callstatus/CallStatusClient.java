/*
 * Client for the callStatus v1 service, which has the single endpoint sendCallStatus. The call
 * builds a POST request carrying a CallStatusPayload, runs the client's initializer on it and
 * returns it for the caller to execute. The reply is parsed into a CallStatusResult. The builder
 * is named CallStatusClientBuilder, not Builder.
 */
package callstatus;

import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Service definition for callStatus (v1).
 */
public class CallStatusClient extends AbstractGoogleJsonClient {

  /**
   * This default root is on a different host from the other clients' roots; setRootUrl on the
   * builder can replace it.
   */
  public static final String DEFAULT_ROOT_URL = "https://endpoints.example/_ah/api/";
  public static final String DEFAULT_SERVICE_PATH = "callStatus/v1/";

  CallStatusClient(CallStatusClientBuilder builder) {
    super(builder);
  }

  /** POST callStatus/v1/sendCallStatus */
  public SendCallStatus sendCallStatus(callstatusmodel.CallStatusPayload content) throws IOException {
    SendCallStatus result = new SendCallStatus(content);
    // Applies any request initializer set on the builder; nothing goes over the network until
    // execute is called.
    initialize(result);
    return result;
  }

  public class SendCallStatus extends AbstractGoogleJsonClientRequest<callstatusmodel.CallStatusResult> {
    protected SendCallStatus(callstatusmodel.CallStatusPayload content) {
      super(CallStatusClient.this, "POST", "sendCallStatus", content, callstatusmodel.CallStatusResult.class);
    }
  }

  public static final class CallStatusClientBuilder extends AbstractGoogleJsonClient.Builder {

    public CallStatusClientBuilder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
      // false disables the legacy data wrapper, so payload and result are bare JSON objects.
      super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, initializer, false);
    }

    @Override
    public CallStatusClient build() {
      return new CallStatusClient(this);
    }

    @Override
    public CallStatusClientBuilder setRootUrl(String rootUrl) {
      // super returns this same builder, so the cast lets chained calls stay on
      // CallStatusClientBuilder.
      return (CallStatusClientBuilder) super.setRootUrl(rootUrl);
    }

    @Override
    public CallStatusClientBuilder setApplicationName(String applicationName) {
      return (CallStatusClientBuilder) super.setApplicationName(applicationName);
    }

    @Override
    public CallStatusClientBuilder setGoogleClientRequestInitializer(GoogleClientRequestInitializer initializer) {
      return (CallStatusClientBuilder) super.setGoogleClientRequestInitializer(initializer);
    }
  }
}
