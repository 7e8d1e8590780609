/*
 * Immutable bundle of settings for opening a serial port: device name, baud rate, data bits, stop
 * bits, parity and whether CTS flow control is used. Values pass through unchecked; the serial
 * test fills them from jssc SerialPort constants such as BAUDRATE_9600.
 */
package rcp.serialtransport;

public class SerialParameters {
	private final String name;
	private final int baudrate;
	private final int databits;
	private final int stopbits;
	private final int parity;
	private final boolean ctsControl;

	public SerialParameters(String name, int baudrate, int databits, int stopbits, int parity,
			boolean ctsControl) {
		this.name = name;
		this.baudrate = baudrate;
		this.databits = databits;
		this.stopbits = stopbits;
		this.parity = parity;
		this.ctsControl = ctsControl;
	}

	public String getName() {
		return this.name;
	}

	public int getBaudrate() {
		return this.baudrate;
	}

	public int getDatabits() {
		return this.databits;
	}

	public int getStopbits() {
		return this.stopbits;
	}

	public int getParity() {
		return this.parity;
	}

	public boolean isCtsControl() {
		return this.ctsControl;
	}
}
