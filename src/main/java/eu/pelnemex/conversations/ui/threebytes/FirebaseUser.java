/*
 * Plain holder of a user record in public fields: the no-argument constructor leaves every field
 * null, and the six-argument one fills all of them, taking id second.
 */
package eu.pelnemex.conversations.ui.threebytes;

public class FirebaseUser {

    public String name;
    public String fbId;
    public String ge;
    public String pc;
    public String url;
    public String id;
    public FirebaseUser() {
    }

    public FirebaseUser(String name, String id, String fbId, String gender, String postalCode, String url) {
        this.id = id;
        this.name = name;
        this.fbId = fbId;
        this.ge = gender;
        this.pc = postalCode;
        this.url = url;
    }


}
