/*
 * A JSON HTTP client for a file-sending service, built on google-api-client. Builder takes the
 * transport, the JSON factory and an optional request initializer. It fills in the default root
 * URL, the service path and a batch path, and build() passes itself to the client constructor.
 * createSendRequest makes a POST request to the send method with a UserInfo body and runs it
 * through initialize. It returns the request for the caller to configure and execute, and the
 * reply is parsed as ChatMessageResult. A static check stops the class from loading against an
 * incompatible google-api-client.
 */
package app.sendfile;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

import model.ChatMessageResult;
import model.UserInfo;

public class SendFileClient extends AbstractGoogleJsonClient {

    static {
        // Runs once, when the class loads. Unless the library's major version is 1 and its minor
        // version is at least 15, checkState throws IllegalStateException and the class fails to
        // initialize.
        Preconditions.checkState(
                com.google.api.client.googleapis.GoogleUtils.MAJOR_VERSION == 1 &&
                        com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION >= 15,
                "You are currently running with version %s of google-api-client. " +
                        "You need at least version 1.15 of google-api-client to run version " +
                        "1.25.0 of the sendFile library.", com.google.api.client.googleapis.GoogleUtils.VERSION);
    }

    /**
     * The default encoded root URL of the service.
     */
    public static final String DEFAULT_ROOT_URL = "https://service.example/_ah/api/";

    /**
     * The default encoded service path of the service.
     */
    public static final String DEFAULT_SERVICE_PATH = "sendFile/v1/";

    /**
     * @param builder builder
     */
    SendFileClient(Builder builder) {
        // Package-private, so outside code gets instances from Builder.build().
        super(builder);
    }

    /**
     * Only delegates. It is the hook each new request passes through, which applies any
     * GoogleClientRequestInitializer set on the builder.
     */
    @Override
    protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws java.io.IOException {
        super.initialize(httpClientRequest);
    }

    /**
     * Create a request for the method "send".
     * <p>
     * After setting any optional parameters, call the {@link SendRequest#execute()} method to
     * invoke the remote operation.
     * </p>
     *
     * @param content the {@link UserInfo}
     * @return the request
     * @throws java.io.IOException
     */
    public SendRequest createSendRequest(UserInfo content) throws IOException {
        // The request is built but not sent. initialize must run before it is returned so that the
        // builder's request initializer sees it, and its IOException propagates to the caller.
        SendRequest result = new SendRequest(content);
        initialize(result);
        return result;
    }

    /**
     * Builder for {@link SendFileClient}.
     */
    public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

        /**
         * Returns an instance of a new builder.
         *
         * @param transport              HTTP transport
         * @param jsonFactory            JSON factory
         * @param httpRequestInitializer HTTP request initializer or {@code null} for none
         */
        public Builder(HttpTransport transport, JsonFactory jsonFactory,
                       HttpRequestInitializer httpRequestInitializer) {
            // The final false is the library builder's legacy data wrapper flag, so JSON bodies
            // are not wrapped.
            super(
                    transport,
                    jsonFactory,
                    DEFAULT_ROOT_URL,
                    DEFAULT_SERVICE_PATH,
                    httpRequestInitializer,
                    false);
            // Set in the constructor, so every built client has this batch path unless
            // setBatchPath is called again.
            setBatchPath("batch");
        }

        /**
         * Builds a new instance of {@link SendFileClient}.
         *
         * @return the constructed {@link SendFileClient}
         */
        @Override
        public SendFileClient build() {
            return new SendFileClient(this);
        }


        /**
         * Each override only narrows the return type to Builder, so chained calls can still reach
         * build().
         */
        @Override
        public Builder setRootUrl(String rootUrl) {
            return (Builder) super.setRootUrl(rootUrl);
        }

        @Override
        public Builder setServicePath(String servicePath) {
            return (Builder) super.setServicePath(servicePath);
        }

        @Override
        public Builder setHttpRequestInitializer(HttpRequestInitializer httpRequestInitializer) {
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

        @Override
        public Builder setGoogleClientRequestInitializer(
                GoogleClientRequestInitializer googleClientRequestInitializer) {
            return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
        }

        @Override
        public Builder setBatchPath(String batchPath) {
            return (Builder) super.setBatchPath(batchPath);
        }
    }

    /**
     * An inner class, so each request is bound through SendFileClient.this to the client that
     * created it.
     */
    public class SendRequest extends AbstractSendFileRequest<ChatMessageResult> {

        protected SendRequest(UserInfo content) {
            // A POST to the relative path send: content is serialized as JSON and the response is
            // parsed into ChatMessageResult.
            super(SendFileClient.this, "POST", "send", content, ChatMessageResult.class);
        }

        @Override
        public SendRequest set(String parameterName, Object value) {
            // Narrows the return type so that parameter setting can be chained on a SendRequest.
            return (SendRequest) super.set(parameterName, value);
        }
    }

}
