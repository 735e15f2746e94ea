package otr.message;

import java.util.Arrays;

import javax.crypto.interfaces.DHPublicKey;

/**
 * All fields are public and mutable, and the arrays are stored as given without copying.
 */
public class RevealSignatureMessage extends OtrMessage {

    public byte[] encryptedX;
    public byte[] hashedX;
    public int recipientKeyId;
    public byte[] macKey;
    public DHPublicKey ourDhKey;
    public byte[] encryptedSignature;
    public int senderKeyId;
    public int ourKeyId;

    public RevealSignatureMessage(int protocolVersion, int recipientKeyId, int senderKeyId,
                                  int ourKeyId, DHPublicKey ourDhKey, byte[] encryptedX, byte[] hashedX, byte[] macKey,
                                  byte[] signature) {
        // The type is fixed at 3, the same value RevealSignatureData sets as its messageType.
        super(3, protocolVersion);
        this.recipientKeyId = recipientKeyId;
        this.senderKeyId = senderKeyId;
        this.ourKeyId = ourKeyId;
        this.ourDhKey = ourDhKey;
        this.encryptedX = encryptedX;
        this.hashedX = hashedX;
        this.macKey = macKey;
        // The signature parameter is stored as encryptedSignature.
        this.encryptedSignature = signature;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        RevealSignatureMessage other = (RevealSignatureMessage) obj;
        // Every field takes part in equals, and hashCode mixes the same eight fields, so equal
        // messages hash alike.
        if (!Arrays.equals(encryptedX, other.encryptedX))
            return false;
        if (!Arrays.equals(hashedX, other.hashedX))
            return false;
        if (recipientKeyId != other.recipientKeyId)
            return false;
        if (!Arrays.equals(macKey, other.macKey))
            return false;
        // The DH key compares with its own equals, and a null key equals only a null key.
        if (ourDhKey == null) {
            if (other.ourDhKey != null)
                return false;
        } else if (!ourDhKey.equals(other.ourDhKey))
            return false;
        if (!Arrays.equals(encryptedSignature, other.encryptedSignature))
            return false;
        if (ourKeyId != other.ourKeyId)
            return false;
        if (senderKeyId != other.senderKeyId)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Arrays.hashCode(encryptedX);
        result = prime * result + Arrays.hashCode(hashedX);
        result = prime * result + recipientKeyId;
        result = prime * result + Arrays.hashCode(macKey);
        result = prime * result + ((ourDhKey == null) ? 0 : ourDhKey.hashCode());
        result = prime * result + Arrays.hashCode(encryptedSignature);
        result = prime * result + ourKeyId;
        result = prime * result + senderKeyId;
        return result;
    }

    public RevealSignatureMessage(RevealSignatureData revealSigBlock, byte[] macKey, byte[] signature) {
        this(revealSigBlock.protocolVersion, revealSigBlock.keyId1, revealSigBlock.keyId2,
                revealSigBlock.ourKeyIdNum, revealSigBlock.dhKey, revealSigBlock.encryptedSig,
                revealSigBlock.macSig, macKey, signature);
    }

    public RevealSignatureData toBlock() {
        return new RevealSignatureData(senderInstance, receiverInstance, protocolVersion, recipientKeyId,
                senderKeyId, ourKeyId, ourDhKey, encryptedX, hashedX);
    }

}
