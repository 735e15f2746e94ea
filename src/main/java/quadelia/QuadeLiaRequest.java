package quadelia;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

/**
 * QuadeLia request.
 *
 * @param <T> type of response object
 */
public abstract class QuadeLiaRequest<T> extends AbstractGoogleJsonClientRequest<T> {

  /**
   * @param client Google client
   * @param method HTTP Method
   * @param uriTemplate URI template for the path relative to the base URL
   * @param content request body
   * @param responseClass response class to parse into
   */
  public QuadeLiaRequest(QuadeLiaClient client, String method, String uriTemplate,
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
  public final QuadeLiaClient getAbstractGoogleClient() {
    // The cast holds because the constructor accepts only a QuadeLiaClient.
    return (QuadeLiaClient) super.getAbstractGoogleClient();
  }

  @Override
  public QuadeLiaRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    // The overrides below only narrow the return type for chaining.
    return (QuadeLiaRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public QuadeLiaRequest<T> setRequestHeaders(HttpHeaders headers) {
    return (QuadeLiaRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public QuadeLiaRequest<T> set(String parameterName, Object value) {
    return (QuadeLiaRequest<T>) super.set(parameterName, value);
  }
}
