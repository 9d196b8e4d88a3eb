import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The sync protocol's cipher, loaded by name through com.fennenex.lib.sync.ReflectiveCipher and
 * used by the app and by the sync server stand-in alike: AES-128/CBC/PKCS5 from the JDK, a random
 * 16-byte IV in front of the encrypted bytes, and the key taken from the SHA-256 hash of KEY_TEXT.
 */
public class xy {
	private static final String KEY_TEXT = "FenneNex sync protocol 1.0.47";
	private static final SecureRandom random = new SecureRandom();
	private final SecretKeySpec key;

	public xy() throws GeneralSecurityException {
		byte[] keyText = KEY_TEXT.getBytes();
		byte[] hash = new byte[32];
		yy(keyText, keyText.length, hash);
		// AES-128 takes the first 16 of the 32 hash bytes.
		key = new SecretKeySpec(hash, 0, 16, "AES");
	}

	/**
	 * Size of the result buffer that xx needs for count bytes: IV plus padded blocks.
	 */
	public int zz(int count) {
		// PKCS5 always adds 1 to 16 bytes, so a full block gains a block. count 20 gives
		// 16+2*16=48; count 32 gives 16+3*16=64.
		return 16 + (count / 16 + 1) * 16;
	}

	/**
	 * Encrypts block[0..length) into result (at least zz(length) bytes); returns the bytes written.
	 */
	public int xx(byte[] block, int length, byte[] result) throws GeneralSecurityException {
		byte[] iv = new byte[16];
		// A fresh IV per call makes equal inputs encrypt differently. The IV travels unencrypted
		// in result[0..16).
		random.nextBytes(iv);
		System.arraycopy(iv, 0, result, 0, 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		// doFinal counts only what it wrote after the IV.
		return 16 + cipher.doFinal(block, 0, length, result, 16);
	}

	/**
	 * Decrypts what xx wrote (block[0..length)) into result (at least length bytes); returns the
	 * plain length.
	 */
	public int yx(byte[] block, int length, byte[] result) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(block, 0, 16));
		// length must be at least 32. Wrong padding throws a GeneralSecurityException.
		return cipher.doFinal(block, 16, length - 16, result, 0);
	}

	/**
	 * SHA-256 of password[0..length) into result (32 bytes); returns 32.
	 */
	public int yy(byte[] password, int length, byte[] result) throws GeneralSecurityException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(password, 0, length);
		byte[] hash = digest.digest();
		System.arraycopy(hash, 0, result, 0, hash.length);
		return hash.length;
	}
}
