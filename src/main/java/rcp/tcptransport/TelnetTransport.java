/*
 * Connects to a telnet server through the Apache Commons Net TelnetClient, with terminal-type,
 * echo and suppress-go-ahead option handlers registered before connecting. A background thread
 * reads the client's input stream and wraps each chunk it reads as one ByteMessageDID under ANY in
 * its own queue, without using the base class's frame splitter. receiveBytes waits up to 100 ms on
 * that queue and hands back one raw chunk at a time. open closes any earlier connection, connects,
 * then calls start, which stops the old reader and clears the queue before launching a new thread.
 */
package rcp.tcptransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.InvalidTelnetOptionException;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rcp.serialtransport.ByteMessageDID;
import rcp.transport.ITransport;
import rcp.transport.Transport;

public class TelnetTransport extends Transport implements ITransport {
	static final Logger LOG = LoggerFactory.getLogger(TelnetTransport.class.getName());
	
	private volatile boolean terminated = false;
	private ReceiveThread receiveThread;
	/**
	 * Filled by processTelnet on the reader thread, drained by receiveBytes and emptied by stop;
	 * it has no capacity limit.
	 */
	private LinkedBlockingQueue<ByteMessageDID> rxTelnetQueue = new LinkedBlockingQueue<ByteMessageDID>();
	private TelnetClient tc;
	
	public TelnetTransport(byte startOfFrame, byte endOfFrame) {
		super(startOfFrame, endOfFrame);	
	}

	class ReceiveThread extends Thread {
		
		private InputStream instr;

		public ReceiveThread(TelnetClient tc) {
			// The stream is captured when the thread is built, so the thread must be created after
			// tc.connect, which is the order open uses.
			instr = tc.getInputStream();
		}

		public void run() {
			byte[] buffer = new byte[10240];
			int s;

			while (!terminated) {
				try {
					s = instr.read(buffer);
					if (s > 0) {
						// Chunk boundaries follow the reads, not any framing, so one logical
						// message may arrive split across several queued chunks.
						processTelnet(Arrays.copyOfRange(buffer, 0, s), ANY);
					} else if (s < 0) {
						break;
					}
				} catch (IOException e) {
					break;
				}
			}
		}
	}

	/**
	 * The queue is cleared even when no reader was alive, so chunks from an earlier connection are
	 * never returned after a new open.
	 */
	private void stop() {
		if (receiveThread != null && receiveThread.isAlive()) {
			terminated = true;
			try {
				receiveThread.join();
			} catch (InterruptedException e) {			}
		}
		rxTelnetQueue.clear();
	}

	private void start() {
		stop();
		terminated = false;
		receiveThread = new ReceiveThread(tc);
		receiveThread.setName("TelnetReceiveThread");
		receiveThread.start();
	}

	/**
	 * Each call queues exactly one message holding all the given bytes, and because the queue is
	 * unbounded the offer always succeeds.
	 */
	protected void processTelnet(byte[] data, long deviceId) {
		ByteMessageDID byteMessageDID = new ByteMessageDID(deviceId);

		for (byte b : data) {
			byteMessageDID.addByte(b);
		}

		rxTelnetQueue.offer(byteMessageDID);
	}

	@Override
	public boolean close() {
		if (tc != null && tc.isConnected()) {
			try {
				// Disconnecting ends the receive thread's read, and the thread then exits. The next
				// open still stops it through start() before a new one is created.
				tc.disconnect();
				tc = null;

			} catch (IOException e) {
				LOG.error("Telnet close error: " + e.getMessage());
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean open(Object parameters) {
		boolean result = close();

		if (!result)
			return false;

		try {
			TcpParameters params = (TcpParameters) parameters;

			tc = new TelnetClient();
			// The four booleans of each Commons Net handler are initlocal, initremote, acceptlocal
			// and acceptremote. Here the terminal type is reported as dumb, echo is offered and
			// accepted on the local side only, and suppress-go-ahead is requested and accepted in
			// both directions.
			TerminalTypeOptionHandler ttopt = new TerminalTypeOptionHandler("dumb", false, false, true, false);
			EchoOptionHandler echoopt = new EchoOptionHandler(true, false, true, false);
			SuppressGAOptionHandler gaopt = new SuppressGAOptionHandler(true, true, true, true);

			try {
				tc.addOptionHandler(ttopt);
				tc.addOptionHandler(echoopt);
				tc.addOptionHandler(gaopt);
			} catch (InvalidTelnetOptionException e) {
				// A registration failure is only printed, and the connection is still attempted
				// without that handler.
				System.err.println("Error registering option handlers: " + e.getMessage());
			}

			// Handlers are registered before connecting so that they take part in the option
			// negotiation when the session opens.
			tc.connect(params.getHost(), params.getPort());
			start();
			return true;

		} catch (UnknownHostException e) {
			LOG.error("telnet connection create error: " + e.getMessage());
		} catch (IOException e) {
			LOG.error("telnet connection create error: " + e.getMessage());
		}
		return false;		
	}

	@Override
	public boolean sendBytes(byte[] data) {
		if (tc != null && tc.isConnected()) {
			try {
				OutputStream outputStream = tc.getOutputStream();
				outputStream.write(data);
				// Flushing pushes the bytes to the socket at once instead of leaving them in the
				// output stream's buffer.
				outputStream.flush();
			} catch (Throwable e) {
				return false;
			}
			return true;
		}
		
		// Returns false when not connected or when write or flush throws.
		return false;
	}

	@Override
	public boolean sendString(String data) {
		return sendBytes(data.getBytes());
	}

	@Override
	public byte[] receiveBytes() {
		ByteMessageDID message = null;

		try {
			// Waits at most 100 ms and returns null on timeout, so callers poll in a loop.
			message = rxTelnetQueue.poll(100, TimeUnit.MILLISECONDS);

			if (message == null) {
				return null;
			}

			// Each queued message is taken off the queue once, and its bytes are returned while
			// the message itself is emptied.
			return message.getBytesAndClear();

		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean isOpen() {
		if (tc != null)
			return tc.isConnected();

		return false;
	}

	@Override
	public boolean sendBytes(byte[] data, Long did) {
		return false;
	}

	@Override
	public List<Long> getDids() {
		return null;
	}
	
	@Override
	public String getNameByDid(Long did) {
		return "Telnet";
	}
}
