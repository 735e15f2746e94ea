/*
 * A JSON request body whose @Key fields are serialized under their own names. Each setter returns
 * this, so a request can be built in one chain. Only id has a getter, and it has no setter here,
 * so it is read back rather than filled in by the caller.
 */
package model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class ConnectRequest extends GenericJson {

  @Key
  private String userId;

  @Key
  private String deviceName;

  @Key
  private String deviceModel;

  @Key
  private String id;

  @Key
  private String androidId;

  @Key
  private String source;

  /**
   * Boxed, so it stays null until it is set instead of defaulting to 0.
   */
  @Key
  private Integer versionCode;

  @Key
  private String authToken;

  @Key
  private String signature;

  public ConnectRequest setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  public ConnectRequest setDeviceName(String deviceName) {
    this.deviceName = deviceName;
    return this;
  }

  public ConnectRequest setDeviceModel(String deviceModel) {
    this.deviceModel = deviceModel;
    return this;
  }

  public String getId() {
    return id;
  }

  public ConnectRequest setAndroidId(String androidId) {
    this.androidId = androidId;
    return this;
  }

  public ConnectRequest setSource(String source) {
    this.source = source;
    return this;
  }

  public ConnectRequest setVersionCode(Integer versionCode) {
    this.versionCode = versionCode;
    return this;
  }

  public ConnectRequest setAuthToken(String authToken) {
    this.authToken = authToken;
    return this;
  }

  public ConnectRequest setSignature(String signature) {
    this.signature = signature;
    return this;
  }
}
