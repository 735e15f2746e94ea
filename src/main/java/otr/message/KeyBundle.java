package otr.message;

import java.security.PublicKey;

import javax.crypto.interfaces.DHPublicKey;

/**
 * Groups our DH key, their DH key, a public key and a key id, all stored as given.
 */
public class KeyBundle {

    public DHPublicKey theirDhKey;
    public DHPublicKey ourDhKey;
    public PublicKey publicKey;
    public int keyId;

    public KeyBundle(DHPublicKey ourDhKey, DHPublicKey theirDhKey,
                     PublicKey publicKey, int keyId) {
        this.ourDhKey = ourDhKey;
        this.theirDhKey = theirDhKey;
        this.publicKey = publicKey;
        this.keyId = keyId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        KeyBundle that = (KeyBundle) o;
        // Keys compare with their own equals, and a null key equals only a null key.
        if (keyId != that.keyId) return false;
        if (publicKey == null) {
            if (that.publicKey != null) return false;
        } else if (!publicKey.equals(that.publicKey)) return false;
        if (ourDhKey == null) {
            if (that.ourDhKey != null) return false;
        } else if (!ourDhKey.equals(that.ourDhKey)) return false;
        if (theirDhKey == null) {
            if (that.theirDhKey != null) return false;
        } else if (!theirDhKey.equals(that.theirDhKey)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // hashCode uses the same four fields as equals, e.g. keyId 5 with every key null gives
        // ((31 + 5) * 31 * 31) * 31 = 1072476.
        int result = 1;
        result = prime * result + keyId;
        result = prime * result + ((publicKey == null) ? 0 : publicKey.hashCode());
        result = prime * result + ((ourDhKey == null) ? 0 : ourDhKey.hashCode());
        result = prime * result + ((theirDhKey == null) ? 0 : theirDhKey.hashCode());
        return result;
    }
}
