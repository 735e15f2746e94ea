package rallanor.api;

import java.io.IOException;
import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Preconditions;

import friendsapi.FriendsRequest;
import friendsapi.FriendsResponse;

/**
 * Service definition for getMobileFriends (v1).
 *
 * <p> Global parameters are set up via its {@link Builder}. </p>
 */
public class GetMobileFriendsClient extends AbstractGoogleJsonClient {

  static {
    Preconditions.checkState(
        true,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.25.0 of the getMobileFriends library.", GoogleUtils.VERSION);
  }

  /**
   * @param builder builder
   */
  GetMobileFriendsClient(Builder builder) {
    super(builder);
  }

  @Override
  protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
    // Adds nothing to the base setup; this is the hook for per-request initialization.
    super.initialize(httpClientRequest);
  }

  /**
   * Builder for {@link GetMobileFriendsClient}.
   */
  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer or {@code null} for none
     */
    public Builder(HttpTransport transport, JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      // Root URL and service path concatenate into the base URL for every request. The final false
      // means responses are parsed without the legacy data wrapper.
      super(
          transport,
          jsonFactory,
          "https://friends-service.example/_ah/api/",
          "getMobileFriends/v1/",
          httpRequestInitializer,
          false);
      // Batch calls go to the root URL plus "batch".
      setBatchPath("batch");
    }

    /** Builds a new instance of {@link GetMobileFriendsClient}. */
    @Override
    public GetMobileFriendsClient build() {
      return new GetMobileFriendsClient(this);
    }

    /**
     * These overrides only narrow the return type, so chained setters keep returning Builder.
     */
    @Override
    public Builder setRootUrl(String rootUrl) {
      return (Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public Builder setServicePath(String servicePath) {
      return (Builder) super.setServicePath(servicePath);
    }

    @Override
    public Builder setBatchPath(String batchPath) {
      return (Builder) super.setBatchPath(batchPath);
    }

    @Override
    public Builder setHttpRequestInitializer(HttpRequestInitializer httpRequestInitializer) {
      return (Builder) super.setHttpRequestInitializer(httpRequestInitializer);
    }

    @Override
    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }

    @Override
    public Builder setSuppressPatternChecks(boolean suppressPatternChecks) {
      return (Builder) super.setSuppressPatternChecks(suppressPatternChecks);
    }

    @Override
    public Builder setSuppressRequiredParameterChecks(boolean suppressRequiredParameterChecks) {
      return (Builder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
    }

    @Override
    public Builder setSuppressAllChecks(boolean suppressAllChecks) {
      return (Builder) super.setSuppressAllChecks(suppressAllChecks);
    }

    @Override
    public Builder setGoogleClientRequestInitializer(
        GoogleClientRequestInitializer googleClientRequestInitializer) {
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }
  }
  /**
   * Runs initialize so any request initializer set on the builder is applied. Nothing is sent
   * until execute.
   */
  public GetFriendsRequest getFriends(FriendsRequest resourceFriendsRequest) throws IOException {
    GetFriendsRequest result = new GetFriendsRequest(resourceFriendsRequest);
    initialize(result);
    return result;
  }

  /**
   * Inner class: every request is bound to the client that created it.
   */
  public class GetFriendsRequest extends GetMobileFriendsRequest<FriendsResponse> {

    /**
     * Relative to the base URL; with POST this calls the root URL, then the service path, then
     * GetFriends.
     */
    private static final String REST_PATH = "GetFriends";

    /**
     * Create a request for the method "GetFriends".
     *
     * This request holds the parameters needed by the getMobileFriends server.  After setting any
     * optional parameters, call the {@link GetFriendsRequest#execute()} method to invoke the
     * remote operation.
     *
     * @param content the {@link friendsapi.FriendsRequest}
     */
    protected GetFriendsRequest(FriendsRequest content) {
      // The content is sent as the JSON body, and the reply is parsed into FriendsResponse.
      super(GetMobileFriendsClient.this, "POST", REST_PATH, content, FriendsResponse.class);
    }

    /**
     * Narrows the return type so chained set calls keep this type.
     */
    @Override
    public GetFriendsRequest set(String parameterName, Object value) {
      return (GetFriendsRequest) super.set(parameterName, value);
    }
  }

}
