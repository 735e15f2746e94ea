/*
 * Request body for registering a user, gathering the user key, token, name, email, Facebook id,
 * version code, app id and registration id. Each setter stores one @Key field and returns this
 * object, so a payload is built in one chain. Fields that are never set stay null.
 */
package registrationmodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class RegistrationPayload extends GenericJson {

  @Key
  private String userKey;

  @Key
  private String token;

  @Key
  private String name;

  @Key
  private String email;

  @Key
  private String facebookId;

  /**
   * Integer rather than int, so the version code can be left null.
   */
  @Key
  private Integer versionCode;

  @Key
  private String appId;

  @Key
  private String registrationId;

  public RegistrationPayload setUserKey(String userKey) {
    this.userKey = userKey;
    return this;
  }

  public RegistrationPayload setToken(String token) {
    this.token = token;
    return this;
  }

  public RegistrationPayload setName(String name) {
    this.name = name;
    return this;
  }

  public RegistrationPayload setEmail(String email) {
    this.email = email;
    return this;
  }

  public RegistrationPayload setFacebookId(String facebookId) {
    this.facebookId = facebookId;
    return this;
  }

  public RegistrationPayload setVersionCode(Integer versionCode) {
    this.versionCode = versionCode;
    return this;
  }

  public RegistrationPayload setAppId(String appId) {
    this.appId = appId;
    return this;
  }

  public RegistrationPayload setRegistrationId(String registrationId) {
    this.registrationId = registrationId;
    return this;
  }
}
