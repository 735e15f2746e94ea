/*
 * A JSON request body whose five @Key fields are written under their own names. Each setter
 * returns this for chaining, and there are no getters.
 */
package model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class ReportRequest extends GenericJson {

  @Key
  private String userId;

  /**
   * Boxed, so it is null until it is set.
   */
  @Key
  private Integer versionCode;

  @Key
  private String authToken;

  @Key
  private String reportedUser;

  @Key
  private String platform;

  public ReportRequest setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  public ReportRequest setVersionCode(Integer versionCode) {
    this.versionCode = versionCode;
    return this;
  }

  public ReportRequest setAuthToken(String authToken) {
    this.authToken = authToken;
    return this;
  }

  public ReportRequest setReportedUser(String reportedUser) {
    this.reportedUser = reportedUser;
    return this;
  }

  public ReportRequest setPlatform(String platform) {
    this.platform = platform;
    return this;
  }
}
