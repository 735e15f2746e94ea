package app.registration;

import registrationmodel.RegistrationPayload;
import registrationmodel.ChatRegistrationResult;
import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

/**
 * Service definition for Registration (v1).
 */
public class RegistrationClient extends AbstractGoogleJsonClient {
  //-------------------------------------------------------------------------
  //
  // costant and static
  //
  //-------------------------------------------------------------------------

	  static {
	    // Ensure the generated library (version 1.25.0) is compatible.
	    Preconditions.checkState(
	      true,
	      "You are currently running with version %s of google-api-client. "
	      + "You need at least version 1.15 of google-api-client to run version "
	      + "1.25.0 of the registration library.",
	      GoogleUtils.VERSION);
	  }

  //-------------------------------------------------------------------------
  //
  // public methods
  //
  //-------------------------------------------------------------------------

	/**
	 * Create a request for the method "registerDevice".
	 *
	 * After setting any optional parameters, call the {@link RegisterDeviceRequest#execute()} method to invoke the remote
	 * operation.
	 *
	 * @param content the request payload
	 * @return the initialized request
	 */
	public RegisterDeviceRequest registerDevice(RegistrationPayload content) throws IOException {

	 // Constructing first and then calling initialize applies the client's request initializer
	 // before the caller sees the request. Skipping initialize would return a request without that
	 // setup. Nothing is sent until execute().
	 RegisterDeviceRequest result = new RegisterDeviceRequest(content);
	 initialize(result);
	 return result;
	
	}

	/**
	 * Create a request for the method "registerDeviceForChat".
	 *
	 * After setting any optional parameters, call the {@link RegisterDeviceForChatRequest#execute()} method to invoke the remote
	 * operation.
	 *
	 * @param content the request payload
	 * @return the initialized request
	 */
	public RegisterDeviceForChatRequest registerDeviceForChat(RegistrationPayload content) throws IOException {

	 // Same order as registerDevice: construct, initialize, then return the request unsent.
	 RegisterDeviceForChatRequest result = new RegisterDeviceForChatRequest(content);
	 initialize(result);
	 return result;
	
	}

	/**
	 * Create a request for the method "void".
	 *
	 * After setting any optional parameters, call the {@link PutVoidRequest#execute()} method to invoke the remote operation.
	 *
	 * @param content the request payload
	 * @return the initialized request
	 */
	public PutVoidRequest putVoid(RegistrationPayload content) throws IOException {

	 // Same order as registerDevice: construct, initialize, then return the request unsent.
	 PutVoidRequest result = new PutVoidRequest(content);
	 initialize(result);
	 return result;
	
	}

	//-------------------------------------------------------------------------
	//
	// constructor
	//
	//-------------------------------------------------------------------------

	  /** Constructor for {@link RegistrationClientBuilder}. */
	  RegistrationClient(RegistrationClientBuilder builder) {
	    // The base constructor takes root URL, service path, batch path and initializers from the
	    // builder at this moment.
	    super(builder);
	  }

	  /**
	   * Hook run on every request before it is returned to the caller. It adds nothing of its own
	   * yet, so it must keep calling super or the request initializer is lost.
	   */
	  @Override
	  protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest )
			  throws IOException
	  {
	    super.initialize(httpClientRequest);
	  }

	//-------------------------------------------------------------------------
	//
	//  INNER CLASS
	//
	//-------------------------------------------------------------------------

	/**
	 * Builder for {@link RegistrationClient}.
	 */
	public static final class RegistrationClientBuilder extends AbstractGoogleJsonClient.Builder {

		/**
		 * The constructor.
		 *
		 * @param transport the HTTP transport
		 * @param jsonFactory the JSON factory
		 * @param initialize the HTTP request initializer
		 */
		public RegistrationClientBuilder(HttpTransport transport, JsonFactory jsonFactory,
		                                 HttpRequestInitializer initialize)
		{
			// Every REST_PATH resolves against root URL plus service path, so both must keep their
			// trailing slash. The final false is the legacy data-wrapper flag, so responses are
			// parsed as they arrive, not unwrapped from a "data" field.
			super( transport, jsonFactory, "https://registration.example/_ah/api/", "registration/v1/",
			       initialize, false);
			// The batch path is resolved against the root URL, not the service path.
			setBatchPath("batch");
		}

		/** Builds a new instance of {@link RegistrationClient}. */
		@Override
		public RegistrationClient build()
		{
			// Each call creates a new client from the builder's current settings.
			return new RegistrationClient( this );
		}

		@Override
		public RegistrationClientBuilder setRootUrl(String rootUrl)
		{
			// These setter overrides only narrow the return type so chained calls stay on
			// RegistrationClientBuilder. The cast holds because the base setters return the same
			// builder.
			return (RegistrationClientBuilder) super.setRootUrl( rootUrl );
		}

		@Override
		public RegistrationClientBuilder setServicePath(String servicePath) {
			return (RegistrationClientBuilder) super.setServicePath(servicePath);
		}

		@Override
		public RegistrationClientBuilder setBatchPath(String batchPath) {
			return (RegistrationClientBuilder) super.setBatchPath(batchPath);
		}

		@Override
		public RegistrationClientBuilder setHttpRequestInitializer(HttpRequestInitializer httpRequestInitializer) {
			return (RegistrationClientBuilder) super.setHttpRequestInitializer(httpRequestInitializer);
		}

		@Override
		public RegistrationClientBuilder setApplicationName(String applicationName) {
			return (RegistrationClientBuilder) super.setApplicationName( applicationName );
		}

		@Override
		public RegistrationClientBuilder setSuppressPatternChecks(boolean suppressPatternChecks) {
			return (RegistrationClientBuilder) super.setSuppressPatternChecks(suppressPatternChecks);
		}

		@Override
		public RegistrationClientBuilder setSuppressRequiredParameterChecks(boolean suppressRequiredParameterChecks) {
			return (RegistrationClientBuilder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
		}

		@Override
		public RegistrationClientBuilder setSuppressAllChecks(boolean suppressAllChecks) {
			return (RegistrationClientBuilder) super.setSuppressAllChecks(suppressAllChecks);
		}

		@Override
		public RegistrationClientBuilder setGoogleClientRequestInitializer(GoogleClientRequestInitializer
		                                                                   rci )
		{
			return (RegistrationClientBuilder) super.setGoogleClientRequestInitializer( rci );
		}

	} // INNER CLASS builder

	/**
	 * <p> Request for the method "registerDevice". </p>
	 */
	public class RegisterDeviceRequest extends AbstractRegistrationRequest<Void> {

	  	/**
	  	 * Relative to the service path, e.g. root URL + "registration/v1/" + "registerDevice".
	  	 */
	  	private static final String REST_PATH = "registerDevice";

	  /**
	   * Create a request for the method "registerDevice".
	   *
	   * After setting any optional parameters, call the {@link RegisterDeviceRequest#execute()} method to invoke the remote
	   * operation.
	   *
	   * @param content the {@link RegistrationPayload}
	   */
		protected RegisterDeviceRequest( RegistrationPayload content)
		{
			// RegistrationClient.this binds the request to the enclosing client. Void.class means
			// no response body is parsed into an object.
			super( RegistrationClient.this, "POST", REST_PATH, content, Void.class);
		}

		@Override
		public RegisterDeviceRequest set(String parameterName, Object value) {
			// Narrows the return type so chained set calls keep the concrete request type.
			return (RegisterDeviceRequest) super.set(parameterName, value);
		}

	} // INNER CLASS

	/**
	 * <p> Request for the method "registerDeviceForChat". </p>
	 */
	public class RegisterDeviceForChatRequest extends AbstractRegistrationRequest<ChatRegistrationResult> {

	  	private static final String REST_PATH = "registerDeviceForChat";
	  /**
	   * Create a request for the method "registerDeviceForChat".
	   *
	   * After setting any optional parameters, call the {@link RegisterDeviceForChatRequest#execute()} method to invoke the
	   * remote operation.
	   *
	   * @param content the {@link RegistrationPayload}
	   */
		protected RegisterDeviceForChatRequest( RegistrationPayload content)
		{
			// Same POST shape as registerDevice, but the response body is parsed into a
			// ChatRegistrationResult.
			super( RegistrationClient.this, "POST", REST_PATH, content, ChatRegistrationResult.class);
		}

		@Override
		public RegisterDeviceForChatRequest set(String parameterName, Object value) {
			return (RegisterDeviceForChatRequest) super.set(parameterName, value);
		}

	} // INNER CLASS
	
	
	/**
	 * <p> Request for the method "void". </p>
	 */
	public class PutVoidRequest extends AbstractRegistrationRequest<Void> {

	  	/**
	  	 * "void" here is only a path string, unrelated to the Java keyword.
	  	 */
	  	private static final String REST_PATH = "void";
	  /**
	   * Create a PUT request for the method "void".
	   *
	   * After setting any optional parameters, call the {@link PutVoidRequest#execute()} method to invoke the remote
	   * operation.
	   *
	   * @param content the {@link RegistrationPayload}
	   */
		protected PutVoidRequest( RegistrationPayload content)
		{
			// The only method sent as PUT; the other two use POST.
			super( RegistrationClient.this, "PUT", REST_PATH, content, Void.class);
		}

		@Override
		public PutVoidRequest set(String parameterName, Object value) {
			return (PutVoidRequest) super.set(parameterName, value);
		}

	} // INNER CLASS

}
