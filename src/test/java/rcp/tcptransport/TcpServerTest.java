/*
 * Runs a TcpServer on a free port and connects one TcpTransport to it as the device, using the
 * coder's 0xC0 and 0xC2 delimiters. Each test first answers the server's authorization request.
 * The tests check that a 15-digit IMEI registers the device, that its frames and debug lines come
 * tagged with its id, and that the server can send back to it; that a device which hangs up is
 * removed after its last frame is delivered; and that a malformed IMEI registers nothing and is
 * disconnected. The put and remove calls are recorded in synchronized lists.
 */
package rcp.tcptransport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import rcp.dtuprotocol.ProtocolMessage;
import rcp.dtuprotocol.ProtocolMessageCoder;
import rcp.serialtransport.ByteMessage;
import rcp.serialtransport.ByteMessageDID;

/**
 * The device side is the library's own TcpTransport with the server's 0xC0/0xC2 delimiters.
 */
public class TcpServerTest {
	private static final String IMEI = "356938035643809";

	private final List<String> puts = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> removes = Collections.synchronizedList(new ArrayList<String>());
	private TcpServer server;
	private TcpTransport device;

	@Before
	public void start() throws Exception {
		server = new TcpServer(new ICallback() {
			public void init(List<String> parameters) {
			}

			public void put(String key) {
				puts.add(key);
			}

			public void remove(String key) {
				removes.add(key);
			}
		});
		int port;
		// Binding port 0 and then closing the socket yields a free port number for the server to
		// open.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		assertTrue(server.open(new TcpServerParameters(port)));
		device = new TcpTransport(ProtocolMessageCoder.START, ProtocolMessageCoder.END);
		assertTrue(device.open(new TcpParameters("127.0.0.1", port)));
	}

	@After
	public void stop() {
		device.close();
		server.close();
	}

	private static ProtocolMessage message(int action, int command, byte[] data) {
		ProtocolMessage m = new ProtocolMessage();
		m.setAction((byte) action);
		m.setCommand(command);
		m.setData(data);
		return m;
	}

	/** Answers the auth request with the IMEI at data bytes 1..15; returns the server's reply. */
	private ByteMessage answerAuth(String imei) {
		// The server speaks first with action 0x06 and command 0; the reply, action 0x07, puts the
		// IMEI bytes at data offsets 1 to 15 of a 20-byte array and leaves offset 0 and 16 to 19
		// zero.
		ProtocolMessage request = ProtocolMessageCoder.decode(device.receive(5000).getBytes());
		assertEquals(0x06, request.getAction());
		assertEquals(0, request.getCommand());
		byte[] data = new byte[20];
		System.arraycopy(imei.getBytes(), 0, data, 1, imei.length());
		device.sendBytes(ProtocolMessageCoder.encode(message(0x07, 0, data)));
		// Returns null if the server sends nothing within 2 s, which the malformed-IMEI test
		// relies on.
		return device.receive(2000);
	}

	@Test
	public void authorizedDeviceIsRegisteredAndRouted() throws Exception {
		// Command 1 in the reply means authorized; the device id is the IMEI parsed as a long.
		assertEquals(1, ProtocolMessageCoder.decode(answerAuth(IMEI).getBytes()).getCommand());
		long did = Long.parseLong(IMEI);
		for (int i = 0; i < 50 && puts.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList(IMEI), puts);
		assertEquals(Arrays.asList(did), server.getDids());
		assertTrue(server.getNameByDid(did).contains(IMEI));
		assertEquals(server.getNameByDid(did), server.getDeviceList().getDevices().get(0).getName());

		// The debug line is sent before the frame but read after it, since frames and debug lines
		// are taken from separate queues; the newline ends the line and is not kept.
		device.sendString("modem up\n");
		device.sendBytes(ProtocolMessageCoder.encode(message(0x01, 2, "hi".getBytes())));
		ByteMessageDID frame = server.receiveDID(5000);
		assertEquals(did, frame.getDid());
		assertArrayEquals("hi".getBytes(), ProtocolMessageCoder.decode(frame.getBytes()).getData());
		ByteMessageDID line = server.receiveDebugDID(5000);
		assertEquals(did, line.getDid());
		assertArrayEquals("modem up".getBytes(), line.getBytesAndClear());

		assertTrue(server.sendBytes(ProtocolMessageCoder.encode(message(0x01, 3, "ok".getBytes())), did));
		assertArrayEquals("ok".getBytes(),
				ProtocolMessageCoder.decode(device.receive(5000).getBytes()).getData());

		// close is expected to call remove for each registered device before it returns, so no
		// waiting follows.
		server.close();
		assertEquals(Arrays.asList(IMEI), removes);
		assertTrue(server.getDids().isEmpty());
	}

	@Test
	public void aDeviceThatHangsUpIsRemovedAfterItsLastFrame() throws Exception {
		answerAuth(IMEI);
		device.sendBytes(ProtocolMessageCoder.encode(message(0x01, 2, "bye".getBytes())));
		device.close();
		ByteMessageDID frame = server.receiveDID(20000);
		assertArrayEquals("bye".getBytes(), ProtocolMessageCoder.decode(frame.getBytes()).getData());
		// Waits up to 400 × 100 ms = 40 s for the removal.
		for (int i = 0; i < 400 && removes.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList(IMEI), removes);
		assertTrue(server.getDids().isEmpty());
	}

	@Test
	public void anImeiThatIsNot15DigitsRegistersNothing() throws Exception {
		assertNull(answerAuth("35693803564380X"));
		assertTrue(server.getDids().isEmpty());
		assertTrue(puts.isEmpty());
		// The server hangs up, so writes soon fail.
		boolean sent = true;
		// Keeps writing single bytes for up to 5 s, because writes after the server hangs up may
		// still succeed at first.
		for (int i = 0; i < 50 && sent; i++) {
			sent = device.sendBytes(new byte[] { 0 });
			Thread.sleep(100);
		}
		assertFalse(sent);
	}
}
