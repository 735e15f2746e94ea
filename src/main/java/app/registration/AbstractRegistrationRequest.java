package app.registration;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

/**
 * Abstract base class for registration requests.
 */
public abstract class AbstractRegistrationRequest<T> extends AbstractGoogleJsonClientRequest<T>
{

	/**
	 * Constructor
	 *
	 * @param client	          Google client
	 * @param requestMethod   The {@code HttpMethods} request method to use
	 * @param uriTemplate     The URI template for the path relative to the service path of the client
	 * @param jsonContent    	A POJO that can be serialised into JSON or {@code null} for none
	 * @param responseClass   class of the response payload
	 */
	public AbstractRegistrationRequest(RegistrationClient client, String requestMethod,
	                                   String uriTemplate, Object jsonContent,
	                                   Class<T> responseClass)
	{
		// jsonContent may be null, in which case the request has no body.
		super( client, requestMethod, uriTemplate,
		       jsonContent, responseClass);
	}

  	/** Data format for response */
	@Key
	private String alt;

	/** Selector specifying which fields to include in a partial response */
	@Key
	private String fields;

	/** API key of the project */
	@Key
	private String key;

	    /**
	     * The explicit key sends this field as the "oauth_token" query parameter. The other fields
	     * use their Java names as keys. With no setters, these fields can only be filled through
	     * set(name, value).
	     */
	    @Key("oauth_token")
	private String oauthToken;

	/** Whether to return the response with any human-readable indentation/whitespace. */
	@Key
	private Boolean prettyPrint;

	/** Available to use for quota purposes for server-side applications */
	@Key
	private String quotaUser;

	/** IP address of the site where the request originates */
	@Key
	private String userIp;


	@Override
	public final RegistrationClient getAbstractGoogleClient()
	{
		// The cast always holds because the constructor accepts only a RegistrationClient.
		return (RegistrationClient) super.getAbstractGoogleClient();
	}


	@Override
	public AbstractRegistrationRequest<T> setDisableGZipContent(boolean disableGZipContent)
	{
		// These overrides only narrow return types for chaining; behaviour is the base class's.
		return (AbstractRegistrationRequest<T>) super.setDisableGZipContent(disableGZipContent);
	}

	@Override
	public AbstractRegistrationRequest<T> setRequestHeaders(HttpHeaders headers)
	{
		return (AbstractRegistrationRequest<T>) super.setRequestHeaders(headers);
	}


	@Override
	public AbstractRegistrationRequest<T> set(String parameterName, Object value)
	{
		return (AbstractRegistrationRequest<T>) super.set( parameterName, value);
	}

} // class
