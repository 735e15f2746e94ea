/*
 * Request body for sending a picture. Each setter stores one @Key field and returns this object,
 * so a body is built in one chain, and any field never set stays null.
 */
package picturemodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class UploadContent extends GenericJson {

  @Key
  private String userId;

  @Key
  private Boolean safeForWork;

  @Key
  private String picture;

  @Key
  private String fileName;

  public UploadContent setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  /**
   * The primitive argument is boxed into the Boolean field, so once this is called the flag is
   * never null.
   */
  public UploadContent setSafeForWork(boolean safeForWork) {
    this.safeForWork = safeForWork;
    return this;
  }

  public UploadContent setPicture(String picture) {
    this.picture = picture;
    return this;
  }

  public UploadContent setFileName(String fileName) {
    this.fileName = fileName;
    return this;
  }
}
