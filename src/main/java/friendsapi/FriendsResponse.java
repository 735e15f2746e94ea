package friendsapi;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;
import com.daltalor.callapi.backend.getRallaNor.model.User;

import java.util.List;

/**
 * Model definition for FriendsResponse.
 */
public final class FriendsResponse extends GenericJson {

  /**
   * Keeps User referenced for the List&lt;User&gt; key.
   */
  static {
    Data.nullOf(User.class);
  }

  /**
   * A key absent from the response leaves its field null, so callers should handle null from both
   * getters.
   */
  @Key
  private List<User> matchingFriends;
  @Key
  private String status;

  /**
   * {@inheritDoc}
   */
  @Override
  public FriendsResponse clone() {
    return (FriendsResponse) super.clone();
  }

  /**
   * @return user objects of matching numbers
   */
  public List<User> getMatchingFriends() {
    return matchingFriends;
  }

  /**
   * @return status of the request
   */
  public String getStatus() {
    return status;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FriendsResponse set(String fieldName, Object value) {
    // Narrows the return type so chained calls keep FriendsResponse.
    return (FriendsResponse) super.set(fieldName, value);
  }
}
