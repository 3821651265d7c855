/*
 * Decodes a Base64 NTLM message into a multi-line text report. decode turns the string into bytes,
 * reads the signature and the message type, then, for type 1, 2 or 3, reads the flags word and the
 * security buffers at fixed offsets for that type. Every multi-byte field is read by reversing its
 * bytes with switchBytes and reading them through a big-endian ByteBuffer, which yields the
 * little-endian value. The print helpers append lines to one StringBuffer field that decode resets
 * at the start of each call and returns at the end. Reads past the array end are caught in the
 * getters and show up as 0, null or "-/-" in the report.
 */
package de.dravilix.net.ntlm.analyzer;

import de.dravilix.base64.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class NTLMMessageDecoder {

	/**
	 * Single-bit masks, from bit 0 upward, that printFlags tests in the same order, so the report
	 * lists set flags from the lowest bit to the highest.
	 */
	private static int    NTLMSSP_NEGOTIATE_UNICODE                = 0x00000001;
	private static int    NTLMSSP_NEGOTIATE_OEM                    = 0x00000002;
	private static int    NTLMSSP_REQUEST_TARGET                   = 0x00000004;
	private static int    NTLMSSP_UNUSED_R9                        = 0x00000008;
	private static int    NTLMSSP_NEGOTIATE_SIGN                   = 0x00000010;
	private static int    NTLMSSP_NEGOTIATE_SEAL                   = 0x00000020;
	private static int    NTLMSSP_NEGOTIATE_DATAGRAM               = 0x00000040;
	private static int    NTLMSSP_NEGOTIATE_LM_KEY                 = 0x00000080;
	private static int    NTLMSSP_UNUSED_R8                        = 0x00000100;
	private static int    NTLMSSP_NEGOTIATE_NTLM                   = 0x00000200;
	private static int    NTLMSSP_NEGOTIATE_NT_ONLY                = 0x00000400;
	private static int    NTLMSSP_NEGOTIATE_ANONYMOUS              = 0x00000800;
	private static int    NTLMSSP_NEGOTIATE_OEM_DOMAIN_SUPPLIED    = 0x00001000;
	private static int    NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED = 0x00002000;
	private static int    NTLMSSP_UNUSED_R6                        = 0x00004000;
	private static int    NTLMSSP_NEGOTIATE_ALWAYS_SIGN            = 0x00008000;
	private static int    NTLMSSP_TARGET_TYPE_DOMAIN               = 0x00010000;
	private static int    NTLMSSP_TARGET_TYPE_SERVER               = 0x00020000;
	private static int    NTLMSSP_TARGET_TYPE_SHARE                = 0x00040000;
	private static int    NTLMSSP_NEGOTIATE_NTLM2                  = 0x00080000;
	private static int    NTLMSSP_NEGOTIATE_IDENTIFY               = 0x00100000;
	private static int    NTLMSSP_UNUSED_R5                        = 0x00200000;
	private static int    NTLMSSP_REQUEST_NON_NT_SESSION_KEY       = 0x00400000;
	private static int    NTLMSSP_NEGOTIATE_TARGET_INFO            = 0x00800000;
	private static int    NTLMSSP_UNUSED_R4                        = 0x01000000;
	private static int    NTLMSSP_NEGOTIATE_VERSION                = 0x02000000;
	private static int    NTLMSSP_UNUSED_R3                        = 0x04000000;
	private static int    NTLMSSP_UNUSED_R2                        = 0x08000000;
	private static int    NTLMSSP_UNUSED_R1                        = 0x10000000;
	private static int    NTLMSSP_NEGOTIATE_128                    = 0x20000000;
	private static int    NTLMSSP_NEGOTIATE_KEY_EXCH               = 0x40000000;
	private static int    NTLMSSP_NEGOTIATE_56                     = 0x80000000;

	/**
	 * Java charset name used for OEM-encoded strings; getEncoding falls back to it whenever the
	 * Unicode flag is clear.
	 */
	private static String OEM                                      = "Cp850";
	/**
	 * Java's "UTF-16" decoder reads big-endian when there is no byte order mark, which is why
	 * getUnicode swaps each byte pair before decoding.
	 */
	private static String UNICODE                                  = "UTF-16";

	/**
	 * Report being built; it is shared across calls, so each decode call replaces it and one
	 * instance serves one decode at a time.
	 */
	private StringBuffer  decodedMessage;

	public String decode(String aBase64EncodedMessage) throws IOException {

		// Get the NTLM Message
		byte[] bytes = Base64.decode(aBase64EncodedMessage);

		// Must be reset before the first print, because print only inserts a newline when the
		// buffer is not empty.
		this.decodedMessage = new StringBuffer();

		// "Header" message
		this.print(aBase64EncodedMessage);
		// With the Base64 text already in the buffer, print() appends just a newline, leaving a
		// blank line under the header.
		this.print();

		// Signature
		String signature = getSignature(bytes);
		this.print("Signature         : " + signature);

		// Type
		int messageType = getType(bytes);
		// Stays 0 in the default branch, where no flags are read.
		int flags = 0;

		this.print("Message type      : " + messageType);

		// Read the message regarding the message type
		switch (messageType) {

		// Negotiate message: flags at byte 12 and domain and workstation buffers at 16 and 24,
		// always read as OEM text since no encoding has been negotiated yet.
		case 1:
			flags = this.getFlags(bytes, 12);
			this.printFlags(flags);
			this.printSecurityBuffer(bytes, 16, "Supplied Domain", OEM);
			this.printSecurityBuffer(bytes, 24, "Supplied Workstation", OEM);
			break;

		// Challenge message: flags at byte 20 decide the encoding of the target name at 12; the
		// target information buffer descriptor sits at 40.
		case 2:
			flags = getFlags(bytes, 20);
			this.printFlags(flags);
			this.printSecurityBuffer(bytes, 12, "Target Name", this.getEncoding(flags));
			this.printTargetInformationSecurityBuffer(bytes, 40, this.getEncoding(flags));
			// challenge (8 bytes starting at byte 24th byte)
			this.printChallenge(bytes, 24);
			break;

		// Authenticate message: flags at byte 60 choose the text encoding of the four name and key
		// buffers, while the LM and NTLM responses at 12 and 20 are printed as hex.
		case 3:
			flags = getFlags(bytes, 60);
			this.printFlags(flags);
			// domain
			this.printSecurityBuffer(bytes, 28, "Domain Name", this.getEncoding(flags));
			// user name
			this.printSecurityBuffer(bytes, 36, "User Name", this.getEncoding(flags));
			// hostname
			this.printSecurityBuffer(bytes, 44, "Workstation Name", this.getEncoding(flags));
			// session
			this.printSecurityBuffer(bytes, 52, "Session Key", this.getEncoding(flags));
			// LM Response Security Buffer
			this.printResponseSecurityBuffer(bytes, 12, "LM Response       : ");
			// NTLM Response Security Buffer
			this.printResponseSecurityBuffer(bytes, 20, "NTLM Response     : ");
			break;

		// Reached for any other value, including input shorter than 12 bytes: getInteger then
		// returns 0, so the type is 0.
		default:
			this.print("Unable to determine message type.");
			// Returns null rather than the partial report, so a caller sees only null for an
			// unknown type.
			return null;
		}

		return this.decodedMessage.toString();
	}

	/**
	 * Picks the charset for text buffers: UTF-16 if the Unicode flag bit is set, otherwise Cp850.
	 */
	private String getEncoding(int aFlags) {
		if (isFlag(aFlags, NTLMSSP_NEGOTIATE_UNICODE)) {
			return UNICODE;
		}
		return OEM;
	}

	private String formatDateAsISO(Date aDate) {
		if (aDate == null) return "null";
		// Formats in the JVM's default time zone, so the printed local time depends on where the
		// report is produced.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
		return formatter.format(aDate);
	}

	/**
	 * Requires every bit of aFlag to be set; with the single-bit masks above this is a plain bit
	 * test, and it also works for the sign bit 0x80000000.
	 */
	private boolean isFlag(int aFlags, int aFlag) {
		if ((aFlags & aFlag) == aFlag) {
			return true;
		}
		return false;
	}

	private String getSignature(byte[] aBytes) {
		try {
			// Reads the first seven bytes as text in the platform default charset.
			return this.getString(aBytes, 0, (short)7);
		} catch (Exception e) {
			return null;
		}
	}

	private int getType(byte[] aBytes) {
		try {
			// The type is the 4-byte little-endian integer at byte 8; getInteger already turns a
			// short array into 0, so the fallback of -1 is not what a short input produces.
			return this.getInteger(aBytes, 8);
		} catch (Exception e) {
			return -1;
		}
	}

	private int getFlags(byte[] aBytes, int anOffset) {
		try {
			return this.getInteger(aBytes, anOffset);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Gets little-endian UTF-16 text: each byte pair is swapped and the result decoded as
	 * big-endian. An odd length writes past the new array on the last pair, and a negative length
	 * fails on allocation; both return null.
	 */
	private String getUnicode(byte[] aBytes, int anOffset, short aLength) throws UnsupportedEncodingException {
		try {
			byte[] bytes = new byte[aLength];

			// For example, the bytes 41 00 become 00 41, which the decoder reads as "A".
			for (int i = 0; i < aLength; i = i + 2) {
				bytes[i + 1] = aBytes[anOffset + i];
				bytes[i] = aBytes[anOffset + i + 1];
			}

			return new String(bytes, UNICODE);

		} catch (Exception e) {
			return null;
		}
	}

	private String getString(byte[] aBytes, int anOffset, short aLength) {
		try {
			// A negative length throws here and an offset past the end throws in the loop; both
			// are caught and yield null, printed as "null".
			byte[] bytes = new byte[aLength];

			for (int i = 0; i < aLength; i++) {
				bytes[i] = aBytes[anOffset + i];
			}

			return new String(bytes);

		} catch (Exception e) {
			return null;
		}
	}

	private String bytesToHex(byte[] aBytes) {
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < aBytes.length; i++) {
			// Adding 0x100 forces three hex digits so that substring(1) keeps a leading zero, e.g.
			// 0x0a becomes "10a" and then "0a".
			hex.append(Integer.toString((aBytes[i] & 0xff) + 0x100, 16).substring(1));
		}
		return hex.toString();
	}

	/**
	 * The Windows value counts 100-ns ticks, so dividing by 10000 gives milliseconds, e.g. 10000
	 * ticks is 1 ms. The two epoch calendars differ only in year and are read in UTC, so that a
	 * change of the default time zone's offset between the two years does not enter the difference.
	 * A short array makes getLong return 0 rather than fail.
	 */
	private Date getDateTime(byte[] aBytes, int anOffset) {
		try {
			// Month index 01 is the same in both calendars, so it cancels out of the difference
			// and only the years matter.
			Calendar winOffset = new GregorianCalendar(1601,01,01);
			Calendar javaOffset = new GregorianCalendar(1970,01,01);
			winOffset.setTimeZone(TimeZone.getTimeZone("UTC"));
			javaOffset.setTimeZone(TimeZone.getTimeZone("UTC"));
			long diffInMilliSecs = javaOffset.getTimeInMillis() - winOffset.getTimeInMillis();

			long windowsTime = getLong(aBytes, anOffset);
			long javaTime = (windowsTime / 10000);
			// Windows milliseconds counted from 1601 minus the gap between the epochs gives
			// milliseconds since 1970, which Date expects.
			javaTime = javaTime - diffInMilliSecs;
			return new Date(javaTime);
			
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Eight-byte little-endian value; returns 0 if the array is too short.
	 */
	private long getLong(byte[] aBytes, int anOffset) {
		try {
			byte[] bytes = this.switchBytes(aBytes, anOffset, 8);
			return ByteBuffer.wrap(bytes).getLong();

		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Four-byte little-endian value, used for the message type, flags and buffer offsets; returns
	 * 0 if the array is too short.
	 */
	private int getInteger(byte[] aBytes, int anOffset) {
		try {
			byte[] bytes = this.switchBytes(aBytes, anOffset, 4);
			return ByteBuffer.wrap(bytes).getInt();

		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The result is signed, so a length above 32767 comes back negative. isInBounds rejects that,
	 * and the target information loop stops on it.
	 */
	private short getShort(byte[] aBytes, int anOffset) {
		try {
			byte[] bytes = this.switchBytes(aBytes, anOffset, 2);
			return ByteBuffer.wrap(bytes).getShort();

		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Copies aLength bytes starting at anOffset in reverse order, e.g. 01 00 00 00 becomes 00 00
	 * 00 01, which a big-endian read gives as 1. An out-of-range offset throws, and the callers
	 * catch it.
	 */
	private byte[] switchBytes(byte[] aBytes, int anOffset, int aLength) {
		byte[] bytes = new byte[aLength];

		for (int i = 0; i < aLength; i++) {
			bytes[i] = aBytes[anOffset + (aLength - i) - 1];
		}

		return bytes;
	}
	
	private void print() {
		print(null);
	}

	/**
	 * Starts a new line before each entry except the first, so the report has no trailing newline;
	 * a null text adds only the line break.
	 */
	private void print(String aText) {
		if (this.decodedMessage.length() != 0) {
			this.decodedMessage.append("\n");
		}
		if (aText != null) {
			this.decodedMessage.append(aText);
		}
	}

	/**
	 * Adds one "NTLM Flag" line for each set bit and nothing for clear bits, so a flags value of 0
	 * adds no lines.
	 */
	private void printFlags(int aFlags) {
		if (this.isFlag(aFlags, NTLMSSP_NEGOTIATE_UNICODE)) {
			this.printFlag("Negotiate Unicode");
		}
		if (this.isFlag(aFlags, NTLMSSP_NEGOTIATE_OEM)) {
			this.printFlag("Negotiate OEM");
		}
		if (this.isFlag(aFlags, NTLMSSP_REQUEST_TARGET)) {
			this.printFlag("Request Target");
		}
		if (this.isFlag(aFlags, NTLMSSP_UNUSED_R9)) {
			this.printFlag("Unused r9");
		}
		if (this.isFlag(aFlags, NTLMSSP_NEGOTIATE_SIGN)) {
			this.printFlag("Negotiate Sign");
		}
		if (this.isFlag(aFlags, NTLMSSP_NEGOTIATE_SEAL)) {
			this.printFlag("Negotiate Seal");
		}
		if (this.isFlag(aFlags, NTLMSSP_NEGOTIATE_DATAGRAM)) {
			this.printFlag("Negotiate Datagram");
		}
		if (this.isFlag(aFlags, NTLMSSP_NEGOTIATE_LM_KEY)) {
			this.printFlag("Negotiate LAN Manager Key");
		}
		if (this.isFlag(aFlags, NTLMSSP_UNUSED_R8)) {
			this.printFlag("Unused r8");
		}
		if (this.isFlag(aFlags, NTLMSSP_NEGOTIATE_NTLM)) {
			this.printFlag("Negotiate NTLM");
		}
		if (this.isFlag(aFlags, NTLMSSP_NEGOTIATE_NT_ONLY)) {
			this.printFlag("Negotiate NT Only");
		}
		if (this.isFlag(aFlags, NTLMSSP_NEGOTIATE_ANONYMOUS)) {
			this.printFlag("Negotiate anonymous");
		}
		if (this.isFlag(aFlags, NTLMSSP_NEGOTIATE_OEM_DOMAIN_SUPPLIED)) {
			this.printFlag("Negotiate OEM Domain Name Supplied");
		}
		if (this.isFlag(aFlags, NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED)) {
			this.printFlag("Negotiate OEM Workstation Name Supplied");
		}
		if (this.isFlag(aFlags, NTLMSSP_UNUSED_R6)) {
			this.printFlag("Unused r6");
		}
		if (this.isFlag(aFlags, NTLMSSP_NEGOTIATE_ALWAYS_SIGN)) {
			this.printFlag("Negotiate Always Sign");
		}
		if (this.isFlag(aFlags, NTLMSSP_TARGET_TYPE_DOMAIN)) {
			this.printFlag("Target Type Domain");
		}
		if (this.isFlag(aFlags, NTLMSSP_TARGET_TYPE_SERVER)) {
			this.printFlag("Target Type Server");
		}
		if (this.isFlag(aFlags, NTLMSSP_TARGET_TYPE_SHARE)) {
			this.printFlag("Target Type Share");
		}
		if (this.isFlag(aFlags, NTLMSSP_NEGOTIATE_NTLM2)) {
			this.printFlag("Negotiate NTLM2 Key");
		}
		if (this.isFlag(aFlags, NTLMSSP_NEGOTIATE_IDENTIFY)) {
			this.printFlag("Negotiate Identify");
		}
		if (this.isFlag(aFlags, NTLMSSP_UNUSED_R5)) {
			this.printFlag("Unused r5");
		}
		if (this.isFlag(aFlags, NTLMSSP_REQUEST_NON_NT_SESSION_KEY)) {
			this.printFlag("Request Non NT Session Key");
		}
		if (this.isFlag(aFlags, NTLMSSP_NEGOTIATE_TARGET_INFO)) {
			this.printFlag("Negotiate Target Info");
		}
		if (this.isFlag(aFlags, NTLMSSP_UNUSED_R4)) {
			this.printFlag("Unused r4");
		}
		if (this.isFlag(aFlags, NTLMSSP_NEGOTIATE_VERSION)) {
			this.printFlag("Negotiate Version");
		}
		if (this.isFlag(aFlags, NTLMSSP_UNUSED_R3)) {
			this.printFlag("Unused r3");
		}
		if (this.isFlag(aFlags, NTLMSSP_UNUSED_R2)) {
			this.printFlag("Unused r2");
		}
		if (this.isFlag(aFlags, NTLMSSP_UNUSED_R1)) {
			this.printFlag("Unused r1");
		}
		if (this.isFlag(aFlags, NTLMSSP_NEGOTIATE_128)) {
			this.printFlag("Negotiate 128");
		}
		if (this.isFlag(aFlags, NTLMSSP_NEGOTIATE_KEY_EXCH)) {
			this.printFlag("Negotiate Key Exchange");
		}
		if (this.isFlag(aFlags, NTLMSSP_NEGOTIATE_56)) {
			this.printFlag("Negotiate 56");
		}
	}

	private void printFlag(String aFlag) {
		if (aFlag != null) print("NTLM Flag         : " + aFlag);
	}

	/**
	 * Copies the target information block after a bounds check, then walks its entries, each a
	 * 2-byte type, a 2-byte length and that many value bytes.
	 */
	private void printTargetInformationSecurityBuffer(byte[] aBytes, int anOffset, String aCharSet) throws UnsupportedEncodingException {

		// Read length, maxLength and offset value
		short length    = this.getShort(aBytes, anOffset);
		short maxLength = this.getShort(aBytes, anOffset + 2);
		int   offset    = this.getInteger(aBytes, anOffset + 4);
		
		// A length above 32767 reads as negative and fails this check, as does an offset beyond
		// the message.
		if (!this.isInBounds(aBytes, offset, length)) {
			print("Target Information: -/- (invalid security buffer)");
			return;
		}

		// Get the data
		byte[] targetInfo = new byte[length];
		System.arraycopy(aBytes, offset, targetInfo, 0, length);

		// Parse the data
		short len;
		// Advances past the 4-byte entry header plus the value, e.g. an entry of length 12 moves
		// the offset by 16. A zero length still moves it by 4, so the loop ends.
		for (offset = 0; offset < length; offset = offset + 2 + 2 + len) {
			
			short type = this.getShort(targetInfo, offset);
			len        = this.getShort(targetInfo, offset + 2);

			// Stops before a negative length could move the offset backwards and repeat entries.
			if (len < 0) {
				break;
			}

			String typeDescription = null;
			String value = null;
			
			switch(type) {
			// Type 0 sets no description, so nothing is printed for it, but the loop still
			// continues with any bytes after it.
			case 0:
				typeDescription = null;
				value = null;
				break;
			case 1:
				typeDescription = "Server Name";
				// Text entries are decoded with getUnicode whatever charset is passed in; a value
				// running past the block gives null.
				value = this.getUnicode(targetInfo, offset+4, len);
				break;
			case 2:
				typeDescription = "Domain Name";
				value = this.getUnicode(targetInfo, offset+4, len);
				break;
			case 3:
				typeDescription = "DNS Server Name";
				value = this.getUnicode(targetInfo, offset+4, len);
				break;
			case 4:
				typeDescription = "DNS Domain Name";
				value = this.getUnicode(targetInfo, offset+4, len);
				break;
			case 5:
				typeDescription = "DNS Tree Name";
				value = this.getUnicode(targetInfo, offset+4, len);
				break;
			case 6:
				typeDescription = "Server configuration";
				// Reads only the first four value bytes as a little-endian integer, whatever the
				// entry length.
				value = "" + this.getInteger(targetInfo, offset+4);
				break;
			case 7:
				// The value is read as an 8-byte Windows time; if it runs past the block, getLong
				// gives 0 and the date falls at the Windows epoch.
				Date serverLocalTime = this.getDateTime(targetInfo, offset+4);
				typeDescription = "Server Local Time";
				value = this.formatDateAsISO(serverLocalTime);
				break;
			case 8:
				typeDescription = "Server Restrictions";
				value = "*** under construction ***";
				break;
			default:
				typeDescription = "Unknown Target Information Type";
				value = "";
			}

			// Only type 0 leaves the description null, so every other entry, known or unknown,
			// prints a line.
			if (typeDescription != null) {
				print("Target Information: " + value + " (" + typeDescription + ")");
			}
		}
	}

	/**
	 * Prints one text buffer from its 8-byte descriptor: length, maximum length, then a 4-byte
	 * offset into the message.
	 */
	private void printSecurityBuffer(byte[] aBytes, int anOffset, String aName, String aCharSet) throws UnsupportedEncodingException {

		// Read length, maxLength and offset value
		short length    = this.getShort(aBytes, anOffset);
		short maxLength = this.getShort(aBytes, anOffset + 2);
		int   offset    = this.getInteger(aBytes, anOffset + 4);

		// Get value
		String value;

		// An empty buffer prints "-/-" without touching its offset, which may then be anything.
		if (length == 0) {
			value = "-/-";
		} else if (aCharSet.equals(UNICODE)) {
			// No bounds check is made here; an offset or length outside the message makes the
			// helper return null, printed as "null".
			value = this.getUnicode(aBytes, offset, length);
		} else {
			value = this.getString(aBytes, offset, length);
		}

		this.print("Security Buffer   : " + value + " (" + aName +")");
	}


	/**
	 * Prints the 8 bytes at anOffset as 16 hex digits, or "-/-" when the message is too short to
	 * hold them.
	 */
	private void printChallenge(byte[] aBytes, int anOffset) {

		if (!this.isInBounds(aBytes, anOffset, 8)) {
			this.print("Challenge         : -/-");
			return;
		}

		// Get the challenge
		byte[] challengeBytes = new byte[8];
		System.arraycopy(aBytes, anOffset, challengeBytes, 0, 8);
		
		String challenge = this.bytesToHex(challengeBytes);

		this.print("Challenge         : " + challenge);
	}
	

	/**
	 * Prints a response buffer as hex; unlike printSecurityBuffer it checks bounds first, since
	 * arraycopy would otherwise throw.
	 */
	private void printResponseSecurityBuffer(byte[] aBytes, int anOffset, String aName) {

		// Read length, maxLength and offset value
		short length    = this.getShort(aBytes, anOffset);
		short maxLength = this.getShort(aBytes, anOffset + 2);
		int   offset    = this.getInteger(aBytes, anOffset + 4);

		// A zero-length buffer passes the check and prints the name with an empty hex string.
		if (!this.isInBounds(aBytes, offset, length)) {
			this.print(aName + "-/-");
			return;
		}

		// Get the response
		byte[] responseBytes = new byte[length];
		System.arraycopy(aBytes, offset, responseBytes, 0, length);
		
		String response = this.bytesToHex(responseBytes);

		this.print(aName + response);
	}

	/**
	 * The long sum keeps a large offset from wrapping: in int arithmetic 0x7FFFFFFF plus 10 would
	 * go negative and pass the comparison.
	 */
	private boolean isInBounds(byte[] aBytes, int anOffset, int aLength) {
		return aBytes != null && anOffset >= 0 && aLength >= 0
				&& (long) anOffset + aLength <= aBytes.length;
	}
}
