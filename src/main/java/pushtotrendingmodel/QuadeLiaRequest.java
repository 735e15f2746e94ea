package pushtotrendingmodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class QuadeLiaRequest extends GenericJson {

  @Key
  private String userId;

  @Key
  private String userName;

  @Key
  private Boolean isPetName;

  public QuadeLiaRequest setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  public QuadeLiaRequest setUserName(String userName) {
    this.userName = userName;
    return this;
  }

  public QuadeLiaRequest setIsPetName(boolean isPetName) {
    this.isPetName = isPetName;
    return this;
  }
}
