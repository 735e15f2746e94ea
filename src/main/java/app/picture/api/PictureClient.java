/*
 * Client for the picture v1 endpoints on the Google API client library. newSetProfileRequest and
 * newUploadRequest each build a POST request, run the client's initializer on it and return it for
 * the caller to execute. Upload parses its reply into an UploadResponse; SetProfile declares Void
 * and ignores the reply body.
 */
package app.picture.api;

import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Service definition for picture (v1).
 */
public class PictureClient extends AbstractGoogleJsonClient {

  /**
   * A request's URL joins root, service path and method path; for example, upload ends in
   * "picture/v1/upload".
   */
  public static final String DEFAULT_ROOT_URL = "https://api.example/_ah/api/";
  public static final String DEFAULT_SERVICE_PATH = "picture/v1/";

  PictureClient(Builder builder) {
    super(builder);
  }

  /** POST picture/v1/setProfile */
  public SetProfile newSetProfileRequest(picturemodel.ProfileData content) throws IOException {
    SetProfile result = new SetProfile(content);
    // Runs the builder's request initializer, if one was set, on the new request before returning
    // it unsent.
    initialize(result);
    return result;
  }

  public class SetProfile extends AbstractGoogleJsonClientRequest<Void> {
    protected SetProfile(picturemodel.ProfileData content) {
      super(PictureClient.this, "POST", "setProfile", content, Void.class);
    }
  }

  /** POST picture/v1/upload */
  public Upload newUploadRequest(picturemodel.UploadContent content) throws IOException {
    Upload result = new Upload(content);
    initialize(result);
    return result;
  }

  public class Upload extends AbstractGoogleJsonClientRequest<picturemodel.UploadResponse> {
    protected Upload(picturemodel.UploadContent content) {
      super(PictureClient.this, "POST", "upload", content, picturemodel.UploadResponse.class);
    }
  }

  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
      // The trailing false disables the legacy data wrapper, so bodies travel as bare JSON
      // objects.
      super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, initializer, false);
    }

    @Override
    public PictureClient build() {
      return new PictureClient(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      // super returns this builder, so the cast holds and chained calls keep the narrower type.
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
