/*
 * Holds an array of UserEntity objects; the no-argument constructor leaves it null.
 */
package eu.pelnemex.conversations.ui.threebytes;

public class UserEntities {

  public UserEntity[] user;

  public UserEntities(){
  }

  public UserEntities(UserEntity[] user) {
    this.user = user;
  }

  public UserEntity[] getUsers() {
    return user;
  }
}
