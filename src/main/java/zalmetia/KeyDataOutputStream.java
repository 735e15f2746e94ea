/*
 * Encodes key-exchange data in the layout that KeyDataInputStream parses: big-endian fixed-width
 * integers, byte strings with 4- or 2-byte length prefixes, unsigned multi-precision integers, and
 * DSA public keys with a type marker. Composite writers, such as the signed-key and DH-group
 * writers, call these building blocks in a fixed field order.
 */
package zalmetia;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

import javax.crypto.interfaces.DHPublicKey;

import otr.message.KeyBundle;
import otr.message.RevealSignatureData;
import otr.message.SignedKeyId;
import org.bouncycastle.util.BigIntegers;

public class KeyDataOutputStream extends FilterOutputStream {
	
	public KeyDataOutputStream(OutputStream out) {
		super(out);
	}

	// Writes the value big-endian in the given number of bytes.
	private void writeUnsigned(int value, int count) throws IOException {
		byte[] b = new byte[count];
		for (int i = 0; i < count; i++) {
			// The unsigned shift and the mask keep only the low count bytes, so
			// writeUnsignedShort(0x12345) writes 0x23 0x45.
			b[i] = (byte) (value >>> ((count - 1 - i) * 8) & 0xff);
		}
		write(b);
	}
	
	 public void writeUnsignedByte(int value) throws IOException {
		writeUnsigned(value, 1);
	}

	public void writeUnsignedShort(int value) throws IOException {
		writeUnsigned(value, 2);
	}
	
	public void writeUnsignedInt(int value) throws IOException {
		writeUnsigned(value, 4);
	}
	
	public void writeMpint(BigInteger bigInt) throws IOException {
		// The unsigned byte form drops any sign byte, so readMpint's signum-1 conversion reads
		// back the same value.
		writeString(BigIntegers.asUnsignedByteArray(bigInt));
	}

	// Writes at most the first 8 bytes.
	public void writeCookie(byte[] cookie) throws IOException {
		// Null or empty input writes nothing. Otherwise min(8, length) bytes are written, with no
		// length prefix.
		if (cookie == null || cookie.length < 1)
			return;
		
		for (int i = 0; i < 8 && i < cookie.length; i++) {
			write(cookie[i]);
		}
	}
	
	public void writeDHPublicKey(DHPublicKey dhPublicKey) throws IOException {
		writeString(BigIntegers.asUnsignedByteArray(dhPublicKey.getY()));
	}
	
	public void writeHash(byte[] hash) throws IOException {
		// Exactly 20 bytes are required, the fixed size that readHash reads.
		if (hash == null || hash.length != 20)
			throw new IllegalArgumentException();

		write(hash);
	}
		
	public void writeString(byte[] data) throws IOException {
		int len = 0;
		// Null data is written as a zero length with no body.
		if (data != null && data.length >= 0)
			len = data.length;
		
		writeUnsigned(len, 4);
		
		if (len > 0)
			write(data);
	}
	
	public void writeShortString(byte[] data) throws IOException {
		int len = 0;
		if (data != null && data.length >= 0)
			len = data.length;
		writeUnsigned(len, 2);
		
		if (len > 0)
			write(data);
	}
	
	public void writeKeyExchange(KeyBundle keyBundle) throws IOException {
		// Both DH keys go out as mpints, the same bytes that writeDHPublicKey would produce.
		writeMpint(keyBundle.ourDhKey.getY());
		writeMpint(keyBundle.theirDhKey.getY());
		writeDSAPublicKey(keyBundle.publicKey);
		writeUnsignedInt(keyBundle.keyId);		
	}

	public void writeSignedKey(SignedKeyId keyId) throws IOException {
		writeDSAPublicKey(keyId.publicKey);
		writeUnsignedInt(keyId.keyIdNum);
		writeSignature(keyId.signature, keyId.publicKey);
	}

	public void writeDSAPublicKey(PublicKey pubKey) throws IOException {
		if (!(pubKey instanceof DSAPublicKey)) {
			throw new UnsupportedOperationException("Key types other than DSA are not supported at the moment.");
		}
		DSAPublicKey dsaPublicKey = (DSAPublicKey) pubKey;
		
		//write algorithm 0: DSA
		writeUnsignedShort(0);

		DSAParams params = dsaPublicKey.getParams();
		writeMpint(params.getP());
		writeMpint(params.getQ());
		writeMpint(params.getG());
		writeMpint(dsaPublicKey.getY());
	}

	public void writeSignature(byte[] signature, PublicKey pubKey) throws IOException {
		if (!pubKey.getAlgorithm().equals("DSA")) {
			throw new UnsupportedOperationException();
		}
		
		// No length prefix is written, because the reader works out the signature size from the
		// key's q.
		out.write(signature);
	}
	
	public void writeDhGroup(RevealSignatureData rsd) throws IOException {
		writeUnsignedShort(rsd.protocolVersion);
		writeUnsignedByte(rsd.messageType);
		// Only version 3 carries the two instance fields, which add 8 bytes after the message
		// type.
		if (rsd.protocolVersion == 3) {
			writeUnsignedInt(rsd.senderInstance);
			writeUnsignedInt(rsd.receiverInstance);
		}
		writeUnsignedByte(rsd.keyId1);
		writeUnsignedInt(rsd.keyId2);
		writeUnsignedInt(rsd.ourKeyIdNum);
		writeDHPublicKey(rsd.dhKey);
		writeString(rsd.encryptedSig);
		writeString(rsd.macSig);
	}
}
