/*
 * JSON client for the removeUser service. RemoveUserClientBuilder fixes the default root URL and
 * service path, and build makes the client. removeUser then returns an initialized POST request
 * carrying a RemoveUserPayload body. Nothing is sent until the caller executes it, and the Void
 * response type means no response object is parsed.
 */
package removeuser;

import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Service definition for removeUser (v1).
 */
public class RemoveUserClient extends AbstractGoogleJsonClient {

  /**
   * Together with the service path this forms the base URL under which the removeUser path is
   * resolved.
   */
  public static final String DEFAULT_ROOT_URL = "https://endpoints.example/_ah/api/";
  public static final String DEFAULT_SERVICE_PATH = "removeUser/v1/";

  RemoveUserClient(RemoveUserClientBuilder builder) {
    super(builder);
  }

  /** POST removeUser/v1/removeUser */
  public RemoveUser removeUser(removeusermodel.RemoveUserPayload content) throws IOException {
    RemoveUser result = new RemoveUser(content);
    // Applies any request initializer set on the builder first, so settings the caller makes
    // afterwards sit on top of it.
    initialize(result);
    return result;
  }

  public class RemoveUser extends AbstractGoogleJsonClientRequest<Void> {
    protected RemoveUser(removeusermodel.RemoveUserPayload content) {
      // The relative path resolves under the base URL, for example removeUser/v1/removeUser with
      // the defaults.
      super(RemoveUserClient.this, "POST", "removeUser", content, Void.class);
    }
  }

  public static final class RemoveUserClientBuilder extends AbstractGoogleJsonClient.Builder {

    public RemoveUserClientBuilder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
      // The final false means JSON bodies are sent and read without the legacy data wrapper.
      super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, initializer, false);
    }

    @Override
    public RemoveUserClient build() {
      return new RemoveUserClient(this);
    }

    @Override
    public RemoveUserClientBuilder setRootUrl(String rootUrl) {
      // Narrows the return type so builder calls keep chaining on RemoveUserClientBuilder.
      return (RemoveUserClientBuilder) super.setRootUrl(rootUrl);
    }

    @Override
    public RemoveUserClientBuilder setApplicationName(String applicationName) {
      return (RemoveUserClientBuilder) super.setApplicationName(applicationName);
    }

    @Override
    public RemoveUserClientBuilder setGoogleClientRequestInitializer(GoogleClientRequestInitializer initializer) {
      return (RemoveUserClientBuilder) super.setGoogleClientRequestInitializer(initializer);
    }
  }
}
