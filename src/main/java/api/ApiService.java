/*
 * Client for the api v1 endpoints, built on the Google API client library. Each public method
 * wraps its content in a POST request object, runs the client's initializer on it and returns it
 * unsent; the caller then executes it. Connect parses its reply into a ConnectResponse. Status and
 * Report declare Void, so their reply bodies are not parsed.
 */
package api;

import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Service definition for api (v1).
 */
public class ApiService extends AbstractGoogleJsonClient {

  /**
   * A request's URL joins this root, the service path and the method path; for example, connect
   * ends in "api/v1/connect".
   */
  public static final String DEFAULT_ROOT_URL = "https://api.example/_ah/api/";
  public static final String DEFAULT_SERVICE_PATH = "api/v1/";

  ApiService(Builder builder) {
    super(builder);
  }

  /** POST api/v1/connect */
  public Connect connect(model.ConnectRequest content) throws IOException {
    Connect result = new Connect(content);
    // initialize applies any GoogleClientRequestInitializer set on the builder before the request
    // is handed back, so per-request settings land on every call.
    initialize(result);
    return result;
  }

  public class Connect extends AbstractGoogleJsonClientRequest<model.ConnectResponse> {
    protected Connect(model.ConnectRequest content) {
      super(ApiService.this, "POST", "connect", content, model.ConnectResponse.class);
    }
  }

  /** POST api/v1/status */
  public Status status(model.StatusRequest content) throws IOException {
    Status result = new Status(content);
    initialize(result);
    return result;
  }

  public class Status extends AbstractGoogleJsonClientRequest<Void> {
    protected Status(model.StatusRequest content) {
      super(ApiService.this, "POST", "status", content, Void.class);
    }
  }

  /** POST api/v1/report */
  public Report report(model.ReportRequest content) throws IOException {
    Report result = new Report(content);
    initialize(result);
    return result;
  }

  public class Report extends AbstractGoogleJsonClientRequest<Void> {
    protected Report(model.ReportRequest content) {
      super(ApiService.this, "POST", "report", content, Void.class);
    }
  }

  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
      // The final false turns off the legacy data wrapper, so request and reply bodies are plain
      // JSON objects.
      super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, initializer, false);
    }

    @Override
    public ApiService build() {
      return new ApiService(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      // Each override narrows the return type, so chained setter calls keep this Builder. super
      // returns this same builder, so the cast holds.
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
