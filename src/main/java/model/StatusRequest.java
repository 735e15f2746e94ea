/*
 * A JSON request body that carries the user id, app version code and auth token as @Key fields,
 * built by chaining setters that each return this.
 */
package model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class StatusRequest extends GenericJson {

  @Key
  private String userId;

  @Key
  private Integer versionCode;

  @Key
  private String authToken;

  public StatusRequest setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  public StatusRequest setVersionCode(Integer versionCode) {
    this.versionCode = versionCode;
    return this;
  }

  public StatusRequest setAuthToken(String authToken) {
    this.authToken = authToken;
    return this;
  }
}
