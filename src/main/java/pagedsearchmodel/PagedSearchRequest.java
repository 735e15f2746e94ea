/*
 * The JSON body of a search POST: each @Key field is serialized under its own name, and the
 * setters return this so that a request can be built in one chained expression.
 */
package pagedsearchmodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class PagedSearchRequest extends GenericJson {

  @Key
  private String token;

  @Key
  private String query;

  @Key
  private String filter;

  @Key
  private String cursor;

  public PagedSearchRequest setToken(String token) {
    this.token = token;
    return this;
  }

  public PagedSearchRequest setQuery(String query) {
    this.query = query;
    return this;
  }

  public PagedSearchRequest setFilter(String filter) {
    this.filter = filter;
    return this;
  }

  public PagedSearchRequest setCursor(String cursor) {
    this.cursor = cursor;
    return this;
  }
}
