/*
 * Body for chat/v1/cancel, built by chained setters that each return this.
 */
package com.server.chat.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class CancelRequest extends GenericJson {

  @Key
  private String userId;

  /**
   * Boxed Integer: when left unset it stays null and is omitted from the JSON body.
   */
  @Key
  private Integer versionCode;

  @Key
  private String signature;

  public CancelRequest setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  public CancelRequest setVersionCode(Integer versionCode) {
    this.versionCode = versionCode;
    return this;
  }

  public CancelRequest setSignature(String signature) {
    this.signature = signature;
    return this;
  }
}
