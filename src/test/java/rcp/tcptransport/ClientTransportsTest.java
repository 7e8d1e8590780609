/*
 * Tests TcpTransport and TelnetTransport against a plain ServerSocket on the loopback address.
 * Bytes the peer sends must be received, text the transport sends must reach the peer, and after
 * the connection ends each transport's receive thread, found by name, must finish and sends must
 * fail. Opening a port nobody listens on must return false.
 */
package rcp.tcptransport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ClientTransportsTest {

	private static ServerSocket peer() throws Exception {
		// Port 0 takes any free port; a backlog of 1 covers the single connection each test makes.
		return new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	}

	private static TcpParameters to(ServerSocket server) {
		return new TcpParameters("127.0.0.1", server.getLocalPort());
	}

	/** Reads from the peer until the text has arrived; telnet negotiation may come before it. */
	private static boolean readsText(Socket peer, String text) throws Exception {
		InputStream in = peer.getInputStream();
		peer.setSoTimeout(5000);
		String got = "";
		byte[] buffer = new byte[256];
		while (!got.contains(text)) {
			int n = in.read(buffer);
			// A negative count means the peer's stream ended before the text came, so false is
			// returned; the 5 s read timeout throws instead of hanging.
			if (n < 0) {
				return false;
			}
			got += new String(buffer, 0, n, "ISO-8859-1");
		}
		return true;
	}

	/** The transport's receive thread, which should end when its connection ends. */
	private static Thread receiveThread(String name) {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(name)) {
				return thread;
			}
		}
		return null;
	}

	@Test
	public void tcpTransportExchangesFrames() throws Exception {
		try (ServerSocket server = peer()) {
			TcpTransport t = new TcpTransport((byte) 2, (byte) 3);
			assertTrue(t.open(to(server)));
			Thread reader = receiveThread("TCPReceiveThread");
			Socket peer = server.accept();
			// Byte 9 comes before start byte 2 and is dropped; 'h' and 'i' sit between start 2 and
			// end 3, so one frame "hi" is expected.
			peer.getOutputStream().write(new byte[] { 9, 2, 'h', 'i', 3 });
			assertArrayEquals("hi".getBytes(), t.receive(5000).getBytesAndClear());

			assertTrue(t.sendString("ok"));
			assertTrue(readsText(peer, "ok"));

			// Closing the peer alone should end the receive thread, before close is called on the
			// transport.
			peer.close();
			reader.join(5000);
			assertFalse(reader.isAlive());
			assertTrue(t.close());
			assertFalse(t.sendBytes(new byte[] { 1 }));
		}
	}

	@Test
	public void tcpTransportFailsToOpenAClosedPort() throws Exception {
		ServerSocket server = peer();
		// Closing the listener frees the port, so a connection to it is expected to be refused.
		server.close();
		assertFalse(new TcpTransport((byte) 2, (byte) 3).open(to(server)));
	}

	@Test
	public void telnetTransportExchangesText() throws Exception {
		try (ServerSocket server = peer()) {
			TelnetTransport t = new TelnetTransport((byte) 0, (byte) 0);
			assertTrue(t.open(to(server)));
			Socket peer = server.accept();
			peer.getOutputStream().write("login:".getBytes());
			Thread reader = receiveThread("TelnetReceiveThread");
			// One chunk per read, so the text may come in several.
			String got = "";
			for (int i = 0; i < 50 && !got.equals("login:"); i++) {
				byte[] chunk = t.receiveBytes();
				got += chunk == null ? "" : new String(chunk);
			}
			assertEquals("login:", got);

			assertTrue(t.sendString("admin"));
			assertTrue(readsText(peer, "admin"));

			assertTrue(t.close());
			assertFalse(t.sendString("late"));
			reader.join(5000);
			assertFalse(reader.isAlive());
			peer.close();
		}
	}
}
