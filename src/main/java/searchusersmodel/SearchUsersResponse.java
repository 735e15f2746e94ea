/*
 * Parsed reply of the search call, with a status and a list of user entities; a field missing from
 * the JSON reads as null.
 */
package searchusersmodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class SearchUsersResponse extends GenericJson {

  @Key
  private String status;

  @Key
  private java.util.List<com.daltalor.callapi.backend.searchDocUsers.model.UserEntity> users;

  public String getStatus() {
    return status;
  }

  public java.util.List<com.daltalor.callapi.backend.searchDocUsers.model.UserEntity> getUsers() {
    return users;
  }
}
