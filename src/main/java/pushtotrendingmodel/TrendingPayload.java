/*
 * Request body for the trending push, naming a user and saying whether the name is a pet name.
 * Each setter returns this object, so calls chain.
 */
package pushtotrendingmodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class TrendingPayload extends GenericJson {

  @Key
  private String userId;

  @Key
  private String userName;

  @Key
  private Boolean isPetName;

  public TrendingPayload setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  public TrendingPayload setUserName(String userName) {
    this.userName = userName;
    return this;
  }

  /**
   * Boxed into the Boolean field, so once set the flag is never null.
   */
  public TrendingPayload setIsPetName(boolean isPetName) {
    this.isPetName = isPetName;
    return this;
  }
}
