package app.model.json;

import com.google.api.client.util.Key;

/**
 * Model definition for MessageResponse.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class MessageResponse extends com.google.api.client.json.GenericJson {

  @Key
  private String result;

  @Key
  private String status;

  /**
   * @return value or {@code null} for none
   */
  public String getResult() {
    return result;
  }

  @Override
  public MessageResponse set(final String fieldName, final Object value) {
    // The override only narrows the return type.
    return (MessageResponse) super.set(fieldName, value);
  }

  @Override
  public MessageResponse clone() {
    return (MessageResponse) super.clone();
  }

}
