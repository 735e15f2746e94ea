/*
 * JSON body of the send-message call: the sender and remote user ids, the display name, the
 * message text, the region code, the chat token, and video and audio flags. Each field is filled
 * by a setter that returns this payload, so calls chain.
 */
package sendmessagemodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class SendMessagePayload extends GenericJson {

  @Key
  private String userId;

  @Key
  private String remoteUserId;

  @Key
  private String displayName;

  @Key
  private String message;

  @Key
  private String regionCode;

  @Key
  private String chatToken;

  /**
   * The field is boxed, so a flag that was never set stays null; the setter takes a primitive, so
   * after any call the field holds true or false.
   */
  @Key
  private Boolean isVideo;

  @Key
  private Boolean isAudio;

  public SendMessagePayload setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  public SendMessagePayload setRemoteUserId(String remoteUserId) {
    this.remoteUserId = remoteUserId;
    return this;
  }

  public SendMessagePayload setDisplayName(String displayName) {
    this.displayName = displayName;
    return this;
  }

  public SendMessagePayload setMessage(String message) {
    this.message = message;
    return this;
  }

  public SendMessagePayload setRegionCode(String regionCode) {
    this.regionCode = regionCode;
    return this;
  }

  public SendMessagePayload setChatToken(String chatToken) {
    this.chatToken = chatToken;
    return this;
  }

  public SendMessagePayload setIsVideo(boolean isVideo) {
    this.isVideo = isVideo;
    return this;
  }

  public SendMessagePayload setIsAudio(boolean isAudio) {
    this.isAudio = isAudio;
    return this;
  }
}
