/*
 * Builds typed POST calls to a JSON search endpoint. A Builder takes the HTTP transport, the JSON
 * factory and the request initializer, and fills in the default root and service path; build()
 * then yields the client. createPostRequest wraps a SearchUsersRequest in a PostRequest,
 * initializes it and hands it back unsent. The caller executes it, and the JSON reply is parsed
 * into a SearchUsersResponse.
 */
package searchusers;

import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Service definition for searchUsers (v1).
 */
public class SearchUsersClient extends AbstractGoogleJsonClient {

  /**
   * The root and the service path are joined into the base address, and the relative method name
   * search is resolved against it.
   */
  public static final String DEFAULT_ROOT_URL = "https://endpoints.example/_ah/api/";
  public static final String DEFAULT_SERVICE_PATH = "searchUsers/v1/";

  SearchUsersClient(Builder builder) {
    super(builder);
  }

  /** POST searchUsers/v1/search */
  public PostRequest createPostRequest(searchusersmodel.SearchUsersRequest content) throws IOException {
    PostRequest result = new PostRequest(content);
    // Applies the GoogleClientRequestInitializer set on the Builder, if there is one, before the
    // caller sees the request.
    initialize(result);
    return result;
  }

  public class PostRequest extends AbstractGoogleJsonClientRequest<searchusersmodel.SearchUsersResponse> {
    protected PostRequest(searchusersmodel.SearchUsersRequest content) {
      super(SearchUsersClient.this, "POST", "search", content, searchusersmodel.SearchUsersResponse.class);
    }
  }

  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
      // The final false turns off the legacy data wrapper, so request and response bodies travel
      // as plain JSON objects.
      super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, initializer, false);
    }

    @Override
    public SearchUsersClient build() {
      return new SearchUsersClient(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      // These overrides only narrow the return type, so chained setters keep returning this
      // Builder; the cast holds because the superclass setter returns this.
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
