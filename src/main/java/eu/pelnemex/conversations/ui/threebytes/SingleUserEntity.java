/*
 * Wraps one UserEntity; getUsers returns that single entity, not an array.
 */
package eu.pelnemex.conversations.ui.threebytes;

public class SingleUserEntity {

  UserEntity user;

  public SingleUserEntity(){
  }

  public SingleUserEntity(UserEntity user) {
    this.user = user;
  }

  public UserEntity getUsers() {
    return user;
  }
}
