package otr.message;

import java.util.Arrays;

public class DhCommitMessage extends OtrMessage {

    public byte[] encryptedGx;
    public byte[] hashedGx;

    public DhCommitMessage(int protocolVersion, byte[] hashedGx, byte[] encryptedGx) {
        // The type is fixed at 2, and the caller supplies only the protocol version.
        super(2, protocolVersion);
        this.encryptedGx = encryptedGx;
        this.hashedGx = hashedGx;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        DhCommitMessage other = (DhCommitMessage) obj;
        // Arrays compare by content, and hashCode mixes the same two arrays, so equal messages
        // hash alike.
        if (!Arrays.equals(encryptedGx, other.encryptedGx))
            return false;
        if (!Arrays.equals(hashedGx, other.hashedGx))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Arrays.hashCode(encryptedGx);
        result = prime * result + Arrays.hashCode(hashedGx);
        return result;
    }

}
