/*
 * Holds a server reply that the JSON layer parses into its @Key fields, which are exposed only
 * through getters. acknowledge writes an "acknowledged" entry into GenericJson's own map, so that
 * entry goes out with the object if it is serialized again.
 */
package model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class ConnectResponse extends GenericJson {

  @Key
  private String status;

  @Key
  private String message;

  @Key
  private String callUrl;

  /**
   * The Boolean and Integer fields stay null when the reply omits them, so callers must check them
   * before unboxing.
   */
  @Key
  private Boolean isVideo;

  @Key
  private Integer roomId;

  @Key
  private Integer clientId;

  @Key
  private String roomToken;

  @Key
  private String serverUrl;

  @Key
  private Boolean isSecure;

  public String getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }

  public String getCallUrl() {
    return callUrl;
  }

  public Boolean getIsVideo() {
    return isVideo;
  }

  public Integer getRoomId() {
    return roomId;
  }

  public Integer getClientId() {
    return clientId;
  }

  public String getRoomToken() {
    return roomToken;
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public Boolean getIsSecure() {
    return isSecure;
  }

  /** Marks the match as taken by this client. */
  public void acknowledge() {
    set("acknowledged", true);
  }
}
