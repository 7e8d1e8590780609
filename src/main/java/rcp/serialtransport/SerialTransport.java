/*
 * Adapts a jssc serial port to the Transport contract, with the whole port exposed as one device
 * id, ANY. open creates serialPort and close clears it, so sends, reads and line queries need an
 * open port first. If the end-of-frame byte is non-zero, a jssc listener pushes incoming bytes
 * into the inherited processDID; otherwise callers pull raw bytes with receiveBytes.
 */
package rcp.serialtransport;

import java.util.ArrayList;
import java.util.List;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rcp.transport.ITransport;
import rcp.transport.Transport;

public class SerialTransport extends Transport implements ITransport {
	final static Logger LOG = LoggerFactory.getLogger(SerialTransport.class.getName());

	private Object sendLock;

	private SerialPort serialPort;
	private byte endOfFrame;
	private SerialParameters serialParameters;
	/**
	 * Holds only ANY, since a serial line reaches one peer; getDids hands out this same list.
	 */
	private List<Long> dids;

	public SerialTransport(byte startOfFrame, byte endOfFrame, boolean debug) {
		super(startOfFrame, endOfFrame, debug);
		sendLock = new Object();
		this.endOfFrame = endOfFrame;
		dids = new ArrayList<Long>();
		dids.add(ANY);
	}

	/**
	 * Runs on the jssc event thread. For RXCHAR the event value is the number of bytes waiting, so
	 * exactly that many are read and passed to processDID under ANY. A read failure is only
	 * logged, and that event's bytes are lost.
	 */
	class SerialPortReader implements SerialPortEventListener {

		@Override
		public void serialEvent(SerialPortEvent event) {
			if (event.isRXCHAR()) {// If data is available
				try {
					byte[] buffer = serialPort.readBytes(event.getEventValue());
					processDID(buffer, Transport.ANY);
				} catch (SerialPortException e) {
					LOG.error("Serial port serialEvent ERROR");
				}
			}
		}
	}

	@Override
	public boolean close() {
		// A port that was never opened or is already closed counts as success. Input is purged
		// before closing, and serialPort is cleared only after a successful close.
		if ((serialPort != null) && (serialPort.isOpened())) {
			try {
				LOG.info("Close port {}", serialPort.getPortName());
				clearReceiveQueue();
				serialPort.closePort();
				LOG.info("Close port success {}", serialPort.getPortName());
				serialPort = null;
			} catch (SerialPortException e) {
				LOG.error("Serial port close ERROR");
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean open(Object parameters) {
		serialParameters = (SerialParameters) parameters;
		// Reopening closes the current port first; if that close fails, the old port stays and
		// open returns false.
		if (!close()) {
			return false;
		}
		serialPort = new SerialPort(serialParameters.getName());
		try {
			serialPort.openPort();
			// With endOfFrame zero no listener is installed, and received data stays in the driver
			// until receiveBytes reads it.
			if (endOfFrame != 0) {
				serialPort.setEventsMask(SerialPort.MASK_RXCHAR);
				serialPort.addEventListener(new SerialPortReader());
			}
			serialPort.setParams(serialParameters.getBaudrate(), serialParameters.getDatabits(),
					serialParameters.getStopbits(), serialParameters.getParity());
			if (serialParameters.isCtsControl()) {
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN
						| SerialPort.FLOWCONTROL_RTSCTS_OUT);
			} else {
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			}
			return true;
		} catch (SerialPortException e) {
			LOG.error("Serial port open ERROR");
			close();
			return false;
		}
	}

	@Override
	public boolean sendBytes(byte[] data) {
		synchronized (sendLock) {
			try {
				// In CTS mode no trace is logged, and each byte waits, polling every 100 ms, until
				// getCts is non-zero. Interrupts are ignored, so a peer holding CTS low blocks
				// this sender and all others on sendLock.
				if (serialParameters.isCtsControl()) {
					for (Byte b : data) {
						// software CTS control
						while (getCts() == 0) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
						}
						serialPort.writeByte(b);
					}
					return true;
				}
				if (trace) {
					String out = "[";
					int count = 0;
					for (Byte b : data) {
						// Java bytes are signed, so negatives are shifted into 0..255; data {0x0A,
						// (byte)0xFF} logs OUT:[a,ff], without zero padding.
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
				serialPort.writeBytes(data);
				return true;
			} catch (Exception e) {
				LOG.error("Serial port sendBytes ERROR");
			}
			return false;
		}
	}

	@Override
	public boolean sendString(String data) {
		return sendBytes(data.getBytes());
	}

	@Override
	public byte[] receiveBytes() {
		try {
			return serialPort.readBytes();
		} catch (SerialPortException e) {
			LOG.error("Serial port receiveBytes ERROR");
		}
		return null;
	}

	@Override
	public boolean isOpen() {
		if ((serialPort != null) && (serialPort.isOpened())) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the first entry of the jssc line status, the CTS state, or -1 when the query fails.
	 */
	public int getCts() {
		int cts = -1;
		try {
			int[] lines = serialPort.getLinesStatus();
			cts = lines[0];
		} catch (SerialPortException e) {
			LOG.error("Serial port getCts ERROR");
		}
		return cts;
	}

	// Input Lines Status
	public boolean getCTS() throws Exception {
		// Unlike getCts, these line queries rethrow a jssc failure as a plain Exception carrying
		// its message.
		try {
			return serialPort.isCTS();
		} catch (SerialPortException e) {
			LOG.error("Serial port getCTS ERROR");
			throw new Exception(e.getMessage());
		}
	}

	public boolean getDSR() throws Exception {
		try {
			return serialPort.isDSR();
		} catch (SerialPortException e) {
			LOG.error("Serial port getDSR ERROR");
			throw new Exception(e.getMessage());
		}
	}

	public int[] getLines() throws Exception {
		return serialPort.getLinesStatus();
	}

	public boolean getRING() throws Exception {
		try {
			return serialPort.isRING();
		} catch (SerialPortException e) {
			LOG.error("Serial port getRING ERROR");
			throw new Exception(e.getMessage());
		}
	}

	public boolean getRLSD() throws Exception {
		try {
			return serialPort.isRLSD();
		} catch (SerialPortException e) {
			LOG.error("Serial port getRLSD ERROR");
			throw new Exception(e.getMessage());
		}
	}

	public SerialParameters getSerialParameters() {
		return this.serialParameters;
	}

	public boolean setRts(boolean enabled) {
		try {
			serialPort.setRTS(enabled);
			return true;
		} catch (SerialPortException e) {
			LOG.error("Serial port setRts ERROR");
		}
		return false;
	}

	@Override
	public boolean sendBytes(byte[] data, Long did) {
		return sendBytes(data);
	}

	@Override
	public List<Long> getDids() {
		return this.dids;
	}

	@Override
	public String getNameByDid(Long did) {
		return "serial";
	}

	public boolean setDTR(boolean enabled) {
		try {
			serialPort.setDTR(enabled);
			return true;
		} catch (SerialPortException e) {
			LOG.error("Serial port setDTR ERROR");
		}
		return false;
	}

	@Override
	public void clearReceiveQueue() {
		try {
			serialPort.purgePort(SerialPort.PURGE_RXCLEAR);
		} catch (SerialPortException e) {
			LOG.error("Serial port Clear Queue ERROR");
		}
	}

}
