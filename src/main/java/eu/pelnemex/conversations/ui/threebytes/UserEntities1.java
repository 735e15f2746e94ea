package eu.pelnemex.conversations.ui.threebytes;

public class UserEntities1 {

  UserEntity user;

  public UserEntities1(){
  }

  public UserEntities1(UserEntity user) {
    this.user = user;
  }

  /**
   * Returns a single entity, not an array; null if built without arguments.
   */
  public UserEntity getUsers() {
    return user;
  }
}
