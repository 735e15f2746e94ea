/*
 * Response body of the prefix details call, exposing one details string that is null if absent.
 */
package prefixmodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class PrefixDetails extends GenericJson {

  @Key
  private String details;

  public String getDetails() {
    return details;
  }
}
