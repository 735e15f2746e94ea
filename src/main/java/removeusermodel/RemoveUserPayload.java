/*
 * JSON body carrying userKey and regId, each set through a setter that returns this payload so
 * calls can chain; it has no getters.
 */
package removeusermodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class RemoveUserPayload extends GenericJson {

  @Key
  private String userKey;

  @Key
  private String regId;

  public RemoveUserPayload setUserKey(String userKey) {
    this.userKey = userKey;
    return this;
  }

  public RemoveUserPayload setRegId(String regId) {
    this.regId = regId;
    return this;
  }
}
