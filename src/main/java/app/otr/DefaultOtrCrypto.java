/*
 * Implements the OTR crypto primitives using the JCA and Bouncy Castle. Hashing, HMAC and AES
 * counter-mode calls go through JCA providers, and most of them wrap a failure in
 * OtrCryptoException. DSA signing and verification turn JCA DSA keys into Bouncy Castle parameters
 * and reduce the input modulo q. They pack r and s into one fixed-width array, which dsaVerify
 * splits apart again. Diffie-Hellman keys are generated with Bouncy Castle over the group fixed in
 * OtrCrypto, then rebuilt as JCA keys so that computeDhSecret and toDhPublicKey can use the JCA DH
 * KeyAgreement and KeyFactory. The class keeps no state between calls.
 */
package app.otr;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.DHKeyPairGenerator;
import org.bouncycastle.crypto.params.DHKeyGenerationParameters;
import org.bouncycastle.crypto.params.DHParameters;
import org.bouncycastle.crypto.params.DHPrivateKeyParameters;
import org.bouncycastle.crypto.params.DHPublicKeyParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.util.BigIntegers;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import zalmetia.OtrEncoding;
import net.java.otr4j.crypto.OtrCryptoException;

public class DefaultOtrCrypto implements OtrCrypto {

    /**
     * Checks an (r, s) signature against m using the key's DSA domain parameters. A non-DSA key
     * throws IllegalArgumentException instead of returning false. m is read as an unsigned integer
     * and reduced modulo q before Bouncy Castle sees it, the same step dsaSign takes. So a 32-byte
     * SHA-256 digest checked with a 160-bit q is compared as its remainder, not as its leading
     * bits.
     */
    private Boolean verifyDsa(byte[] m, PublicKey publicKey, BigInteger r,
                              BigInteger s) {
        // extract the important DSA data from Java objects
        final BigInteger p;
        final BigInteger q;
        final BigInteger g;
        final BigInteger y;

        if (publicKey instanceof DSAPublicKey) {
            DSAPublicKey realKey = (DSAPublicKey) publicKey;
            DSAParams params = realKey.getParams();
            p = params.getP();
            q = params.getQ();
            g = params.getG();
            y = realKey.getY();
        } else {
            throw new IllegalArgumentException();
        }

        // wrap the DSA key params
        DSAParameters mathParams = new DSAParameters(p, q, g);
        DSAPublicKeyParameters mathPublicKey = new DSAPublicKeyParameters(y, mathParams);

        // verify the signature
        DSASigner signer = new DSASigner();
        signer.init(false, mathPublicKey);
        BigInteger P = new BigInteger(1, m);
        return signer.verifySignature(BigIntegers.asUnsignedByteArray(P.mod(q)), r, s);
    }

    public KeyPair generateDhKeyPair() throws OtrCryptoException {
        // parameter generation (in the abstract sense)
        DHParameters dhParams = new DHParameters(DH_PRIME, DH_GENERATOR, null, 320);
        DHKeyGenerationParameters dhGenParams = new DHKeyGenerationParameters(new SecureRandom(), dhParams);
        DHKeyPairGenerator dhKeyPairGen = new DHKeyPairGenerator();
        dhKeyPairGen.init(dhGenParams);

        // generate keys
        AsymmetricCipherKeyPair keyPair = dhKeyPairGen.generateKeyPair();
        DHPublicKeyParameters pubKey = (DHPublicKeyParameters) keyPair.getPublic();
        DHPrivateKeyParameters privKey = (DHPrivateKeyParameters) keyPair.getPrivate();

        // transform the key parameters into Java objects
        try {
            // The Bouncy Castle key parameters are rebuilt as JCA keys so that the JCA DH
            // KeyAgreement in computeDhSecret can accept them. Any provider failure comes back as
            // OtrCryptoException.
            KeyFactory dhKeyFactory = KeyFactory.getInstance("DH");

            DHPublicKey jcaDhPubKey = (DHPublicKey) dhKeyFactory
                    .generatePublic(new DHPublicKeySpec(pubKey.getY(), DH_PRIME, DH_GENERATOR));

            // The private key's parameters hold the p and g that were passed in above, so both
            // halves of the pair use one group.
            DHParameters params = privKey.getParameters();
            DHPrivateKeySpec spec = new DHPrivateKeySpec(privKey.getX(), params.getP(), params.getG());
            DHPrivateKey jcaDhPrivKey = (DHPrivateKey) dhKeyFactory.generatePrivate(spec);

            return new KeyPair(jcaDhPubKey, jcaDhPrivKey);
        } catch (Exception e) {
            throw new OtrCryptoException(e);
        }

    }

    /**
     * Runs the JCA DH agreement with the local private key and the peer's public key in a single,
     * final phase. The secret bytes are read as a big-endian unsigned integer, so leading zero
     * bytes, if any, do not change the value.
     */
    public BigInteger computeDhSecret(PrivateKey localPriv, PublicKey remotePub)
            throws OtrCryptoException {
        try {
            KeyAgreement dhKeyAgreement = KeyAgreement.getInstance("DH");
            dhKeyAgreement.init(localPriv);
            dhKeyAgreement.doPhase(remotePub, true);
            byte[] mpi = dhKeyAgreement.generateSecret();
            return new BigInteger(1, mpi);
        } catch (Exception e) {
            throw new OtrCryptoException(e);
        }
    }

    /**
     * The fingerprint is the SHA-1 hash from computeFingerprintHash, formatted by OtrEncoding.
     */
    public String getFingerprint(PublicKey pubKey) throws OtrCryptoException {
        return OtrEncoding.toFingerprintString(computeFingerprintHash(pubKey));
    }

    /**
     * The key is first serialized by OtrEncoding, and an IOException from that step becomes
     * OtrCryptoException. The result is a 20-byte SHA-1 digest for every key type.
     */
    public byte[] computeFingerprintHash(PublicKey pubKey) throws OtrCryptoException {
        final byte[] fingerprint;
        try {
            byte[] pubKeyBytes = OtrEncoding.encodePublicKey(pubKey);

            // For DSA keys the first two bytes of the encoding are stripped before hashing.
            if (pubKey.getAlgorithm().equals("DSA")) {
                // For example, a 445-byte DSA encoding is hashed as its last 443 bytes.
                byte[] tmp = new byte[pubKeyBytes.length - 2];
                System.arraycopy(pubKeyBytes, 2, tmp, 0, tmp.length);
                pubKeyBytes = tmp;
                fingerprint = new DefaultOtrCrypto().sha1(pubKeyBytes);
            } else {
                // hash the public key in bytes
                fingerprint = new DefaultOtrCrypto().sha1(pubKeyBytes);
            }
        } catch (IOException e) {
            throw new OtrCryptoException(e);
        }
        return fingerprint;
    }

    /**
     * Hashes the whole array in one update. A null array fails inside the try, so it surfaces as
     * OtrCryptoException.
     */
    public byte[] sha1(byte[] data) throws OtrCryptoException {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(data, 0, data.length);
            return sha1.digest();
        } catch (Exception e) {
            throw new OtrCryptoException(e);
        }
    }

    /**
     * A length above zero keeps only the first length bytes of the 32-byte HMAC-SHA256. Zero or a
     * negative length returns all 32 bytes. A length over 32 makes ByteBuffer.get throw
     * BufferUnderflowException, which is not wrapped because that step sits outside both try
     * blocks.
     */
    public byte[] hmacSha256Length(byte[] data, byte[] macKey, int length)
            throws OtrCryptoException {
        SecretKeySpec hmacKey = new SecretKeySpec(macKey, "HmacSHA256");

        final Mac hmac;
        try {
            hmac = Mac.getInstance("HmacSHA256");
        } catch (NoSuchAlgorithmException e) {
            throw new OtrCryptoException(e);
        }
        try {
            hmac.init(hmacKey);
        } catch (InvalidKeyException e) {
            throw new OtrCryptoException(e);
        }
        byte[] mac = hmac.doFinal(data);

        // truncate
        if (length > 0) {
            // With length 20, as hmacSha256Truncated passes, this copies bytes 0 to 19 and drops
            // the other 12.
            byte[] hmac20 = new byte[length];
            ByteBuffer.wrap(mac).get(hmac20);
            return hmac20;
        }
        // return everything
        return mac;

    }

    /**
     * The key must be 16, 24 or 32 bytes for AES, and the counter must be 16 bytes. Other sizes
     * fail in init and come back as OtrCryptoException.
     */
    @Override
    public byte[] decrypt(byte[] key, byte[] ctr, byte[] encMsg)
            throws OtrCryptoException {
        // AES in counter mode, as the protocol has it: no padding, the output is as long as the
        // input.
        if (ctr == null) {
            // A null counter starts from the 16-byte ZERO_IV block.
            ctr = OtrCrypto.ZERO_IV;
        }

        try {
            final Cipher decryptCipher = Cipher.getInstance("AES/CTR/NoPadding");
            decryptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ctr));
            return decryptCipher.doFinal(encMsg);
        } catch (Exception e) {
            throw new OtrCryptoException(e);
        }
    }

    /**
     * Signs data with a JCA DSA private key through Bouncy Castle and returns r and s packed into
     * one array. A non-DSA key throws IllegalArgumentException. As in verifyDsa, data is read
     * unsigned and reduced modulo q, so a digest of any length is accepted. DSASigner picks a
     * random k, so two signatures of the same data differ.
     */
    @Override
    public byte[] dsaSign(byte[] data, PrivateKey key) {

        // extract the important DSA data from Java objects
        final BigInteger p;
        final BigInteger q;
        final BigInteger g;
        final BigInteger x;

        if (key instanceof DSAPrivateKey) {
            DSAPrivateKey privateKey = (DSAPrivateKey) key;
            DSAParams params = privateKey.getParams();
            p = params.getP();
            q = params.getQ();
            g = params.getG();
            x = privateKey.getX();
        } else {
            throw new IllegalArgumentException();
        }

        // wrap the DSA key params
        DSAParameters mathParams = new DSAParameters(p, q, g);
        DSAPrivateKeyParameters mathPrivateKey = new DSAPrivateKeyParameters(x, mathParams);

        // create signature
        DSASigner signer = new DSASigner();
        signer.init(true, mathPrivateKey);
        BigInteger digestInt = new BigInteger(1, data);
        BigInteger[] rs = signer.generateSignature(BigIntegers.asUnsignedByteArray(digestInt.mod(q)));

        // Each of r and s gets q.bitLength()/8 bytes. For a 160-bit q, valueN is 40 and numSize is
        // 20, so r goes into bytes 0 to 19 and s into bytes 20 to 39. Both values are below q, so
        // their unsigned forms never need more than numSize bytes.
        int valueN = q.bitLength() / 4;
        int numSize = valueN / 2;

        // Convert (r,s) values to byte array
        byte[] rBytes = BigIntegers.asUnsignedByteArray(rs[0]);
        byte[] sBytes = BigIntegers.asUnsignedByteArray(rs[1]);
        byte[] signature = new byte[valueN];
        // Right-aligning leaves leading zero bytes when r or s is short, which keeps the two
        // halves at fixed offsets for dsaVerify.
        System.arraycopy(rBytes, 0, signature, numSize - rBytes.length,
                rBytes.length);
        System.arraycopy(sBytes, 0, signature, valueN - sBytes.length,
                sBytes.length);

        return signature;
    }

    /**
     * Mirrors decrypt: CTR mode XORs the same keystream either way, so encrypt and decrypt with
     * the same key and counter undo each other.
     */
    @Override
    public byte[] encrypt(byte[] key, byte[] ctr, byte[] msg)
            throws OtrCryptoException {
        // AES in counter mode, as the protocol has it: no padding, the output is as long as the
        // input.
        if (ctr == null) {
            ctr = OtrCrypto.ZERO_IV;
        }

        try {
            final Cipher encryptCipher = Cipher.getInstance("AES/CTR/NoPadding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ctr));
            return encryptCipher.doFinal(msg);
        } catch (Exception e) {
            throw new OtrCryptoException(e);
        }
    }

    /**
     * Splits rs into r and s of q.bitLength()/8 bytes each, the layout dsaSign writes. For a
     * 160-bit q it reads 20 bytes for r, then 20 for s. Bytes after the second half are ignored.
     * An array shorter than both halves throws BufferUnderflowException, and a non-DSA key throws
     * IllegalArgumentException.
     */
    @Override
    public boolean dsaVerify(byte[] data, PublicKey key, byte[] rs) {
        if (!(key instanceof DSAPublicKey)) {
            throw new IllegalArgumentException();
        }
        DSAPublicKey publicKey = (DSAPublicKey) key;
        int valueN = publicKey.getParams().getQ().bitLength() / 8;

        ByteBuffer b = ByteBuffer.wrap(rs);

        byte[] valueR = new byte[valueN];
        b.get(valueR);

        byte[] valueS = new byte[valueN];
        b.get(valueS);

        return verifyDsaSplit(data, key, valueR, valueS);
    }

    /**
     * Unlike hmacSha256Length, every step here is in one try. So a length over the 20-byte
     * HMAC-SHA1 output fails as OtrCryptoException rather than as an unchecked exception. Zero or
     * a negative length returns all 20 bytes.
     */
    @Override
    public byte[] hmacSha1Truncated(byte[] bytes, byte[] macKey, int length)
            throws OtrCryptoException {
        try {
            SecretKeySpec hmacKey = new SecretKeySpec(macKey, "HmacSHA1");
            Mac hmac = Mac.getInstance("HmacSHA1");
            hmac.init(hmacKey);
            byte[] mac = hmac.doFinal(bytes);
            // truncate
            if (length > 0) {
                byte[] truncHash = new byte[length];
                ByteBuffer.wrap(mac).get(truncHash);
                return truncHash;
            }
            // return everything
            return mac;
        } catch (Exception e) {
            throw new OtrCryptoException(e);
        }
    }

    /**
     * Wraps a peer's public value as a JCA DH key over the group fixed in OtrCrypto, so it can be
     * passed to computeDhSecret. If the provider rejects it, the error comes back as
     * OtrCryptoException.
     */
    @Override
    public DHPublicKey toDhPublicKey(BigInteger gyMpi) throws OtrCryptoException {
        DHPublicKeySpec spec = new DHPublicKeySpec(gyMpi, DH_PRIME, DH_GENERATOR);
        try {
            return (DHPublicKey) KeyFactory.getInstance("DH").generatePublic(spec);

        } catch (Exception e) {
            throw new OtrCryptoException(e);
        }
    }

    /**
     * Returns the 32-byte SHA-256 digest of the whole array. A null array surfaces as
     * OtrCryptoException.
     */
    @Override
    public byte[] sha256(byte[] data) throws OtrCryptoException {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-256");
            sha1.update(data, 0, data.length);
            return sha1.digest();
        } catch (Exception e) {
            throw new OtrCryptoException(e);
        }
    }

    /**
     * Reads both halves as unsigned, so a first byte of 0x80 or more still gives a positive r or
     * s.
     */
    private Boolean verifyDsaSplit(byte[] data, PublicKey key, byte[] valueR,
                                   byte[] valueS) {
        BigInteger rSig = new BigInteger(1, valueR);
        BigInteger sSig = new BigInteger(1, valueS);
        return verifyDsa(data, key, rSig, sSig);
    }

    /**
     * Length 0 makes hmacSha256Length skip truncation and return the full 32 bytes.
     */
    @Override
    public byte[] hmacSha256(byte[] data, byte[] macKey)
            throws OtrCryptoException {

        return hmacSha256Length(data, macKey, 0);
    }

    /**
     * Keeps the first 20 of the 32 HMAC-SHA256 bytes.
     */
    @Override
    public byte[] hmacSha256Truncated(byte[] data, byte[] macKey)
            throws OtrCryptoException {
        return hmacSha256Length(data, macKey, 20);
    }
}
