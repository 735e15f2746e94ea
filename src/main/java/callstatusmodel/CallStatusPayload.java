/*
 * JSON body for sendCallStatus, filled through chained setters; each @Key field is serialized
 * under its own field name.
 */
package callstatusmodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class CallStatusPayload extends GenericJson {

  @Key
  private String userId;

  @Key
  private String remoteUserId;

  @Key
  private String callType;

  /**
   * Boxed, so a flag that is never set stays null and is left out of the JSON. The setters box the
   * primitive they are given.
   */
  @Key
  private Boolean isVideo;

  @Key
  private String appPrefix;

  @Key
  private Boolean isAudio;

  /**
   * Each setter returns this, so a payload can be built in one chain.
   */
  public CallStatusPayload setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  public CallStatusPayload setRemoteUserId(String remoteUserId) {
    this.remoteUserId = remoteUserId;
    return this;
  }

  public CallStatusPayload setCallType(String callType) {
    this.callType = callType;
    return this;
  }

  public CallStatusPayload setIsVideo(boolean isVideo) {
    this.isVideo = isVideo;
    return this;
  }

  public CallStatusPayload setAppPrefix(String appPrefix) {
    this.appPrefix = appPrefix;
    return this;
  }

  public CallStatusPayload setIsAudio(boolean isAudio) {
    this.isAudio = isAudio;
    return this;
  }
}
