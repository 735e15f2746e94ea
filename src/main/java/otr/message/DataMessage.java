package otr.message;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

import net.java.otr4j.OtrException;
import net.java.otr4j.crypto.OtrCryptoException;

import app.otr.DefaultOtrCrypto;
import zalmetia.OtrEncoding;

public class DataMessage extends OtrMessage {

    public byte[] encodedKey;
    public byte[] mac;

    public DataMessage(int protocolVersion, byte[] encodedKey, byte[] mac) {
        // Type 18 is used unless a subclass passes its own type.
        this(18, protocolVersion, encodedKey, mac);
    }

    protected DataMessage(int type, int protocolVersion, byte[] encryptedPayload, byte[] mac) {
        super(type, protocolVersion);
        this.encodedKey = encryptedPayload;
        this.mac = mac;
    }

    /**
     * Returns false on any mismatch, and an encoding failure is rethrown as OtrException.
     */
    public boolean verifyMac(byte[] macKeySha) throws OtrException {
        byte[] keyEnc;
        try {
            // The MAC is computed over the encoded form of encodedKey, not over its raw bytes.
            keyEnc = OtrEncoding.encode(encodedKey);
        } catch (IOException e) {
            throw new OtrException(e);
        }
        byte[] calculatedMac = new DefaultOtrCrypto().hmacSha256Truncated(keyEnc, macKeySha);
        // Compared in constant time, so the time taken tells nothing of the MAC.
        return MessageDigest.isEqual(mac, calculatedMac);
    }

    public byte[] encryptPayload(byte[] rawKey) throws OtrCryptoException {
        return new DefaultOtrCrypto().decrypt(rawKey, null, this.encodedKey);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        DataMessage other = (DataMessage) obj;
        // Both arrays compare by content, matching the arrays mixed into hashCode.
        if (!Arrays.equals(encodedKey, other.encodedKey))
            return false;
        if (!Arrays.equals(mac, other.mac))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Arrays.hashCode(encodedKey);
        result = prime * result + Arrays.hashCode(mac);
        return result;
    }

}
