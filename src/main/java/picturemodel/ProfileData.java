/*
 * JSON body holding a local user id and a remote user id; each setter stores one @Key field and
 * returns this object, so calls chain.
 */
package picturemodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class ProfileData extends GenericJson {

  @Key
  private String userId;

  @Key
  private String remoteUserId;

  public ProfileData setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  public ProfileData setRemoteUserId(String remoteUserId) {
    this.remoteUserId = remoteUserId;
    return this;
  }
}
