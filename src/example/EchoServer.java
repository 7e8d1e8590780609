// Example: a TcpServer that prints the devices that come and go, their frames and debug lines,
// and sends each frame's data back to its device. Argument: port. See README.md.
import java.util.List;

import rcp.dtuprotocol.ProtocolMessage;
import rcp.dtuprotocol.ProtocolMessageCoder;
import rcp.serialtransport.ByteMessageDID;
import rcp.tcptransport.ICallback;
import rcp.tcptransport.TcpServer;
import rcp.tcptransport.TcpServerParameters;

public class EchoServer {

	public static void main(String[] args) {
		TcpServer server = new TcpServer(new ICallback() {
			public void init(List<String> parameters) {
			}

			public void put(String key) {
				System.out.println("device came: " + key);
			}

			public void remove(String key) {
				System.out.println("device gone: " + key);
			}
		});
		if (!server.open(new TcpServerParameters(Integer.parseInt(args[0])))) {
			System.out.println("cannot listen on port " + args[0]);
			return;
		}
		System.out.println("listening on port " + args[0]);
		while (true) {
			ByteMessageDID frame = server.receiveDID(100);
			if (frame != null) {
				ProtocolMessage m = ProtocolMessageCoder.decode(frame.getBytes());
				System.out.println("frame from " + frame.getDid() + " " + server.getNameByDid(frame.getDid())
						+ ": " + new String(m.getData()));
				server.sendBytes(ProtocolMessageCoder.encode(m), frame.getDid());
			}
			ByteMessageDID line = server.receiveDebugDID(100);
			if (line != null) {
				System.out.println("debug from " + line.getDid() + ": " + new String(line.getBytesAndClear()));
			}
		}
	}
}
