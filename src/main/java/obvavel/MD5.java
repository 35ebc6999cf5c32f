package obvavel;

import java.security.MessageDigest;

/**
 * MD5 through java.security.MessageDigest (JSR 177 on the phone).
 */
public class MD5 {

	/**
	 * The 32-character lower-case hex MD5 of the string's bytes.
	 */
	public static String getHashString(String sText) {
		try {
			// GsmProxy.md5 hashes the same ISO-8859-1 bytes, so both sides give one hash only
			// while the charsets match.
			byte[] bytes = sText.getBytes("ISO-8859-1");
			byte[] digest = new byte[16];
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(bytes, 0, bytes.length);
			md.digest(digest, 0, digest.length);
			StringBuffer sHex = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// High nibble first, masked after the shift so the sign bits of a negative byte
				// drop out.
				sHex.append("0123456789abcdef".charAt((digest[i] >> 4) & 0x0F));
				sHex.append("0123456789abcdef".charAt(digest[i] & 0x0F));
			}
			return sHex.toString();
		}
		catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}
}
