/*
 * Read-only response body of a registration call, carrying the user id and the XMPP password,
 * server and default picture. Each value is null if the reply omits it.
 */
package registrationmodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class ChatRegistrationResult extends GenericJson {

  @Key
  private String userId;

  @Key
  private String xmppPassword;

  @Key
  private String xmppServer;

  @Key
  private String defaultPicture;

  public String getUserId() {
    return userId;
  }

  public String getXmppPassword() {
    return xmppPassword;
  }

  public String getXmppServer() {
    return xmppServer;
  }

  public String getDefaultPicture() {
    return defaultPicture;
  }
}
