package otr.message;

import java.util.Arrays;

import javax.crypto.interfaces.DHPublicKey;

/**
 * A plain holder whose fields are public and mutable, and whose arrays are kept without copying.
 */
public class RevealSignatureData {

    public byte[] encryptedSig;
    public byte[] macSig;
    public int keyId1;
    public int messageType;
    public DHPublicKey dhKey;
    public int senderInstance;
    public int keyId2;
    public int receiverInstance;
    public int protocolVersion;
    public int ourKeyIdNum;

    public RevealSignatureData(int senderInstance, int receiverInstance, int protocolVersion,
                               int keyId1, int keyId2, int ourKeyIdNum, DHPublicKey dhKey, byte[] encryptedSig,
                               byte[] macSig) {
        this.senderInstance = senderInstance;
        this.receiverInstance = receiverInstance;
        this.protocolVersion = protocolVersion;
        // Always set to 3 here rather than taken from a parameter.
        this.messageType = 3;
        this.keyId1 = keyId1;
        this.keyId2 = keyId2;
        this.ourKeyIdNum = ourKeyIdNum;
        this.dhKey = dhKey;
        this.encryptedSig = encryptedSig;
        this.macSig = macSig;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // There is no superclass state to compare, so null is rejected directly.
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RevealSignatureData other = (RevealSignatureData) obj;
        // Arrays compare by content, and hashCode mixes the same ten fields, so equal blocks hash
        // alike.
        if (!Arrays.equals(encryptedSig, other.encryptedSig))
            return false;
        if (!Arrays.equals(macSig, other.macSig))
            return false;
        if (keyId1 != other.keyId1)
            return false;
        if (messageType != other.messageType)
            return false;
        if (dhKey == null) {
            if (other.dhKey != null)
                return false;
        } else if (!dhKey.equals(other.dhKey))
            return false;
        if (senderInstance != other.senderInstance)
            return false;
        if (ourKeyIdNum != other.ourKeyIdNum)
            return false;
        if (keyId2 != other.keyId2)
            return false;
        if (receiverInstance != other.receiverInstance)
            return false;
        if (protocolVersion != other.protocolVersion)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts at 1 because there is no superclass hash to fold in.
        int result = 1;
        result = prime * result + Arrays.hashCode(encryptedSig);
        result = prime * result + Arrays.hashCode(macSig);
        result = prime * result + keyId1;
        result = prime * result + messageType;
        result = prime * result + ((dhKey == null) ? 0 : dhKey.hashCode());
        result = prime * result + senderInstance;
        result = prime * result + ourKeyIdNum;
        result = prime * result + keyId2;
        result = prime * result + receiverInstance;
        result = prime * result + protocolVersion;
        return result;
    }


}
