package rcp.dtuprotocol;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Frames a ProtocolMessage as 0xC0, escaped body, 0xC2. The body is protocolVersion, action,
 * command (high byte first) and data; a body byte 0xC0, 0xC2 or 0xC4 is sent as 0xC4 followed by
 * that byte XOR 0x20.
 */
public class ProtocolMessageCoder {
	public static final byte START = (byte) 0xC0;
	public static final byte END = (byte) 0xC2;
	static final byte ESCAPE = (byte) 0xC4;

	public static byte[] encode(ProtocolMessage message) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(message.getProtocolVersion());
		body.write(message.getAction());
		body.write(message.getCommand() >> 8);
		body.write(message.getCommand());
		body.writeBytes(message.getData());

		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(START);
		for (byte b : body.toByteArray()) {
			if (b == START || b == END || b == ESCAPE) {
				frame.write(ESCAPE);
				b ^= 0x20;
			}
			frame.write(b);
		}
		frame.write(END);
		return frame.toByteArray();
	}

	/**
	 * Reads a frame as Transport queues it, delimiters already stripped.
	 */
	public static ProtocolMessage decode(List<Byte> frame) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < frame.size(); i++) {
			byte b = frame.get(i);
			if (b == ESCAPE && i + 1 < frame.size()) {
				b = (byte) (frame.get(++i) ^ 0x20);
			}
			body.write(b);
		}
		byte[] bytes = body.toByteArray();
		if (bytes.length < 4) {
			throw new IllegalArgumentException("Frame too short: " + bytes.length + " bytes");
		}
		ProtocolMessage message = new ProtocolMessage();
		message.setProtocolVersion(bytes[0]);
		message.setAction(bytes[1]);
		message.setCommand(((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF));
		message.setData(Arrays.copyOfRange(bytes, 4, bytes.length));
		return message;
	}
}
