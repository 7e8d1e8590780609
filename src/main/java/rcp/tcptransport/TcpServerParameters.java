/*
 * Holds the port the server binds when opened.
 */
package rcp.tcptransport;

public class TcpServerParameters {
	private final int port;

	public TcpServerParameters(int port) {
		this.port = port;
	}

	public int getPort() {
		return this.port;
	}
}
