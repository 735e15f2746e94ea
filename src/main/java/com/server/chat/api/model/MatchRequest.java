/*
 * Body for chat/v1/match. It is built by chained setters that each return this, and each @Key
 * field is sent under its own name.
 */
package com.server.chat.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class MatchRequest extends GenericJson {

  @Key
  private String deviceKey;

  @Key
  private String sessionKey;

  @Key
  private String userId;

  @Key
  private String deviceId;

  @Key
  private String clientType;

  /**
   * Boxed, so an unset version code is null and is left out of the JSON rather than sent as zero.
   */
  @Key
  private Integer versionCode;

  @Key
  private String signature;

  public MatchRequest setDeviceKey(String deviceKey) {
    this.deviceKey = deviceKey;
    return this;
  }

  public MatchRequest setSessionKey(String sessionKey) {
    this.sessionKey = sessionKey;
    return this;
  }

  public MatchRequest setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  /**
   * deviceId is the only field with a getter, so it can be read back after the request has been
   * built.
   */
  public String getDeviceId() {
    return deviceId;
  }

  public MatchRequest setDeviceId(String deviceId) {
    this.deviceId = deviceId;
    return this;
  }

  public MatchRequest setClientType(String clientType) {
    this.clientType = clientType;
    return this;
  }

  public MatchRequest setVersionCode(Integer versionCode) {
    this.versionCode = versionCode;
    return this;
  }

  public MatchRequest setSignature(String signature) {
    this.signature = signature;
    return this;
  }
}
