package com.daltalor.strangerchat.backend.strangerChat.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for CallServiceIncomingMsg.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the stranger chat.
 * </p>
 *
 */
public final class CallServiceIncomingMsg extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private String body;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String from;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String type;

  /**
   * @return value or {@code null} for none
   */
  public String getBody() {
    return body;
  }

  /**
   * @param body body or {@code null} for none
   */
  public CallServiceIncomingMsg setBody(String body) {
    // Setters return this for chaining; null clears the field.
    this.body = body;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getFrom() {
    return from;
  }

  /**
   * @param from from or {@code null} for none
   */
  public CallServiceIncomingMsg setFrom(String from) {
    this.from = from;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getType() {
    return type;
  }

  /**
   * @param type type or {@code null} for none
   */
  public CallServiceIncomingMsg setType(String type) {
    this.type = type;
    return this;
  }

  /**
   * Narrows the return type so chained set calls keep this type.
   */
  @Override
  public CallServiceIncomingMsg set(String fieldName, Object value) {
    return (CallServiceIncomingMsg) super.set(fieldName, value);
  }

  /**
   * The cast holds because cloning this class yields this class.
   */
  @Override
  public CallServiceIncomingMsg clone() {
    return (CallServiceIncomingMsg) super.clone();
  }

}
