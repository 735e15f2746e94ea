package chatmessage;

/**
 * ChatMessage request.
 *
 * @param <T> type of response data
 */
@SuppressWarnings("javadoc")
public abstract class ChatMessageRequest<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {

  /**
   * @param client Google client
   * @param method HTTP Method
   * @param uriTemplate URI template for the path relative to the base URL
   * @param content A POJO that can be serialized into JSON or {@code null} for none
   * @param responseClass response class to parse into
   */
  public ChatMessageRequest(ChatMessageClient client, String method, String uriTemplate, Object content,
      Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }

  @Override
  public final ChatMessageClient getAbstractGoogleClient() {
    return (ChatMessageClient) super.getAbstractGoogleClient();
  }

  @Override
  public ChatMessageRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    return (ChatMessageRequest<T>)super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public ChatMessageRequest<T> setRequestHeaders(com.google.api.client.http.HttpHeaders headers) {
    return (ChatMessageRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public ChatMessageRequest<T> set(String parameterName, Object value) {
    return (ChatMessageRequest<T>) super.set(parameterName, value);
  }

  /** Data format for the response. */
  @com.google.api.client.util.Key
  private java.lang.String alt;

  /** Selector specifying which fields to include in a partial response. */
  @com.google.api.client.util.Key
  private java.lang.String fields;

  /** API key. */
  @com.google.api.client.util.Key
  private java.lang.String key;

  /** OAuth 2.0 token for the current user. */
  @com.google.api.client.util.Key("oauth_token")
  private java.lang.String oauthToken;

  /** Returns response with indentations and line breaks. */
  @com.google.api.client.util.Key
  private java.lang.Boolean prettyPrint;

  @com.google.api.client.util.Key
  private java.lang.String quotaUser;

  @com.google.api.client.util.Key
  private java.lang.String userIp;
}
