/*
 * Checks that ProtocolMessageCoder round trips a message whose header and data hold every
 * delimiter byte, and that decoding refuses a body shorter than the four header bytes.
 */
package rcp.dtuprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ProtocolMessageCoderTest {

	@Test
	public void delimiterBytesAreEscapedAndRestored() {
		ProtocolMessage m = new ProtocolMessage();
		m.setProtocolVersion((byte) 1);
		m.setAction((byte) 0xC0);
		// Command 0xC4C2 puts the escape byte and the end byte into the two command bytes, so both
		// must be escaped.
		m.setCommand(0xC4C2);
		m.setData(new byte[] { (byte) 0xC0, 5, (byte) 0xC2, (byte) 0xC4 });

		byte[] frame = ProtocolMessageCoder.encode(m);
		assertEquals((byte) 0xC0, frame[0]);
		assertEquals((byte) 0xC2, frame[frame.length - 1]);
		// Strips the first and last bytes, matching the delimiter-free input that decode expects.
		List<Byte> body = new ArrayList<Byte>();
		for (int i = 1; i < frame.length - 1; i++) {
			assertNotEquals((byte) 0xC0, frame[i]);
			assertNotEquals((byte) 0xC2, frame[i]);
			body.add(frame[i]);
		}

		ProtocolMessage back = ProtocolMessageCoder.decode(body);
		assertEquals(1, back.getProtocolVersion());
		assertEquals((byte) 0xC0, back.getAction());
		assertEquals(0xC4C2, back.getCommand());
		assertArrayEquals(m.getData(), back.getData());
	}

	@Test(expected = IllegalArgumentException.class)
	public void aFrameShorterThanTheHeaderIsRefused() {
		// Three bytes are one short of version, action and the two command bytes.
		ProtocolMessageCoder.decode(Arrays.asList((byte) 0, (byte) 6, (byte) 0));
	}
}
