/*
 * Declares the OTR crypto primitives (hashing, HMAC, AES counter mode, DSA and Diffie-Hellman) and
 * fixes the DH group and the default counter block that DefaultOtrCrypto uses.
 */
package app.otr;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.interfaces.DHPublicKey;

import net.java.otr4j.crypto.OtrCryptoException;

/**
 * Low level OTR crypto functions.
 */
public interface OtrCrypto {

    /**
     * The hex string parses as a positive integer, and the leading 00 does not change its value.
     * DefaultOtrCrypto builds every DH key over this prime with DH_GENERATOR.
     */
    public static final BigInteger DH_PRIME = new BigInteger(
            "00FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E0"
                    + "88A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B"
                    + "302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A"
                    + "637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649"
                    + "286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD2"
                    + "4CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C"
                    + "354E4ABC9804F1746C08CA237327FFFFFFFFFFFFFFFF", 16);


    public static final BigInteger DH_TWO = BigInteger.valueOf(2);
    public static final BigInteger DH_PRIME_MINUS_TWO = DH_PRIME.subtract(DH_TWO);
    public static final BigInteger DH_GENERATOR = new BigInteger("2", 10);
    /**
     * Sixteen bytes, one AES block, used as the counter when encrypt or decrypt is given a null
     * ctr.
     */
    public static final byte[] ZERO_IV = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0};

    public byte[] sha256(byte[] bytes) throws OtrCryptoException;

    public byte[] hmacSha1Truncated(byte[] bytes, byte[] macKey, int byteLimit)
            throws OtrCryptoException;

    public byte[] hmacSha256(byte[] bytes, byte[] macKey)
            throws OtrCryptoException;

    public byte[] hmacSha256Truncated(byte[] bytes, byte[] macKey)
            throws OtrCryptoException;

    public byte[] encrypt(byte[] key, byte[] ctr, byte[] encryptedMsg)
            throws OtrCryptoException;

    public byte[] decrypt(byte[] key, byte[] ctr, byte[] encMsg)
            throws OtrCryptoException;

    /**
     * In DefaultOtrCrypto, the result holds r then s, each padded to q.bitLength()/8 bytes, which
     * is the layout dsaVerify reads back.
     */
    public byte[] dsaSign(byte[] digest, PrivateKey key);

    public boolean dsaVerify(byte[] digest, PublicKey key, byte[] rs);

    public DHPublicKey toDhPublicKey(BigInteger gyMpi) throws OtrCryptoException;

}
