/*
 * Holds a chat-message response as a single nullable JSON "result" string mapped by its Key
 * annotation; clone and set return this type, so calls can be chained.
 */
package model;

@SuppressWarnings("javadoc")
public final class ChatMessageResult extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String result;
  
  @Override
  public ChatMessageResult clone() {
    return (ChatMessageResult) super.clone();
  }

  /**
   * @return the result
   */
  public String getResult() {
      return result;
  }
 
  @Override
  public ChatMessageResult set(String fieldName, Object value) {
    return (ChatMessageResult) super.set(fieldName, value);
  }

}
