/*
 * Builds a report request body for the Google HTTP client: each setter stores one @Key field and
 * returns this same object, so calls chain. A field that is never set stays null and is left out
 * of the written JSON.
 */
package com.server.chat.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class ReportRequest extends GenericJson {

  @Key
  private String userId;

  @Key
  private Integer versionCode;

  @Key
  private String signature;

  @Key
  private String reportedUser;

  public ReportRequest setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  public ReportRequest setVersionCode(Integer versionCode) {
    this.versionCode = versionCode;
    return this;
  }

  public ReportRequest setSignature(String signature) {
    this.signature = signature;
    return this;
  }

  public ReportRequest setReportedUser(String reportedUser) {
    this.reportedUser = reportedUser;
    return this;
  }
}
