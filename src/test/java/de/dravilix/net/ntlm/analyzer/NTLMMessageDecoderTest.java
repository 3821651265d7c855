/*
 * Checks NTLMMessageDecoder against NTLM messages built byte by byte in little-endian buffers.
 * message() writes the signature and type, and securityBuffer() writes each length, length and
 * offset triple along with its data. decode() Base64-encodes the whole buffer, runs the decoder,
 * checks the echoed Base64 line and the blank line, and returns the remaining report lines.
 */
package de.dravilix.net.ntlm.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class NTLMMessageDecoderTest {

	/** Starts a message of aSize bytes with the signature and the type, little-endian. */
	private static ByteBuffer message(int aType, int aSize) {
		// The buffer starts zero-filled, so any field a test leaves unwritten reads as zero, such
		// as an empty security buffer or the zero entry that ends the target information.
		ByteBuffer message = ByteBuffer.allocate(aSize).order(ByteOrder.LITTLE_ENDIAN);
		message.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(aType);
		return message;
	}

	/** Writes the 8-byte security buffer at aField and its data at anOffset. */
	private static void securityBuffer(ByteBuffer aMessage, int aField, int anOffset, byte[] aData) {
		// These are absolute puts and leave the position alone; the data length goes into both the
		// length and the allocated-length shorts.
		aMessage.putShort(aField, (short) aData.length).putShort(aField + 2, (short) aData.length).putInt(aField + 4, anOffset);
		aMessage.put(anOffset, aData);
	}

	private static byte[] oem(String aText) {
		return aText.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] unicode(String aText) {
		return aText.getBytes(StandardCharsets.UTF_16LE);
	}

	/** The report's lines after the Base64 line and the empty line that follows it. */
	private static List<String> decode(ByteBuffer aMessage) throws Exception {
		// array() is the whole backing array, so all aSize bytes are encoded whatever the
		// position.
		String base64 = Base64.getEncoder().encodeToString(aMessage.array());
		String report = new NTLMMessageDecoder().decode(base64);
		// The limit -1 keeps trailing empty strings, so a report ending in a newline would add an
		// empty last line that the expected lists do not hold.
		List<String> lines = Arrays.asList(report.split("\n", -1));
		assertEquals(Arrays.asList(base64, ""), lines.subList(0, 2));
		return lines.subList(2, lines.size());
	}

	@Test
	public void reportsTheFieldsOfEachMessageType() throws Exception {
		// Type 1: the supplied names are always OEM.
		ByteBuffer type1 = message(1, 37);
		// 0x00003002 is 0x2 (OEM), 0x1000 (domain supplied) and 0x2000 (workstation supplied);
		// "DOM" fills bytes 32 to 35 and "WS" fills 35 to 37, the message size.
		type1.putInt(12, 0x00003002);
		securityBuffer(type1, 16, 32, oem("DOM"));
		securityBuffer(type1, 24, 35, oem("WS"));
		assertEquals(Arrays.asList("Signature         : NTLMSSP", "Message type      : 1",
				"NTLM Flag         : Negotiate OEM",
				"NTLM Flag         : Negotiate OEM Domain Name Supplied",
				"NTLM Flag         : Negotiate OEM Workstation Name Supplied",
				"Security Buffer   : DOM (Supplied Domain)",
				"Security Buffer   : WS (Supplied Workstation)"), decode(type1));

		// Type 2 with the Unicode flag: target name, target information and the challenge.
		byte[] server = unicode("SRV");
		byte[] dnsDomain = unicode("dom.local");
		// Each entry has a 2-byte id, a 2-byte length and the value: 4 + 6 for the server, 4 + 18
		// for the domain, 12 for the time entry and 4 zero bytes to end the list, 48 in all.
		ByteBuffer targetInfo = ByteBuffer.allocate(4 + server.length + 4 + dnsDomain.length + 12 + 4).order(ByteOrder.LITTLE_ENDIAN);
		targetInfo.putShort((short) 1).putShort((short) server.length).put(server);
		targetInfo.putShort((short) 4).putShort((short) dnsDomain.length).put(dnsDomain);
		// 2023-11-14 22:13:20 UTC in 100 ns ticks since 1601
		targetInfo.putShort((short) 7).putShort((short) 8).putLong((11644473600L + 1700000000L) * 10000000L);
		// The 6-byte target name sits at 48 and the target information at 54, so the message is 54
		// + 48 = 102 bytes.
		ByteBuffer type2 = message(2, 54 + targetInfo.capacity());
		// 0x80800205 sets 0x1 Unicode, 0x4 Request Target, 0x200 NTLM, 0x800000 Target Info and
		// 0x80000000 56, in the order of the expected flag lines.
		type2.putInt(20, 0x80800205);
		type2.put(24, new byte[] { 0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef });
		securityBuffer(type2, 12, 48, unicode("DOM"));
		securityBuffer(type2, 40, 54, targetInfo.array());
		// The server time is printed in the default zone, so the test switches to UTC, and the
		// finally block restores the old zone for later tests.
		TimeZone timeZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			assertEquals(Arrays.asList("Signature         : NTLMSSP", "Message type      : 2",
					"NTLM Flag         : Negotiate Unicode", "NTLM Flag         : Request Target",
					"NTLM Flag         : Negotiate NTLM", "NTLM Flag         : Negotiate Target Info",
					"NTLM Flag         : Negotiate 56",
					"Security Buffer   : DOM (Target Name)",
					"Target Information: SRV (Server Name)",
					"Target Information: dom.local (DNS Domain Name)",
					"Target Information: 2023-11-14-22:13:20 (Server Local Time)",
					"Challenge         : 0123456789abcdef"), decode(type2));
		} finally {
			TimeZone.setDefault(timeZone);
		}

		// Type 3 without the Unicode flag: OEM strings, and the responses in hex.
		ByteBuffer type3 = message(3, 78);
		// 0x202 is OEM plus NTLM. The session key buffer at 52 is never written, so its zero
		// length shows as -/-.
		type3.putInt(60, 0x00000202);
		// Data is packed from 64: LM at 64 to 66, NTLM at 66 to 69, domain at 69 to 72, user at 72
		// to 76 and workstation at 76 to 78.
		securityBuffer(type3, 12, 64, new byte[] { (byte) 0xa1, (byte) 0xa2 });
		// The final 0x0b shows that each byte keeps its leading zero in the hex output.
		securityBuffer(type3, 20, 66, new byte[] { (byte) 0xb1, (byte) 0xb2, (byte) 0x0b });
		securityBuffer(type3, 28, 69, oem("DOM"));
		securityBuffer(type3, 36, 72, oem("user"));
		securityBuffer(type3, 44, 76, oem("WS"));
		assertEquals(Arrays.asList("Signature         : NTLMSSP", "Message type      : 3",
				"NTLM Flag         : Negotiate OEM", "NTLM Flag         : Negotiate NTLM",
				"Security Buffer   : DOM (Domain Name)",
				"Security Buffer   : user (User Name)",
				"Security Buffer   : WS (Workstation Name)",
				"Security Buffer   : -/- (Session Key)",
				"LM Response       : a1a2",
				"NTLM Response     : b1b20b"), decode(type3));
	}

	@Test
	public void rejectsWhatItCannotRead() throws Exception {
		// An unknown message type gives null instead of a report.
		String type4 = Base64.getEncoder().encodeToString(message(4, 16).array());
		// The decoder is called directly, since the helper would split a null report.
		assertNull(new NTLMMessageDecoder().decode(type4));

		// Security buffers that point past the end of the message.
		ByteBuffer type2 = message(2, 48);
		// Length 10 at offset 100 lies wholly outside the 48-byte message.
		type2.putShort(40, (short) 10).putInt(44, 100);
		assertTrue(decode(type2).contains("Target Information: -/- (invalid security buffer)"));
		ByteBuffer type3 = message(3, 64);
		// Offset 63 with length 2 ends at 65, one byte past the 64-byte message.
		type3.putShort(12, (short) 2).putInt(16, 63);
		assertTrue(decode(type3).contains("LM Response       : -/-"));

		// Malformed Base64 throws, with a message that names the fault.
		IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> new NTLMMessageDecoder().decode("abc-def"));
		// 2d is the hex code of the hyphen that the JDK decoder rejects.
		assertEquals("Illegal base64 character 2d", error.getMessage());
	}
}
