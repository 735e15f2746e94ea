package app.sendfile;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

/**
 * Base request of the sendFile service.
 */
public abstract class AbstractSendFileRequest<T> extends AbstractGoogleJsonClientRequest<T> {

    /**
     * @param client        Google client
     * @param requestMethod Request method
     * @param uriTemplate   URI template for the path relative to the base URL
     * @param content       A POJO that can be serialized into JSON or {@code null} for none
     * @param responseClass response class to parse into
     */
    public AbstractSendFileRequest(SendFileClient client, String requestMethod, String uriTemplate,
                                      Object content, Class<T> responseClass) {
        super(client, requestMethod, uriTemplate, content, responseClass);
    }

    /**
     * Data format for the response.
     */
    @Key
    private java.lang.String alt;

    /**
     * Selector specifying which fields to include in a partial response.
     */
    @Key
    private java.lang.String fields;

    /**
     * API key.
     */
    @Key
    private java.lang.String key;

    /**
     * OAuth 2.0 token for the current user.
     */
    @Key("oauth_token")
    private java.lang.String oauthToken;

    /**
     * Returns response with indentations and line breaks.
     */
    @Key
    private java.lang.Boolean prettyPrint;

    /**
     * Available to use for quota purposes for server-side applications.
     */
    @Key
    private java.lang.String quotaUser;

    /**
     * IP address of the site where the request originates.
     */
    @Key
    private java.lang.String userIp;


    @Override
    public final SendFileClient getAbstractGoogleClient() {
        return (SendFileClient) super.getAbstractGoogleClient();
    }

    @Override
    public AbstractSendFileRequest<T> setDisableGZipContent(boolean disableGZipContent) {
        return (AbstractSendFileRequest<T>) super.setDisableGZipContent(disableGZipContent);
    }

    @Override
    public AbstractSendFileRequest<T> setRequestHeaders(HttpHeaders headers) {
        return (AbstractSendFileRequest<T>) super.setRequestHeaders(headers);
    }

    @Override
    public AbstractSendFileRequest<T> set(String parameterName, Object value) {
        return (AbstractSendFileRequest<T>) super.set(parameterName, value);
    }


}
