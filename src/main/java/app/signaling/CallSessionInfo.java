package app.signaling;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class CallSessionInfo extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private String iceServers;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean initiator;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String result;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String status;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Integer videoHeight;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Integer videoWidth;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String wsUrl;

  /**
   * @return value or {@code null} for none
   */
  public String getIceServers() {
    return iceServers;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getInitiator() {
    return initiator;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getResult() {
    return result;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getStatus() {
    return status;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getVideoHeight() {
    return videoHeight;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getVideoWidth() {
    return videoWidth;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getWsUrl() {
    return wsUrl;
  }

  @Override
  public CallSessionInfo set(String fieldName, Object value) {
    return (CallSessionInfo) super.set(fieldName, value);
  }

  @Override
  public CallSessionInfo clone() {
    return (CallSessionInfo) super.clone();
  }

}
