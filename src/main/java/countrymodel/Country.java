/*
 * Country reply from the country endpoint: its code and city members, each null when the reply
 * omits it.
 */
package countrymodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class Country extends GenericJson {

  @Key
  private String code;

  @Key
  private String city;

  public String getCode() {
    return code;
  }

  public String getCity() {
    return city;
  }
}
