/*
 * Feeds bytes straight into Transport.processDID and checks framing: bytes between start and end
 * make one frame, a new start drops a partial frame, a stray end queues nothing, without a start
 * byte everything gathers until getBytesAndClear, and with debug lines on, text outside frames
 * becomes one line per device.
 */
package rcp.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import rcp.serialtransport.ByteMessageDID;

public class TransportTest {

	@Test
	public void framesBetweenStartAndEndAreQueuedOnce() {
		Transport t = new Transport((byte) 2, (byte) 3);
		// The leading 9 comes before any start byte and is not part of the frame.
		t.processDID(new byte[] { 9, 2, 'A', 'B', 3 }, Transport.ANY);
		assertArrayEquals(new byte[] { 'A', 'B' }, t.receive(100).getBytesAndClear());
		assertNull(t.receive(50));

		// a start byte discards the partial frame
		t.processDID(new byte[] { 2, 'X', 2, 'C', 3 }, Transport.ANY);
		assertArrayEquals(new byte[] { 'C' }, t.receive(100).getBytesAndClear());

		// an end byte with nothing pending queues nothing
		t.processDID(new byte[] { 3, 2, 3 }, Transport.ANY);
		assertNull(t.receive(50));
	}

	@Test
	public void withoutStartByteBytesGatherUntilGetBytesAndClear() {
		Transport t = new Transport((byte) 0, (byte) 0);
		t.processDID(new byte[] { 1, 2 }, Transport.ANY);
		t.processDID(new byte[] { 3 }, Transport.ANY);
		assertArrayEquals(new byte[] { 1, 2, 3 }, t.getBytesAndClear());
		assertArrayEquals(new byte[0], t.getBytesAndClear());
		assertNull(t.receive(50));
	}

	@Test
	public void debugLinesOutsideFramesPerDevice() {
		Transport t = new Transport((byte) 2, (byte) 3, true);
		// The second newline closes an empty line, which is not expected to be queued, since the
		// next line comes from device 8.
		t.processDID("hi\n\n".getBytes(), 7L);
		// Device 8's 'a' and 'b' flank a frame, yet they join into the one debug line "ab", while
		// 'F' is queued as a frame tagged 8.
		t.processDID(new byte[] { 'a', 2, 'F', 3, 'b', '\n' }, 8L);
		ByteMessageDID line = t.receiveDebugDID(100);
		assertEquals(7L, line.getDid());
		assertArrayEquals("hi".getBytes(), line.getBytesAndClear());
		line = t.receiveDebugDID(100);
		assertEquals(8L, line.getDid());
		assertArrayEquals("ab".getBytes(), line.getBytesAndClear());
		assertNull(t.receiveDebug(50));
		ByteMessageDID frame = t.receiveDID(100);
		assertEquals(8L, frame.getDid());
		assertArrayEquals(new byte[] { 'F' }, frame.getBytesAndClear());
	}
}
