package app.regid;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

/**
 * An abstract updateRegId request.
 *
 */
@SuppressWarnings("javadoc")
public abstract class AbstractUpdateRequest<T> extends
        com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {

  public AbstractUpdateRequest(final UpdateRegIdClient client,
                               final String method,
                               final String uriTemplate,
                               final Object content,
                               final Class<T> responseClass) {
    // Query parameters declared with @Key in this class are sent with the request whenever they
    // are set.
    super(client, method, uriTemplate, content, responseClass);
  }

  @Override
  public final UpdateRegIdClient getAbstractGoogleClient() {
    // Every request here is built with an UpdateRegIdClient, so the cast holds.
    return (UpdateRegIdClient) super.getAbstractGoogleClient();
  }

  @Override
  public AbstractUpdateRequest<T> setDisableGZipContent(final boolean disableGZipContent) {
    // These overrides only narrow the return type for chaining.
    return (AbstractUpdateRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public AbstractUpdateRequest<T> setRequestHeaders(final HttpHeaders headers) {
    return (AbstractUpdateRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public AbstractUpdateRequest<T> set(final String parameterName, final Object value) {
    return (AbstractUpdateRequest<T>) super.set(parameterName, value);
  }

  /** Data format for response. */
  @Key
  private String alt;

  /** Selector specifying which fields to include in a partial response. */
  @Key
  private String fields;

  /** API key. */
  @Key
  private String key;

  /** OAuth 2.0 token for the current user. */
  @Key("oauth_token")
  private String oauthToken;

  /** Returns response with indentations and line breaks. */
  @Key
  private Boolean prettyPrint;

  /** Available to use for quota purposes for server-side applications. */
  @Key
  private String quotaUser;

  /** IP address of the site where the request originates. */
  @Key
  private String userIp;

}
