package quadelia;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

/**
 * pushToTrending request.
 *
 * @param <T> type of response object
 */
public abstract class PushToTrendingRequest<T> extends AbstractGoogleJsonClientRequest<T> {

  /**
   * @param client Google client
   * @param method HTTP Method
   * @param uriTemplate URI template for the path relative to the base URL
   * @param content request body
   * @param responseClass response class to parse into
   */
  public PushToTrendingRequest(PushToTrendingClient client, String method, String uriTemplate,
      Object content, Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }

  /**
   * Standard query parameters. They have no setters and are filled through set with the key name.
   */
  @Key
  private String alt;

  @Key
  private String fields;

  @Key
  private String key;

  /**
   * Sent as "oauth_token", so set must use that name, not the field name.
   */
  @Key("oauth_token")
  private String oauthToken;

  @Key
  private Boolean prettyPrint;

  @Key
  private String quotaUser;

  @Key
  private String userIp;

  @Override
  public final PushToTrendingClient getAbstractGoogleClient() {
    // The cast holds because the constructor accepts only a PushToTrendingClient.
    return (PushToTrendingClient) super.getAbstractGoogleClient();
  }

  @Override
  public PushToTrendingRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    // The overrides below only narrow the return type for chaining.
    return (PushToTrendingRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public PushToTrendingRequest<T> setRequestHeaders(HttpHeaders headers) {
    return (PushToTrendingRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public PushToTrendingRequest<T> set(String parameterName, Object value) {
    return (PushToTrendingRequest<T>) super.set(parameterName, value);
  }
}
