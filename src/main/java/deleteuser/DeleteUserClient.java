/*
 * Client for one endpoint that deletes a user. A Builder fixes the root URL and service path and
 * takes the transport, the JSON factory and an optional initializer; build() gives the client.
 * deleteUser(id) returns a DELETE request for user/{id}, which the caller then executes. The
 * request's @Key id field fills the {id} part of the path when its URL is built, so id 42 targets
 * deleteUser/v1/user/42 under the root URL.
 */
package deleteuser;

import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;

import java.io.IOException;

/**
 * Service definition for deleteUser (v1).
 */
public class DeleteUserClient extends AbstractGoogleJsonClient {

  public static final String DEFAULT_ROOT_URL = "https://endpoints.example/_ah/api/";
  public static final String DEFAULT_SERVICE_PATH = "deleteUser/v1/";

  DeleteUserClient(Builder builder) {
    super(builder);
  }

  /** DELETE deleteUser/v1/user/{id} */
  public DeleteUser deleteUser(String id) throws IOException {
    DeleteUser result = new DeleteUser(id);
    // The client's request initializer, if one was set, runs here. The request is only sent when
    // the caller executes it.
    initialize(result);
    return result;
  }

  public class DeleteUser extends AbstractGoogleJsonClientRequest<Void> {

    /**
     * The URI template expansion reads this field, so it must keep the name id to match the {id}
     * placeholder.
     */
    @Key
    private String id;

    protected DeleteUser(String id) {
      // Void as the response class means the body of a successful reply is not parsed into any
      // object.
      super(DeleteUserClient.this, "DELETE", "user/{id}", null, Void.class);
      this.id = id;
    }
  }

  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
      super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, initializer, false);
    }

    @Override
    public DeleteUserClient build() {
      return new DeleteUserClient(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      // The setter overrides only narrow the return type to this Builder so calls can chain.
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
