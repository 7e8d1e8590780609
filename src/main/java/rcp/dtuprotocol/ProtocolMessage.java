/*
 * Holds one decoded protocol message as plain mutable fields; ProtocolMessageCoder fills it when
 * decoding and reads it when encoding, and no range is checked here.
 */
package rcp.dtuprotocol;

public class ProtocolMessage {
	private byte protocolVersion;
	private byte action;
	/**
	 * Only the low 16 bits go on the wire, as two bytes, high first, so 0x1C4C2 is sent as 0xC4C2.
	 */
	private int command;
	private byte[] data;

	public byte getProtocolVersion() {
		return this.protocolVersion;
	}

	public void setProtocolVersion(byte protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public byte getAction() {
		return this.action;
	}

	public void setAction(byte action) {
		this.action = action;
	}

	public int getCommand() {
		return this.command;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	public byte[] getData() {
		return this.data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
