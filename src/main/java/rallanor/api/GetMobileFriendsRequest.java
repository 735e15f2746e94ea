package rallanor.api;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

/**
 * GetMobileFriendsRequest which can be used to send Get Mobile Friends requests with standard
 * key and userIp fields.
 *
 * @param <T> the type of the Get Mobile Friends response
 */
public abstract class GetMobileFriendsRequest<T>
    extends AbstractGoogleJsonClientRequest<T> {

  /**
   * @param client Get Mobile Friends client
   * @param method HTTP Method
   * @param uriTemplate URI template for the path relative to the base URL
   * @param content A POJO that can be serialized into JSON or {@code null} for none
   * @param responseClass response class to parse into
   */
  public GetMobileFriendsRequest(GetMobileFriendsClient client, String method, String uriTemplate,
      Object content, Class<T> responseClass) {
    // Content may be null for a request with no body.
    super(client, method, uriTemplate, content, responseClass);
  }

  /**
   * Final, and the cast always holds because the constructor accepts only a
   * GetMobileFriendsClient.
   */
  @Override
  public final GetMobileFriendsClient getAbstractGoogleClient() {
    return (GetMobileFriendsClient) super.getAbstractGoogleClient();
  }

  /**
   * These overrides only narrow the return type for chaining.
   */
  @Override
  public GetMobileFriendsRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    return (GetMobileFriendsRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public GetMobileFriendsRequest<T> setRequestHeaders(HttpHeaders headers) {
    return (GetMobileFriendsRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public GetMobileFriendsRequest<T> set(String parameterName, Object value) {
    return (GetMobileFriendsRequest<T>) super.set(parameterName, value);
  }

  /** Data format for response. */
  @Key
  private java.lang.String alt;

  /** Selector specifying which fields to include in a partial response. */
  @Key
  private java.lang.String fields;

  /** API key. */
  @Key
  private java.lang.String key;

  /** OAuth 2.0 token for the current user. */
  @Key("oauth_token")
  private java.lang.String oauthToken;

  /** Returns response with indentations and line breaks. */
  @Key
  private java.lang.Boolean prettyPrint;

  /** Available to use for quota purposes. */
  @Key
  private java.lang.String quotaUser;

  /** IP address of the site where the request originates. */
  @Key
  private java.lang.String userIp;


}
