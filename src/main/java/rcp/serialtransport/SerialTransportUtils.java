/*
 * Lists the serial port names jssc finds, for choosing a port.
 */
package rcp.serialtransport;

import jssc.SerialPortList;

public class SerialTransportUtils {
	public static String[] getPortList() {
		return SerialPortList.getPortNames();
	}
}
