package app.signaling;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class AppRecord extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean answered;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String appPrefix;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String id;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean isPetName;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String name;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String packageName;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String remoteId;

  /**
   * @param answered answered or {@code null} for none
   */
  public AppRecord setAnswered(Boolean answered) {
    this.answered = answered;
    return this;
  }

  /**
   * @param appPrefix appPrefix or {@code null} for none
   */
  public AppRecord setAppPrefix(String appPrefix) {
    this.appPrefix = appPrefix;
    return this;
  }

  /**
   * @param id id or {@code null} for none
   */
  public AppRecord setId(String id) {
    this.id = id;
    return this;
  }

  /**
   * @param name name or {@code null} for none
   */
  public AppRecord setName(String name) {
    this.name = name;
    return this;
  }

  /**
   * @param remoteId remoteId or {@code null} for none
   */
  public AppRecord setRemoteId(String remoteId) {
    this.remoteId = remoteId;
    return this;
  }

  @Override
  public AppRecord set(String fieldName, Object value) {
    return (AppRecord) super.set(fieldName, value);
  }

  @Override
  public AppRecord clone() {
    return (AppRecord) super.clone();
  }

}
