/*
 * Reply of sendCallStatus. The parser fills both fields, and a getter returns null when its key is
 * absent.
 */
package callstatusmodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class CallStatusResult extends GenericJson {

  @Key
  private String status;

  @Key
  private String activeSession;

  public String getStatus() {
    return status;
  }

  public String getActiveSession() {
    return activeSession;
  }
}
