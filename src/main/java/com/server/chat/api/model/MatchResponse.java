/*
 * Holds a match reply parsed by the Google HTTP client's JSON parser. Each @Key field takes the
 * JSON member of the same name, and the getters only read those fields, so any member the reply
 * leaves out comes back as null.
 */
package com.server.chat.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class MatchResponse extends GenericJson {

  @Key
  private String status;

  @Key
  private String message;

  @Key
  private Integer peerId;

  @Key
  private Integer peerName;

  @Key
  private String peerCountry;

  @Key
  private String peerGender;

  /**
   * The three Boolean flags are boxed, so a reply without them gives null, and unboxing that null
   * into a boolean throws a NullPointerException.
   */
  @Key
  private Boolean peerVerified;

  @Key
  private Boolean muted;

  @Key
  private Boolean initiator;

  @Key
  private String roomId;

  public String getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }

  public Integer getPeerId() {
    return peerId;
  }

  public Integer getPeerName() {
    return peerName;
  }

  public String getPeerCountry() {
    return peerCountry;
  }

  public String getPeerGender() {
    return peerGender;
  }

  public Boolean getPeerVerified() {
    return peerVerified;
  }

  public Boolean getMuted() {
    return muted;
  }

  public Boolean getInitiator() {
    return initiator;
  }

  public String getRoomId() {
    return roomId;
  }
}
