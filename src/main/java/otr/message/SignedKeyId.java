package otr.message;

import java.security.PublicKey;
import java.util.Arrays;

public class SignedKeyId {

    public PublicKey publicKey;
    public int keyIdNum;
    public byte[] signature;

    public SignedKeyId(PublicKey publicKey, int keyIdNum, byte[] signature) {
        // Fields are public and stored as given, and the signature array is not copied.
        this.publicKey = publicKey;
        this.keyIdNum = keyIdNum;
        this.signature = signature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        SignedKeyId that = (SignedKeyId) o;
        if (keyIdNum != that.keyIdNum) return false;
        if (publicKey == null) {
            if (that.publicKey != null) return false;
        } else if (!publicKey.equals(that.publicKey)) return false;
        // The signature compares by content, and a null signature equals only a null one.
        if (!Arrays.equals(signature, that.signature)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Combines the same three fields equals checks, e.g. keyIdNum 2 with a null key and null
        // signature gives (31 + 2) * 31 * 31 = 31713.
        int result = 1;
        result = prime * result + keyIdNum;
        result = prime * result + ((publicKey == null) ? 0 : publicKey.hashCode());
        result = prime * result + Arrays.hashCode(signature);
        return result;
    }
}
