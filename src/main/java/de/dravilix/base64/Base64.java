package de.dravilix.base64;

/**
 * Base64 decoding for the NTLM message decoder; the work is done by the JDK's decoder.
 */
public class Base64 {

	/**
	 * Malformed input throws an IllegalArgumentException whose message names the fault.
	 */
	public static byte[] decode(String aBase64EncodedString) {
		return java.util.Base64.getDecoder().decode(aBase64EncodedString);
	}
}
