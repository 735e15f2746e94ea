package model;

/**
 * Model definition for JsonObject "UserInfo".
 */
@SuppressWarnings("javadoc")
public final class UserInfo extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String id;
  
  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String isFriend;
  
  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String name;
  
  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String prefix;
  
  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String remoteId;
  
  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer size;
  
  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String url;
  
  @Override
  public UserInfo clone() {
    return (UserInfo) super.clone();
  }


  public UserInfo setId(String id) {
	this.id = id;
	return this;
  }


  public UserInfo setIsFriend(String isFriend) {
	this.isFriend = isFriend;
	return this;
  }


  public UserInfo setName(String name) {
	this.name = name;
	return this;
  }


  public UserInfo setPrefix(String prefix) {
	this.prefix = prefix;
	return this;
  }


  public UserInfo setRemoteId(String remoteId) {
	this.remoteId = remoteId;
	return this;
  }


  public UserInfo setSize(Integer size) {
	this.size = size;
	return this;
  }


  public UserInfo setUrl(String url) {
	this.url = url;
	return this;
  }


@Override
  public UserInfo set(String fieldName, Object value) {
    return (UserInfo) super.set(fieldName, value);
  }

}
