/*
 * Immutable host and port pair that a TCP client transport is opened with; neither value is
 * checked.
 */
package rcp.tcptransport;

public class TcpParameters {
	private final String host;
	private final int port;

	public TcpParameters(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return this.host;
	}

	public int getPort() {
		return this.port;
	}
}
