/*
 * Defines the operations a transport offers: opening and closing, raw and per-device sends, raw
 * receive, timed receives from the framed and debug queues, and device id listing and naming.
 */
package rcp.transport;

import java.util.List;

import rcp.serialtransport.ByteMessage;
import rcp.serialtransport.ByteMessageDID;

public interface ITransport {
	boolean close();
	boolean open(Object parameters) throws Exception;
	boolean sendBytes(byte[] data);
	boolean sendBytes(byte[] data, Long did);
	boolean sendString(String data);
	byte[] receiveBytes();
	void clearReceiveQueue();
	ByteMessage receive(int timeout);
	ByteMessage receiveDebug(int timeout);
	ByteMessageDID receiveDID(int timeout);
	ByteMessageDID receiveDebugDID(int timeout);
	boolean isOpen();
	List<Long> getDids();
	String getNameByDid(Long did);
}
