/*
 * Wraps raw streams to write and read the encrypted document format. encryptStream writes a fresh
 * random IV before any ciphertext and returns a cipher stream over the same stream. decryptStream
 * consumes exactly those IV bytes first and then decrypts the rest. Both build their cipher
 * through cipher(), which derives the same key on every call, so a file written by one instance
 * can be read by any other.
 */
package com.calbetra.crypto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encrypted document file format: a random 16 byte initialisation vector followed by the
 * content, AES/CBC/PKCS5Padding encrypted with the product's document key. The encrypted output
 * is completed when the returned stream is closed.
 */
public class StreamEncryption {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String KEY_SEED = "com.calbetra.document";
	private static final int IV_LENGTH = 16;

	public OutputStream encryptStream(OutputStream stream) throws GeneralSecurityException, IOException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		// The IV goes out unencrypted ahead of the ciphertext, and decryptStream expects it in the
		// first 16 bytes.
		stream.write(iv);
		return new CipherOutputStream(stream, cipher(Cipher.ENCRYPT_MODE, iv));
	}

	public InputStream decryptStream(InputStream stream) throws GeneralSecurityException, IOException {
		byte[] iv = new byte[IV_LENGTH];
		// readFully throws EOFException when fewer than 16 bytes are present, so a truncated file
		// fails here and not inside the cipher.
		new DataInputStream(stream).readFully(iv);
		return new CipherInputStream(stream, cipher(Cipher.DECRYPT_MODE, iv));
	}

	private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		// The AES key is the first 16 bytes of the SHA-256 digest of the seed's UTF-8 bytes, which
		// gives a 128-bit key that is identical on every call.
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8)), 16);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
