/*
 * Gathers bytes one at a time into a list that callers read, drain or print; getBytes returns the
 * live list, so changes made through it are shared.
 */
package rcp.serialtransport;

import java.util.ArrayList;
import java.util.List;

/**
 * A growable list of bytes: one frame or one debug line.
 */
public class ByteMessage {
	private List<Byte> bytes = new ArrayList<Byte>();

	public List<Byte> getBytes() {
		return this.bytes;
	}

	public void setBytes(List<Byte> bytes) {
		this.bytes = bytes;
	}

	public void addByte(byte b) {
		bytes.add(b);
	}

	public void clear() {
		bytes.clear();
	}

	/**
	 * Unboxes each byte into a new array and then empties the list, so a second call returns an
	 * empty array.
	 */
	public byte[] getBytesAndClear() {
		byte[] ret = new byte[bytes.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = bytes.get(i);
		}
		bytes.clear();
		return ret;
	}

	@Override
	public String toString() {
		String out = "[";
		int count = 0;
		for (Byte b : bytes) {
			// Unsigned hex without padding, so bytes 0x0A and 0xFF print as [a,ff].
			out = out + Integer.toHexString(b & 0xFF);
			count = count + 1;
			if (count != bytes.size()) {
				out = out + ",";
			}
		}
		return out + "]";
	}
}
