/*
 * Client for a single GET endpoint that reports the caller's country. A Builder takes the HTTP
 * transport, the JSON factory and an optional request initializer, and fixes the root URL and
 * service path; build() returns the client. getCountry() makes a request aimed at the relative
 * path country under that service path. The caller then executes it and gets the JSON reply parsed
 * into a countrymodel.Country.
 */
package country;

import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Service definition for country (v1).
 */
public class CountryApi extends AbstractGoogleJsonClient {

  public static final String DEFAULT_ROOT_URL = "https://rtc-server.example/_ah/api/";
  public static final String DEFAULT_SERVICE_PATH = "country/v1/";

  CountryApi(Builder builder) {
    super(builder);
  }

  /** GET country/v1/country */
  public GetCountry getCountry() throws IOException {
    GetCountry result = new GetCountry();
    // initialize applies the client's GoogleClientRequestInitializer, when one was set, before the
    // request is handed out. Nothing is sent until the caller executes the request.
    initialize(result);
    return result;
  }

  public class GetCountry extends AbstractGoogleJsonClientRequest<countrymodel.Country> {
    protected GetCountry() {
      // Passing null as the content means the GET carries no body, and the reply is parsed as a
      // Country.
      super(CountryApi.this, "GET", "country", null, countrymodel.Country.class);
    }
  }

  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
      super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, initializer, false);
    }

    @Override
    public CountryApi build() {
      return new CountryApi(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      // Each setter override only casts the result back to this Builder, so chained calls keep the
      // subtype and end at this build().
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
