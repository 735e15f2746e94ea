package app.regid;

import java.io.IOException;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Preconditions;

import regidmodel.RegIdPayload;

/**
 * Service definition for updateRegId (v1).
 */
@SuppressWarnings("javadoc")
public class UpdateRegIdClient extends
        com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {

  // Version check; the condition is always true, so it never fails.
  static {
    Preconditions.checkState(
            true,
            "You are currently running with version %s of google-api-client. " +
                    "You need at least version 1.15 of google-api-client to run version " +
                    "1.25.0 of the updateRegId library.",
            GoogleUtils.VERSION);
  }

  /**
   * Creates a PUT request on the "void" path.
   *
   * After setting any optional parameters, call the {@link PutVoidRequest#execute()} method to
   * invoke the remote operation.
   * @param content the {@link RegIdPayload}
   * @return the request
   * @throws java.io.IOException
   */
  public PutVoidRequest createRequest(final RegIdPayload content) throws IOException {
    // The request goes through initialize before it is returned, so any configured client request
    // initializer is applied to it.
    final PutVoidRequest putVoidRequest = new PutVoidRequest(content);
    initialize(putVoidRequest);
    return putVoidRequest;
  }

  /**
   * A PUT with a RegIdPayload body, whose response is typed Void, so execute yields no content
   * object.
   */
  public class PutVoidRequest extends AbstractUpdateRequest<Void> {

    protected PutVoidRequest(RegIdPayload content) {
      // Declared as an inner class so it can pass the enclosing client, and the "void" path is
      // resolved against the root URL plus the service path.
      super(UpdateRegIdClient.this, "PUT", "void", content, Void.class);
    }

    @Override
    public PutVoidRequest set(final String parameterName, final Object value) {
      return (PutVoidRequest) super.set(parameterName, value);
    }

  }

  /**
   * Constructor for {@link UpdateRegIdClient}, used by {@link ClientBuilder}.
   *
   * @param builder the configured builder
   */
  UpdateRegIdClient(ClientBuilder builder) {
    super(builder);
  }

  @Override
  protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest)
          throws IOException {
    // Defers entirely to the base class.
    super.initialize(httpClientRequest);
  }

  /**
   * Builder for {@link UpdateRegIdClient}.
   */
  public static final class ClientBuilder extends
          com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer or {@code null} for
     *        none
     */
    public ClientBuilder(final HttpTransport transport,
                         final JsonFactory jsonFactory,
                         final HttpRequestInitializer httpRequestInitializer) {
      super(transport, jsonFactory, "https://regid-service.example/_ah/api/",
              "updateRegId/v1/", httpRequestInitializer, false);
      // Batch requests are sent to the root URL followed by "batch".
      setBatchPath("batch");
    }

    /** Builds a new instance of {@link UpdateRegIdClient}. */
    @Override
    public UpdateRegIdClient build() {
      // The new client takes its transport, JSON factory and URLs from this builder.
      return new UpdateRegIdClient(this);
    }

    @Override
    public ClientBuilder setRootUrl(final String rootUrl) {
      // These setter overrides only narrow the return type to ClientBuilder, so chained calls keep
      // the subclass.
      return (ClientBuilder) super.setRootUrl(rootUrl);
    }

    @Override
    public ClientBuilder setServicePath(final String servicePath) {
      return (ClientBuilder) super.setServicePath(servicePath);
    }

    @Override
    public ClientBuilder setHttpRequestInitializer(final HttpRequestInitializer httpRequestInitializer) {
      return (ClientBuilder) super.setHttpRequestInitializer(httpRequestInitializer);
    }

    @Override
    public ClientBuilder setApplicationName(final String applicationName) {
      return (ClientBuilder) super.setApplicationName(applicationName);
    }

    @Override
    public ClientBuilder setSuppressPatternChecks(final boolean suppressPatternChecks) {
      return (ClientBuilder) super.setSuppressPatternChecks(suppressPatternChecks);
    }

    @Override
    public ClientBuilder setSuppressRequiredParameterChecks(final boolean suppressRequiredParameterChecks) {
      return (ClientBuilder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
    }

    @Override
    public ClientBuilder setSuppressAllChecks(final boolean suppressAllChecks) {
      return (ClientBuilder) super.setSuppressAllChecks(suppressAllChecks);
    }

    @Override
    public ClientBuilder setGoogleClientRequestInitializer(final GoogleClientRequestInitializer googleClientRequestInitializer) {
      return (ClientBuilder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }

    @Override
    public ClientBuilder setBatchPath(final String batchPath) {
      return (ClientBuilder) super.setBatchPath(batchPath);
    }
  }
}
