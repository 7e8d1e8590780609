/*
 * Runs a TCP server that turns each accepted connection, after a handshake, into a deviceList
 * entry keyed by the device's 15-digit IMEI as a long. ServerThread accepts sockets and starts one
 * SocketProcessor thread per connection. Each processor's ReceiveThread feeds raw bytes into
 * processDID, while its run method does the handshake and then forwards every received frame,
 * tagged with the device id, to the server through offer. Sends by device id look up the processor
 * in deviceList, and the ICallback hears each IMEI as it is registered and removed.
 */
package rcp.tcptransport;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rcp.dtuprotocol.ProtocolMessage;
import rcp.dtuprotocol.ProtocolMessageCoder;
import rcp.m2mtcpclient.model.Device;
import rcp.m2mtcpclient.model.DeviceList;
import rcp.serialtransport.ByteMessage;
import rcp.serialtransport.ByteMessageDID;
import rcp.transport.ITransport;
import rcp.transport.Transport;

public class TcpServer extends Transport implements ITransport {

	/**
	 * Owns one client socket. It is a Transport itself so it can frame that socket's bytes, and it
	 * registers itself as the socket of the Device it authenticates.
	 */
	private class SocketProcessor extends Transport implements Runnable, ITransport {
		private TcpServer owner;
		/**
		 * Shared stop flag for the read thread, the debug thread and run's forwarding loop.
		 */
		private volatile boolean receive_terminated;
		private ReceiveThread receiveThread;
		private ReceiveDebugThread receiveDebugThread;
		private long lastDataTime;
		private final Socket csocket;
		private Long did;

		/**
		 * Started only after authentication, so did is already set; forwards debug frames with
		 * that id until the stop flag is set.
		 */
		class ReceiveDebugThread extends Thread {

			@Override
			public void run() {
				ByteMessage rcvMessage;

				while (!receive_terminated) {
					rcvMessage = receiveDebug(15000);
					if (rcvMessage != null) {
						ByteMessageDID msg = new ByteMessageDID(did);
						msg.setBytes(rcvMessage.getBytes());
						owner.offerDebug(msg);
					}
				}
			}
		}

		class ReceiveThread extends Thread {
			private final Socket csocket;

			public ReceiveThread(Socket csocket) {
				this.csocket = csocket;
			}

			@Override
			public void run() {
				int size;
				byte[] buffer = new byte[1024];

				// Reads up to 1024 bytes at a time. A read of -1 means the peer closed, and like
				// any other error it sets the stop flag and closes the socket, ending this thread.
				while (!receive_terminated) {
					try {
						size = csocket.getInputStream().read(buffer);
						if (size < 0) {
							throw new IOException("End of stream");
						}
						if (size > 0) {
							processDID(Arrays.copyOfRange(buffer, 0, size), Transport.ANY);
						}
					} catch (Exception e) {
						if (did != null) {
							LOG.info("Close connection from {}", did);
						}
						receive_terminated = true;
						try {
							csocket.close();
						} catch (Exception e1) {
						}
						return;
					}
				}
			}
		}

		private SocketProcessor(TcpServer owner, Socket csocket, byte startOfFrame, byte endOfFrame)
				throws Throwable {
			super(startOfFrame, endOfFrame, true);
			receive_terminated = false;
			this.csocket = csocket;
			this.owner = owner;
			lastDataTime = System.currentTimeMillis();
			sp_start_receive();
		}

		@Override
		public void run() {
			try {
				// Handshake: send action 0x6, command 0 with 20 zero data bytes, then wait once
				// for a reply; a null reply throws into the catch, which stops the processor.
				ProtocolMessage authMessage = new ProtocolMessage();
				authMessage.setAction((byte) 0x6);
				authMessage.setCommand(0);
				authMessage.setProtocolVersion((byte) 0);
				authMessage.setData(new byte[20]);
				byte[] authData = ProtocolMessageCoder.encode(authMessage);
				sendBytes(authData);

				ByteMessage rcvMessage = receive(15000);

				if (rcvMessage == null) {
					throw new Exception();
				}

				ProtocolMessage message = ProtocolMessageCoder.decode(rcvMessage.getBytes());

				byte action = message.getAction();
				if (action == 0x7) {
					byte[] allData = message.getData();
					// Reply data bytes 1 to 15 hold the IMEI, since subarray's end index 16 is
					// exclusive. Anything but exactly 15 digits skips registration, and the
					// processor is stopped below without a log line.
					byte[] byteImei = ArrayUtils.subarray(allData, 1, 16);
					String strImei = new String(byteImei);

					if (strImei.matches("\\d{15}")) {

						ProtocolMessage authOk = new ProtocolMessage();
						// The acknowledgement repeats action 0x6 with command 1.
						authOk.setAction((byte) 0x6);
						authOk.setCommand(1);
						authOk.setProtocolVersion((byte) 0);
						authOk.setData(new byte[20]);
						byte[] authOkData = ProtocolMessageCoder.encode(authOk);
						LOG.info(Messages.getString("TcpServer.5") + strImei);
						sendBytes(authOkData);

						// Fifteen digits are at most 999999999999999, well inside a long.
						did = Long.parseLong(strImei);

						Device device = deviceList.get(did);

						if (device == null) {
							device = new Device();
							device.setId(did);
							device.setAuthCode(did);
							device.setImei(strImei);
							device.setName("WRX (" + strImei + ")");
						} else {
							// A reconnecting device replaces its old processor. The old one is
							// stopped while it is still the registered socket, so its stop removes
							// the device and calls cb.remove; the put and cb.put below then
							// register it again with this processor.
							if (device.getSocket() != null) {
								((SocketProcessor) device.getSocket()).sp_stop_receive();
							}
						}
						device.setSocket(this);
						deviceList.put(did, device);
						cb.put(strImei);
						receiveDebugThread = new ReceiveDebugThread();
						receiveDebugThread.setName("ReceiveDebugThread");
						receiveDebugThread.start();

						// Frames queued before the connection ended are still passed on.
						while (!receive_terminated || rcvMessage != null) {
							// 5 * 60 * 1000 is 300000 ms; after that long without a frame the
							// connection is stopped, and the loop ends once queued frames are
							// drained.
							if (System.currentTimeMillis() > lastDataTime + 5 * 60 * 1000) {
								LOG.info("Inactive timer disconnect {}", did);
								sp_stop_receive();
							}
							
							rcvMessage = receive(15000);
							if (rcvMessage != null) {
								lastDataTime = System.currentTimeMillis();
								ByteMessageDID msg = new ByteMessageDID(did);
								msg.setBytes(rcvMessage.getBytes());
								owner.offer(msg);
							}
							
						}
					}
				} else {
					// A reply with any other action is logged, and the connection is stopped
					// below.
					LOG.error(Messages.getString("TcpServer.6"));
				}
				sp_stop_receive();
			} catch (Exception e) {
				LOG.info("Error", e);
				sp_stop_receive();
			}

		}

		public void sp_stop_receive() {
			// Only the processor that the device list holds for this did deregisters it, so a stop
			// after a replacement or a second stop leaves the list and the callback alone.
			if (did != null && deviceList.get(did) != null && deviceList.get(did).getSocket() == this) {
				deviceList.remove(did);
				cb.remove(Long.toString(did));
			}
			// Closing the socket first makes the blocked read in ReceiveThread throw, so the join
			// below can return.
			close();
			receive_terminated = true;
			if ((receiveThread != null) && (receiveThread.isAlive())) {
				try {
					receiveThread.join();
				} catch (InterruptedException e) {
				}
			}
			if ((receiveDebugThread != null) && (receiveDebugThread.isAlive())) {
				try {
					receiveDebugThread.join();
				} catch (InterruptedException e) {
				}
			}
		}

		private void sp_start_receive() {
			receive_terminated = false;
			receiveThread = new ReceiveThread(csocket);
			receiveThread.setName("TCPReceiveThread");
			receiveThread.start();
		}

		@Override
		public boolean close() {
			if (csocket != null && csocket.isConnected()) {
				try {
					csocket.close();
				} catch (IOException e) {
				}
			}
			return true;
		}

		@Override
		public boolean open(Object parameters) {
			return true;
		}

		@Override
		public boolean sendBytes(byte[] data) {
			// A write error stops the whole processor, which also deregisters its device.
			if (csocket != null && csocket.isConnected()) {
				try {
					if (trace) {
						String out = "[";
						int count = 0;
						for (Byte b : data) {
							int x = b;
							if (x < 0)
								x = x + 256;
							out = out + Integer.toHexString(x);
							count = count + 1;
							if (count != data.length) {
								out = out + ",";
							}
						}
						out = out + "]";
						LOG.info("OUT:" + out);
					}
					csocket.getOutputStream().write(data);
				} catch (IOException e) {
					LOG.info("Error", e);
					sp_stop_receive();
					return false;
				}
			} else {
				return false;
			}
			return true;
		}

		@Override
		public boolean isOpen() {
			if (csocket != null && csocket.isConnected()) {
				return true;
			}
			return false;
		}

		@Override
		public boolean sendString(String data) {
			return false;
		}

		@Override
		public byte[] receiveBytes() {
			return null;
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
			return did.toString();
		}

	}

	final static Logger LOG = LoggerFactory.getLogger(TcpServer.class.getName());
	private Object sendLock;

	/**
	 * Set by stopServer; ServerThread checks it after each accept returns or fails.
	 */
	private volatile boolean server_terminated = false;

	private TcpServerParameters params;

	private ServerSocket ssocket;
	private ServerThread serverThread;
	private ICallback cb;
	/**
	 * Authenticated devices by id; concurrent because processor threads add and remove entries
	 * while sends and listings read it.
	 */
	private Map<Long, Device> deviceList;

	public TcpServer(ICallback cb) {
		super((byte) 0, (byte) 0);
		sendLock = new Object();
		this.cb = cb;
		deviceList = new ConcurrentHashMap<Long, Device>();
	}
	
	public DeviceList getDeviceList()
	{
		// Returns a snapshot list, so later connects or disconnects do not change it.
		DeviceList list = new DeviceList();
		list.setDevices(Collections.synchronizedList(new ArrayList<Device>()));
		list.getDevices().addAll(deviceList.values());
		return list;
	}

	public TcpServerParameters getParams() {
		return this.params;
	}

	@Override
	public List<Long> getDids() {
		List<Long> ret = new ArrayList<Long>();
		ret.addAll(deviceList.keySet());
		return ret;
	}

	class ServerThread extends Thread {
		private final ServerSocket ssocket;
		private final TcpServer owner;

		public ServerThread(TcpServer owner, ServerSocket ssocket) {
			this.ssocket = ssocket;
			this.owner = owner;
		}

		@Override
		public void run() {
			LOG.info("Start service server");
			while (!server_terminated) {
				try {
					// Each accepted socket gets its own processor thread. Every failure, including
					// accept failing once stopServer closes the server socket, is swallowed, and
					// the loop checks server_terminated again.
					Socket socket = ssocket.accept();
					LOG.info("Connected {} start thread", socket.getRemoteSocketAddress().toString());
					new Thread(new SocketProcessor(owner, socket, ProtocolMessageCoder.START, ProtocolMessageCoder.END)).start();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Stops each registered processor; each stop removes its own entry, which the
	 * ConcurrentHashMap iteration tolerates.
	 */
	private boolean stop_sps() {
		try {
			for (Device d : deviceList.values()) {
				if (d.getSocket() != null) {
					SocketProcessor sp = (SocketProcessor) d.getSocket();
					sp.sp_stop_receive();
				}
			}
			return true;
		} catch (Exception e) {
			LOG.error("Error while stop sps", e);
		}
		return true;
	}

	private boolean stopServer() {
		try {
			if (ssocket != null) {
				// Closing the server socket unblocks accept so the join below can return.
				ssocket.close();
			}
		} catch (IOException e) {
			LOG.error("Error while stop ssocket", e);
		}
		if ((serverThread != null) && (serverThread.isAlive())) {
			server_terminated = true;
			try {
				serverThread.join();
			} catch (InterruptedException e) {
			}
		}
		// Connections are dropped only after the accept loop has ended, so no new connection is
		// accepted during the sweep.
		stop_sps();
		return true;
	}

	private boolean startServer(Object parameters) {
		// Reopening stops the previous server and all its connections first; a port that cannot be
		// bound yields false.
		stopServer();
		server_terminated = false;
		try {
			params = (TcpServerParameters) parameters;
			ssocket = new ServerSocket(params.getPort());
			serverThread = new ServerThread(this, ssocket);
			serverThread.setName("TCPServerThread");
			serverThread.start();
			LOG.debug(Messages.getString("TcpServer.10"));
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	@Override
	public boolean close() {
		return stopServer();
	}

	@Override
	public boolean open(Object parameters) {
		return startServer(parameters);
	}

	@Override
	public boolean sendBytes(byte[] data, Long did) {
		// One lock serializes sends to all devices; an unknown id or a device with no processor
		// yields false.
		synchronized (sendLock) {
			try {
				Device d = deviceList.get(did);
				if ((d == null) || (d.getSocket() == null)) {
					return false;
				}
				SocketProcessor sp = (SocketProcessor) d.getSocket();
				return sp.sendBytes(data);
			} catch (Exception e) {
				LOG.error("Error while write sp", e);
			}
			return false;
		}
	}

	@Override
	public boolean isOpen() {
		if ((serverThread != null) && (serverThread.isAlive())) {
			return true;
		}
		return false;
	}

	@Override
	public boolean sendBytes(byte[] data) {
		return false;
	}

	@Override
	public boolean sendString(String data) {
		return false;
	}

	@Override
	public byte[] receiveBytes() {
		return null;
	}

	@Override
	public String getNameByDid(Long did) {
		Device d = deviceList.get(did);
		if (d != null) {
			return d.getName();
		}
		return "Unknown";
	}

}
