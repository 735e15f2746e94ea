/*
 * Serves as the JSON request body, with three @Key fields serialized by the Google HTTP client's
 * GenericJson machinery. The setters assign a field and return this, so calls can be chained.
 */
package friendsapi;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;
import com.daltalor.callapi.backend.getRallaNor.model.User;

import java.util.List;

/**
 * Model definition for FriendsRequest.
 */
public final class FriendsRequest extends GenericJson {

  /**
   * Keeps User referenced for the List&lt;User&gt; key.
   */
  static {
    Data.nullOf(User.class);
  }

  /**
   * With no explicit key name, the JSON key is the field name friendsNumbers, even though the
   * setter is named setFriends.
   */
  @Key
  private List<User> friendsNumbers;

  @Key
  private String id;

  @Key
  private Boolean isNewUser;

  /**
   * {@inheritDoc}
   */
  @Override
  public FriendsRequest clone() {
    // Narrows GenericJson.clone() to this type for callers.
    return (FriendsRequest) super.clone();
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public FriendsRequest set(String fieldName, Object value) {
    return (FriendsRequest) super.set(fieldName, value);
  }

  public FriendsRequest setFriends(List<User> friendsNumbers) {
    this.friendsNumbers = friendsNumbers;
    return this;
  }

  public FriendsRequest setId(String id) {
    this.id = id;
    return this;
  }

  /**
   * Stored in isNewUser, so the JSON key is "isNewUser". A null leaves the value unset.
   */
  public FriendsRequest setNewUser(Boolean newUser) {
    this.isNewUser = newUser;
    return this;
  }
}
