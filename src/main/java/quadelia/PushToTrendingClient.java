package quadelia;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Preconditions;

import java.io.IOException;


/**
 * Service definition for pushToTrending (v1).
 */
public class PushToTrendingClient extends AbstractGoogleJsonClient {

  static {
    Preconditions.checkState(true,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.25.0 of the pushToTrending library.", GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://trending.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "pushToTrending/v1/";

  /**
   * The default encoded batch path of the service.
   */
  public static final String DEFAULT_BATCH_PATH = "batch";

  /**
   * @param builder builder
   */
  PushToTrendingClient(Builder builder) {
    // The builder supplies the transport, JSON factory, root URL, service path, batch path and
    // request initializers used by every request of this client.
    super(builder);
  }

  @Override
  protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
    // The superclass applies the GoogleClientRequestInitializer set on the builder, if there is
    // one, to each request created by this client.
    super.initialize(httpClientRequest);
  }

  /**
   * Creates and initializes a request for the method "quadeLia".
   *
   * @param content request body
   * @return the request
   */
  public PostRequest createPostRequest(pushtotrendingmodel.TrendingPayload content) throws IOException {
    // The request is initialized before it is returned, so values the caller later gives through
    // set apply on top of what the initializer set.
    PostRequest result = new PostRequest(content);
    initialize(result);
    return result;
  }

  /**
   * POST to "quadeLia" with a TrendingPayload body; the Void response type means no response
   * object is produced.
   */
  public class PostRequest extends PushToTrendingRequest<Void> {

    private static final String REST_PATH = "quadeLia";

    /**
     * Create a POST request for the method "quadeLia".
     *
     * @param content request body
     */
    protected PostRequest(pushtotrendingmodel.TrendingPayload content) {
      // The path resolves under the root URL and service path, e.g. "pushToTrending/v1/" +
      // "quadeLia" with the defaults.

      super(PushToTrendingClient.this, "POST", REST_PATH, content, Void.class);
    }

    @Override
    public PostRequest set(String parameterName, Object value) {
      return (PostRequest) super.set(parameterName, value);
    }

  }

  /**
   * Builder for {@link PushToTrendingClient}.
   */
  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer
     */
    public Builder(HttpTransport transport, JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      // The last argument is the legacy data wrapper flag; false sends and reads JSON bodies
      // without an enclosing "data" object.
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
      // Batch requests go to "batch" under the root URL unless setBatchPath is called again.
      setBatchPath(DEFAULT_BATCH_PATH);
    }

    /** Builds a new instance of {@link PushToTrendingClient}. */
    @Override
    public PushToTrendingClient build() {
      return new PushToTrendingClient(this);
    }

    /**
     * Each override below only narrows the return type to Builder so calls can be chained.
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

    @Override
    public Builder setBatchPath(
        String batchPath) {
      return (Builder) super.setBatchPath(batchPath);
    }
  }
}
