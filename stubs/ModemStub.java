// Stand-in for a GSM modem (DTU) that connects to TcpServer; not part of the library. It plays
// the device with the library's own TcpTransport (0xC0/0xC2) and ProtocolMessageCoder.
// Arguments: host port imei [text...]. See README.md.
import rcp.dtuprotocol.ProtocolMessage;
import rcp.dtuprotocol.ProtocolMessageCoder;
import rcp.serialtransport.ByteMessage;
import rcp.tcptransport.TcpParameters;
import rcp.tcptransport.TcpTransport;

public class ModemStub {

	private static ProtocolMessage message(int action, int command, byte[] data) {
		ProtocolMessage m = new ProtocolMessage();
		m.setAction((byte) action);
		m.setCommand(command);
		m.setData(data);
		return m;
	}

	private static ProtocolMessage next(TcpTransport modem, int timeout) {
		ByteMessage frame = modem.receive(timeout);
		return frame == null ? null : ProtocolMessageCoder.decode(frame.getBytes());
	}

	public static void main(String[] args) {
		String imei = args[2];
		TcpTransport modem = new TcpTransport(ProtocolMessageCoder.START, ProtocolMessageCoder.END);
		if (!modem.open(new TcpParameters(args[0], Integer.parseInt(args[1])))) {
			System.out.println("modem: cannot connect");
			return;
		}
		// The server asks first (action 0x06); the answer carries the IMEI digits at data bytes 1..15.
		ProtocolMessage request = next(modem, 15000);
		if (request != null && request.getAction() == 0x06) {
			byte[] data = new byte[20];
			System.arraycopy(imei.getBytes(), 0, data, 1, imei.length());
			modem.sendBytes(ProtocolMessageCoder.encode(message(0x07, 0, data)));
		}
		ProtocolMessage ok = next(modem, 15000);
		if (ok == null || ok.getAction() != 0x06 || ok.getCommand() != 1) {
			System.out.println("modem: not authorized");
			modem.close();
			return;
		}
		System.out.println("modem: authorized as " + imei);
		modem.sendString("modem " + imei + " ready\n");
		for (int i = 3; i < args.length; i++) {
			modem.sendBytes(ProtocolMessageCoder.encode(message(0x01, 0, args[i].getBytes())));
		}
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			ProtocolMessage m = next(modem, 500);
			if (m != null) {
				System.out.println("modem: from server action " + m.getAction() + " command "
						+ m.getCommand() + ": " + new String(m.getData()));
			}
		}
		modem.close();
	}
}
