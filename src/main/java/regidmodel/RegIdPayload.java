/*
 * Request body pairing a user key with an FCM token; both setters return this object, so they can
 * be chained.
 */
package regidmodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class RegIdPayload extends GenericJson {

  @Key
  private String userKey;

  @Key
  private String fcmToken;

  public RegIdPayload setUserKey(String userKey) {
    this.userKey = userKey;
    return this;
  }

  public RegIdPayload setFcmToken(String fcmToken) {
    this.fcmToken = fcmToken;
    return this;
  }
}
