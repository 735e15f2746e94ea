/*
 * A Google API JSON client for the pagedSearch v1 service. The Builder starts from
 * DEFAULT_ROOT_URL and DEFAULT_SERVICE_PATH, and setRootUrl can replace the root. build() creates
 * the client. createPostRequest makes a POST whose path is "search" under root plus service path,
 * with a PagedSearchRequest body and a reply parsed as PagedSearchResponse. Before returning the
 * request, it runs the client's GoogleClientRequestInitializer on it.
 */
package pagedsearch;

import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Service definition for pagedSearch (v1).
 */
public class PagedSearchClient extends AbstractGoogleJsonClient {

  public static final String DEFAULT_ROOT_URL = "https://default-api.example/_ah/api/";
  public static final String DEFAULT_SERVICE_PATH = "pagedSearch/v1/";

  PagedSearchClient(Builder builder) {
    super(builder);
  }

  /** POST pagedSearch/v1/search */
  public PostRequest createPostRequest(pagedsearchmodel.PagedSearchRequest content) throws IOException {
    PostRequest result = new PostRequest(content);
    // This applies the GoogleClientRequestInitializer set on the Builder, for example one adding
    // headers, before the caller can execute the request.
    initialize(result);
    return result;
  }

  public class PostRequest extends AbstractGoogleJsonClientRequest<pagedsearchmodel.PagedSearchResponse> {
    protected PostRequest(pagedsearchmodel.PagedSearchRequest content) {
      super(PagedSearchClient.this, "POST", "search", content, pagedsearchmodel.PagedSearchResponse.class);
    }
  }

  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
      // The final false turns off the legacy "data" wrapper, so request and reply bodies are plain
      // JSON objects.
      super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, initializer, false);
    }

    @Override
    public PagedSearchClient build() {
      return new PagedSearchClient(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      // The cast holds because the base setters return this builder; the overrides only narrow the
      // type so that calls can be chained.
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
