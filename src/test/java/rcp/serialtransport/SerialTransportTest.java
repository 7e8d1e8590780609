/*
 * Tests SerialTransport over two linked pseudo-terminals: one end frames with '<' and '>' and
 * collects debug lines, and the other passes bytes through unframed. It also checks that opening a
 * missing port fails and that TransparentChannelTransport reports an IMEI set on it through the
 * callback and as its device id. The socat process starts once before all tests and is destroyed
 * after them.
 */
package rcp.serialtransport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jssc.SerialPort;
import rcp.tcptransport.ICallback;

/**
 * Runs on a pseudo-terminal pair made by socat: what one end writes, the other reads.
 */
public class SerialTransportTest {
	private static final File A = new File("target/ttyA").getAbsoluteFile();
	private static final File B = new File("target/ttyB").getAbsoluteFile();
	private static Process socat;

	@BeforeClass
	public static void startSocat() throws Exception {
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + A, "pty,raw,echo=0,link=" + B)
				.inheritIO().start();
		// Waits at most 50 × 100 ms = 5 s for socat to create both links; if they never appear,
		// the loop just ends.
		for (int i = 0; i < 50 && !(A.exists() && B.exists()); i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stopSocat() {
		socat.destroy();
	}

	private static SerialParameters port(File f) {
		return new SerialParameters(f.getPath(), SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8,
				SerialPort.STOPBITS_1, SerialPort.PARITY_NONE, false);
	}

	@Test
	public void framesAndDebugLinesCrossThePortPair() throws Exception {
		SerialTransport framed = new SerialTransport((byte) '<', (byte) '>', true);
		SerialTransport raw = new SerialTransport((byte) 0, (byte) 0, false);
		assertTrue(framed.open(port(A)));
		assertTrue(raw.open(port(B)));

		// The text before '<' is expected back as a debug line without its newline, and "AB" as a
		// frame without its delimiters.
		assertTrue(raw.sendString("boot ok\n<AB>"));
		assertArrayEquals("AB".getBytes(), framed.receive(5000).getBytesAndClear());
		assertArrayEquals("boot ok".getBytes(), framed.receiveDebug(5000).getBytesAndClear());

		assertTrue(framed.sendString("<ping>"));
		// The unframed end is polled with receiveBytes up to 50 times, 100 ms apart, until bytes
		// arrive.
		byte[] got = null;
		for (int i = 0; i < 50 && got == null; i++) {
			Thread.sleep(100);
			got = raw.receiveBytes();
		}
		assertArrayEquals("<ping>".getBytes(), got);

		assertTrue(framed.close());
		assertFalse(framed.isOpen());
		raw.close();
	}

	@Test
	public void openingAMissingPortFails() {
		assertFalse(new SerialTransport((byte) 0, (byte) 0, false).open(port(new File("target/none"))));
	}

	@Test
	public void transparentChannelHandsTheImeiToTheCallback() {
		List<String> init = new ArrayList<String>();
		ICallback cb = new ICallback() {
			public void init(List<String> parameters) {
				init.addAll(parameters);
			}

			public void put(String key) {
			}

			public void remove(String key) {
			}
		};
		TransparentChannelTransport t = new TransparentChannelTransport(cb, (byte) 0, (byte) 0, false);
		t.setImei("356938035643809");
		assertEquals(Arrays.asList("356938035643809"), init);
		// The IMEI digits parsed as a long become the single device id.
		assertEquals(Arrays.asList(356938035643809L), t.getDids());
	}
}
