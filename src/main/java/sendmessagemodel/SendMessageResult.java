/*
 * Parsed reply of the send-message call; only its status is exposed, and it is null if the JSON
 * lacks it.
 */
package sendmessagemodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class SendMessageResult extends GenericJson {

  @Key
  private String status;

  public String getStatus() {
    return status;
  }
}
