/*
 * JSON body of the search call, holding a token and a query, each set through a setter that
 * returns this request for chaining.
 */
package searchusersmodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class SearchUsersRequest extends GenericJson {

  @Key
  private String token;

  @Key
  private String query;

  public SearchUsersRequest setToken(String token) {
    this.token = token;
    return this;
  }

  public SearchUsersRequest setQuery(String query) {
    this.query = query;
    return this;
  }
}
