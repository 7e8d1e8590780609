package rcp.serialtransport;

/**
 * A ByteMessage that carries the id of the device it came from.
 */
public class ByteMessageDID extends ByteMessage {
	private final long did;

	public ByteMessageDID(long did) {
		this.did = did;
	}

	public long getDid() {
		return this.did;
	}
}
