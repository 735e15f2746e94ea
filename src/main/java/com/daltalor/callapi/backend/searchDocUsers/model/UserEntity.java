package com.daltalor.callapi.backend.searchDocUsers.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/** A user found by a search: its XMPP localpart, display name and Facebook id. */
public final class UserEntity extends GenericJson {

  @Key
  private String username;

  @Key
  private String name;

  @Key
  private String fbId;

  public String getUsername() {
    return username;
  }

  public String getName() {
    return name;
  }

  public String getFbId() {
    return fbId;
  }
}
