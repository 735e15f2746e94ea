/*
 * Decodes a binary key-exchange format from a wrapped stream: big-endian fixed-width integers,
 * byte strings with 4- or 2-byte length prefixes, unsigned multi-precision integers, and DSA and
 * DH public keys built from them. Every read goes through readBytes, which loops until it has the
 * exact count or throws EOFException at end of stream. Composite reads take their fields in the
 * same order as the matching writers in KeyDataOutputStream.
 */
package zalmetia;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.interfaces.DHPublicKey;

import app.otr.DefaultOtrCrypto;
import otr.message.SignedKeyId;

public class KeyDataInputStream extends FilterInputStream {
	
	public KeyDataInputStream(InputStream in) {
		super(in);
	}
	
	// Reads a big-endian unsigned value of the given number of bytes.
	private int readUnsigned(int count) throws IOException {
		byte[] b = readBytes(count);
		
		int result = 0;
		for (int i = 0; i < count; i++) {
			// Bytes are shifted in from the most significant first, so for count 2, bytes 0x01
			// 0x02 give 0x0102 = 258. With count 4, a first byte of 0x80 or more overflows int,
			// and the result is negative.
			result += (b[i] & 0xff) << (count - 1 - i) * 8;
		}
		
		return result;
	}
	
	public int readUnsignedByte() throws IOException {
		return readUnsigned(1);
	}
	
	public int readUnsignedShort() throws IOException {
		return readUnsigned(2);
	}
	
	public int readInt() throws IOException {
		return readUnsigned(4);
	}

	// A length-prefixed byte string interpreted as a non-negative integer.
	public BigInteger readMpint() throws IOException {
		byte[] buf = readString();
		// Signum 1 treats the bytes as unsigned, so a single 0x80 byte gives 128, not -128. An
		// empty string gives zero.
		return new BigInteger(1, buf);
	}
	
	public DHPublicKey readDHPublicKey() throws IOException {
		BigInteger y = readMpint();
		
		try {
			return new DefaultOtrCrypto().toDhPublicKey(y);
		} catch (Exception e) {
			throw new IOException();
		}
	}

	public byte[] readCookie() throws IOException {
		return readBytes(8);
	}
	
	public byte[] readHash() throws IOException {
		return readBytes(20);
	}
	
	public byte[] readString() throws IOException {
		// A length of 2^31 or more reads as negative here, and readBytes rejects it with
		// IOException.
		int len = readUnsigned(4);
		return readBytes(len);
	}
	
	// Reads exactly len bytes, growing the buffer only as data arrives.
	private byte[] readBytes(int len) throws IOException {
		if (len < 0) {
			throw new IOException();
		}
		// Capping the buffer at 8192 stops a large declared length from being allocated all at
		// once. For example, len 20000 is filled in reads of at most 8192 bytes, each of which may
		// return fewer.
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0) {
			int n = read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}
	
	public byte[] readShortString() throws IOException{
		int len = readUnsigned(2);
		return readBytes(len);
	}
	
	public PublicKey readDSAPublicKey() throws IOException {
		// A leading type of 0 marks DSA, as writeDSAPublicKey writes it. Any other type is
		// refused.
		if (readUnsignedShort() != 0) {
			throw new UnsupportedOperationException();
		}

		BigInteger p = readMpint();
		BigInteger q = readMpint();
		BigInteger g = readMpint();
		BigInteger y = readMpint();
		DSAPublicKeySpec dsaPubKeySpec = new DSAPublicKeySpec(y, p, q, g);
		
		KeyFactory keyFactory;
		try {
			keyFactory = KeyFactory.getInstance("DSA");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException();
		}
		try {
			return keyFactory.generatePublic(dsaPubKeySpec);
		} catch (InvalidKeySpecException e) {
			throw new IOException();
		}
	}
	
	public SignedKeyId readSignedKey() throws IOException {
		PublicKey pubKey = readDSAPublicKey();
		int keyIdNum = readInt();
		byte[] signature = readSignature(pubKey);
		
		return new SignedKeyId(pubKey, keyIdNum, signature);
	}

	public byte[] readSignature(PublicKey pubKey) throws IOException {		
		if (!pubKey.getAlgorithm().equals("DSA")) {
			throw new UnsupportedOperationException();
		}
		
		DSAPublicKey dsaPubKey = (DSAPublicKey) pubKey;
		// No length prefix is read here. The size is taken from the key read just before: a
		// 160-bit q gives 160/4 = 40 bytes.
		return readBytes(dsaPubKey.getParams().getQ().bitLength() / 4);
	}
}
