package chatmessage;

import app.model.json.MessageRequest;
import app.model.json.MessageResponse;

/**
 * Service definition for ChatMessage (v1).
 */
@SuppressWarnings("javadoc")
public class ChatMessageClient extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {

  static {
    com.google.api.client.util.Preconditions.checkState(
        true,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.25.0 of the chatMessage library.", com.google.api.client.googleapis.GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://chatservice.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "chatMessage/v1/";

  /**
   * @param builder builder
   */
  ChatMessageClient(Builder builder) {
    super(builder);
  }

  @Override
  protected void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> httpClientRequest) throws java.io.IOException {
    super.initialize(httpClientRequest);
  }

  /**
   * Creates a POST request to the chatMessage method. After setting any optional parameters, call
   * the {@link ChatMessagePostRequest#execute()} method to invoke the remote operation.
   *
   * @param content the {@link app.model.json.MessageRequest}
   * @return the request
   */
  public ChatMessagePostRequest insert(MessageRequest content) throws java.io.IOException {
    ChatMessagePostRequest result = new ChatMessagePostRequest(content);
    initialize(result);
    return result;
  }

  public class ChatMessagePostRequest extends ChatMessageRequest<MessageResponse> {

    private static final String REST_PATH = "chatMessage";
    
    /**
     * Creates a POST request to the chatMessage method.
     *
     * @param content the {@link app.model.json.MessageRequest}
     */
    protected ChatMessagePostRequest(MessageRequest content) {
      super(ChatMessageClient.this, "POST", REST_PATH, content, MessageResponse.class);
    }

    @Override
    public ChatMessagePostRequest set(String parameterName, Object value) {
      return (ChatMessagePostRequest) super.set(parameterName, value);
    }
  }

  /**
   * Builder for {@link ChatMessageClient}.
   */
  public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer or {@code null} for none
     */
    public Builder(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
        com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
      setBatchPath("batch");
    }

    /** Builds a new instance of {@link ChatMessageClient}. */
    @Override
    public ChatMessageClient build() {
      return new ChatMessageClient(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      return (Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public Builder setServicePath(String servicePath) {
      return (Builder) super.setServicePath(servicePath);
    }

    @Override
    public Builder setHttpRequestInitializer(com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
      return (Builder) super.setHttpRequestInitializer(httpRequestInitializer);
    }

    @Override
    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }

    @Override
    public Builder setSuppressPatternChecks(boolean suppressPatternChecks) {
      return (Builder) super.setSuppressPatternChecks(suppressPatternChecks);
    }

    @Override
    public Builder setSuppressRequiredParameterChecks(boolean suppressRequiredParameterChecks) {
      return (Builder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
    }

    @Override
    public Builder setSuppressAllChecks(boolean suppressAllChecks) {
      return (Builder) super.setSuppressAllChecks(suppressAllChecks);
    }

    /**
     * Sets the client request initializer.
     */
    @Override
    public Builder setGoogleClientRequestInitializer(
        com.google.api.client.googleapis.services.GoogleClientRequestInitializer googleClientRequestInitializer) {
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }

    @Override
    public Builder setBatchPath(String batchPath) {
      return (Builder) super.setBatchPath(batchPath);
    }
  }
}
