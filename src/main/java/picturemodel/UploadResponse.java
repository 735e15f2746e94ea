package picturemodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class UploadResponse extends GenericJson {

  @Key
  private Boolean safe;

  /** A missing answer counts as not safe. */
  public boolean isSafe() {
    return Boolean.TRUE.equals(safe);
  }
}
