/*
 * JSON client for the prefix service. The Builder fixes the default root URL and service path, and
 * build wraps that configuration into a PrefixApi. getPrefixDetails then returns an initialized
 * GET request whose reply is parsed into PrefixDetails. Nothing is sent until the caller executes
 * that request.
 */
package prefix;

import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;

import java.io.IOException;

/**
 * Service definition for prefix (v1).
 */
public class PrefixApi extends AbstractGoogleJsonClient {

  /**
   * The root URL and the service path join into the base URL, and each request path is resolved
   * under it.
   */
  public static final String DEFAULT_ROOT_URL = "https://rtc-server.example/_ah/api/";
  public static final String DEFAULT_SERVICE_PATH = "prefix/v1/";

  PrefixApi(Builder builder) {
    super(builder);
  }

  /** GET prefix/v1/prefixDetails/{appVersionName} */
  public GetPrefixDetails getPrefixDetails(String appVersionName) throws IOException {
    GetPrefixDetails result = new GetPrefixDetails(appVersionName);
    // Applies any GoogleClientRequestInitializer set on the builder before the request is handed
    // back.
    initialize(result);
    return result;
  }

  public class GetPrefixDetails extends AbstractGoogleJsonClientRequest<prefixmodel.PrefixDetails> {

    /**
     * Fills the {appVersionName} placeholder in the URI template, so "1.2" gives prefixDetails/1.2
     * under the base URL.
     */
    @Key
    private String appVersionName;

    protected GetPrefixDetails(String appVersionName) {
      // The null content means the GET carries no body.
      super(PrefixApi.this, "GET", "prefixDetails/{appVersionName}", null, prefixmodel.PrefixDetails.class);
      this.appVersionName = appVersionName;
    }
  }

  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
      // The final false means bodies are read and written without the legacy data wrapper.
      super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, initializer, false);
    }

    @Override
    public PrefixApi build() {
      return new PrefixApi(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      // Narrows the return type so setter calls chain on Builder.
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
