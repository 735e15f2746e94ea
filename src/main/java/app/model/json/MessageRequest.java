package app.model.json;

import com.google.api.client.util.Key;

/**
 * Model definition for MessageRequest.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP.
 * </p>
 */
public final class MessageRequest extends com.google.api.client.json.GenericJson {

  @Key
  private String body;

  @Key
  private String id;

  /**
   * isFriend is carried as a string in the JSON, not as a boolean.
   */
  @Key
  private String isFriend;

  @Key
  private String  myJid;

  @Key
  private String name;

  @Key
  private String packageName;

  @Key
  private String remoteId;

  @Key
  private String remoteJid;

  /**
   * @param body body or {@code null} for none
   */
  public MessageRequest setBody(final String body) {
    // Each setter returns this, so calls can be chained.
    this.body = body;
    return this;
  }

  /**
   * @param id id or {@code null} for none
   */
  public MessageRequest setId(final String id) {
    this.id = id;
    return this;
  }

  /**
   * @param isFriend isFriend or {@code null} for none
   */
  public MessageRequest setIsFriend(final String isFriend) {
    this.isFriend = isFriend;
    return this;
  }

  /**
   * @param myJid myJid or {@code null} for none
   */
  public MessageRequest setMyJid(final String myJid) {
    this.myJid = myJid;
    return this;
  }

  /**
   * @param name name or {@code null} for none
   */
  public MessageRequest setName(final String name) {
    this.name = name;
    return this;
  }

  /**
   * @param remoteId remoteId or {@code null} for none
   */
  public MessageRequest setRemoteId(final String remoteId) {
    this.remoteId = remoteId;
    return this;
  }

  /**
   * @param remoteJid remoteJid or {@code null} for none
   */
  public MessageRequest setRemoteJid(final String remoteJid) {
    this.remoteJid = remoteJid;
    return this;
  }

  /**
   * The override only narrows the return type for chaining, and the value is stored under
   * fieldName.
   */
  @Override
  public MessageRequest set(final String fieldName, final Object value) {
    return (MessageRequest) super.set(fieldName, value);
  }

  @Override
  public MessageRequest clone() {
    // super.clone returns an instance of this class, so the cast holds.
    return (MessageRequest) super.clone();
  }

}
