/*
 * Unit tests, run without the emulator, for the message coding of GsmMessages and GenericCoder,
 * the money formatting of Communicator and the texts of progress states and end causes. Each test
 * builds its input directly and checks exact strings or decoded fields.
 */
package obvavel;

import static org.junit.Assert.*;

import org.junit.Test;

/** The message coding, money and text rules the jobs rest on. */
public class CodecTest {

	/**
	 * Encodes a SessionEnd that carries only the request-details element with the given call id;
	 * the assertion fails the calling test if Encode returns false.
	 */
	private static StringBuffer sessionEnd(long uiCallId) {
		GsmMessages m = new GsmMessages();
		m.iMessageType = GsmMessages.MT_SessionEnd;
		m.Prepare_IE_RequestDetails(uiCallId);
		StringBuffer b = new StringBuffer();
		assertTrue(m.Encode(b));
		return b;
	}

	@Test
	public void decodeChecksMandatoryIesAndSkipsUnknownOnes() {
		StringBuffer b = sessionEnd(42);
		// Changes the type char at index 0 to CallProgress and keeps the body, which the test
		// expects Decode to reject.
		b.setCharAt(0, (char) GsmMessages.MT_CallProgress);
		assertFalse(new GsmMessages().Decode(b, ""));

		// An element of tag 99 with length 3 and body abc, put right after the type char; Decode
		// is expected to skip it and still read call id 42.
		StringBuffer unknown = new StringBuffer();
		GenericCoder.EncodeByte((byte) 99, unknown);
		GenericCoder.EncodeUInt(3, unknown);
		unknown.append("abc");
		b = sessionEnd(42);
		b.insert(1, unknown.toString());
		GsmMessages m = new GsmMessages();
		assertTrue(m.Decode(b, ""));
		assertEquals(42, m.tIE_RequestDetails.uiCallId);
	}

	@Test(expected = Error.class)
	public void decodeStringPastBufferThrows() {
		StringBuffer b = new StringBuffer();
		// A length of 10 is followed by only 3 chars, and reading past the buffer is expected to
		// throw an Error.
		GenericCoder.EncodeInt(10, b);
		b.append("abc");
		GenericCoder.DecodeString(b, new GenericCoder());
	}

	@Test
	public void negativeIntAndLongEncodeAsBytes() {
		StringBuffer b = new StringBuffer();
		// Ints take 4 chars and longs 8, big-endian with one byte per char, so -2 in two's
		// complement ends in fe.
		GenericCoder.EncodeInt(-2, b);
		assertEquals("\u00ff\u00ff\u00ff\u00fe", b.toString());
		b = new StringBuffer();
		GenericCoder.EncodeLong(-2, b);
		assertEquals("\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00fe", b.toString());
	}

	@Test
	public void moneyIsRoundedToCents() {
		// The unit is a millionth: 144999 rounds down to 0.14, 145000 rounds half up to 0.15, and
		// 50000 keeps its leading zero as 0.05.
		assertEquals("0.14", Communicator.LongToMoney.Format(144999));
		assertEquals("0.15", Communicator.LongToMoney.Format(145000));
		assertEquals("0.05", Communicator.LongToMoney.Format(50000));
		assertEquals("12.34", Communicator.LongToMoney.Format(12340000));
		assertEquals("5.00", Communicator.LongToMoney.FormatBalance(500000));
	}

	@Test
	public void unlistedProgressAndEndCauseGiveEmptyText() {
		assertEquals("Connected", GsmMessages.CallProgressToString(GsmMessages.ECS_BSideAnswered));
		// Progress state 0 and end cause 7 have no text and give the empty string.
		assertEquals("", GsmMessages.CallProgressToString(0));
		assertEquals("You ended the call", GsmMessages.EndCauseToString(GsmMessages.IDS_CAUSE_NORMAL_ASIDE));
		assertEquals("", GsmMessages.EndCauseToString(7));
	}
}
