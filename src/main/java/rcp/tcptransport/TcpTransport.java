/*
 * Connects a TCP client socket to the host and port in a TcpParameters object. It runs a
 * background thread that reads the stream and passes each chunk to the inherited frame splitter
 * under the ANY device id, so complete frames reach callers through the base class's receive
 * methods. open first closes any earlier socket, then connects and calls start. start stops any
 * old reader before launching a new one, so at most one reader runs. Writes are serialized on
 * sendLock, and close shuts the socket before waiting for the reader to end.
 */
package rcp.tcptransport;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rcp.transport.ITransport;
import rcp.transport.Transport;

public class TcpTransport extends Transport implements ITransport {
	static final Logger LOG = LoggerFactory.getLogger(TcpTransport.class.getName());
	
	/**
	 * Volatile so the reader thread sees the value that stop sets from another thread.
	 */
	private volatile boolean	terminated = false;
	private Socket 		socket;
	private ReceiveThread receiveThread;
	/**
	 * Held for the whole write so that concurrent sendBytes calls cannot interleave their bytes on
	 * the stream.
	 */
	private Object sendLock = new Object();
	
	public TcpTransport(byte startOfFrame, byte endOfFrame) {
		super(startOfFrame, endOfFrame);		
	}
	
	/**
	 * Keeps its own socket reference, so setting the outer field to null in close does not affect
	 * a running loop.
	 */
	class ReceiveThread extends Thread { 
		
		private final Socket socket;
		 
		public ReceiveThread(Socket socket) {
			this.socket = socket;
		}
 
		public void run() {
			
			LOG.info("TcpReceiveThread start...");
			
			byte[] buffer = new byte[1024];
			int s;
			
			// The terminated flag is only checked between reads, so the thread ends after the
			// current read returns, at end of stream or on the first read error.
			while(!terminated)
			{
				try {
					s = socket.getInputStream().read(buffer);
					if (s > 0) 
					{
						// The buffer is reused on each read, so only the s bytes just read are
						// copied out before processDID walks them; a zero-length read simply loops
						// again.
						processDID(Arrays.copyOfRange(buffer, 0, s), ANY);
					}
					else if (s < 0)
					{
						break;
					}
				} catch (IOException e) {
					LOG.error("Socket read error: " + e.getMessage());
					break;
				} catch (Exception e) {
					LOG.error("Socket error: " + e.getMessage());
					break;
				}		    
			}
		}
	}
	
	/**
	 * The join is skipped when no reader is alive; an interrupted join is ignored and stop returns
	 * at once.
	 */
	private void stop() 
	{
		if (receiveThread != null && receiveThread.isAlive())
		{
			terminated = true;
			try 
			{
				receiveThread.join();
			} catch (InterruptedException e) { 	}
		}	
	}
	
	private void start() 
	{
		stop();
		// Must be reset after stop, or the new thread would leave its loop before its first read.
		terminated = false;		
		receiveThread = new ReceiveThread(socket);
		receiveThread.setName("TCPReceiveThread");
		receiveThread.start();
	}
	
	@Override
	public boolean close() {
		if (socket != null && socket.isConnected())
		{
			try {
				// Closing the socket first makes the reader's blocked read end with an exception
				// or end of stream, so the join in stop can return.
				socket.close();
				stop();
				socket = null;

				LOG.debug("Socket closed");
			} catch (IOException e) {				
				LOG.error("Socket close error: " + e.getMessage());
				return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean open(Object parameters) {
		// If the old socket cannot be closed, open gives up and returns false.
		boolean result = close();
		
		if (!result) return false;
		
		try {
			TcpParameters params = (TcpParameters)parameters;
			// The constructor connects at once and blocks until the connection succeeds or fails.
			socket = new Socket(params.getHost(), params.getPort());		
			start();
		
			LOG.debug("Socket is open");
			return true;

		} catch (UnknownHostException e) {
			LOG.error("Socket create error: " + e.getMessage());
		} catch (IOException e) {
			LOG.error("Socket create error: " + e.getMessage());
		}
		return false;
	}

	@Override
	public boolean sendBytes(byte[] data) {
		synchronized (sendLock) {
			if (socket != null && socket.isConnected()) {
				try {
					socket.getOutputStream().write(data);
					return true;
				} catch (Throwable e) {			}				
			}
			return false;
		}
	}

	@Override
	public boolean sendString(String data) {
		// Uses the platform default charset to encode the string.
		return sendBytes(data.getBytes());
	}

	@Override
	public byte[] receiveBytes() {
		// Makes one blocking read of up to 1024 bytes straight from the socket stream, apart from
		// the reader thread. If k is 5, the result is exactly those 5 bytes, because resultBuff
		// starts empty.
		byte[] resultBuff = new byte[0];
		byte[] buff= new byte[1024];
		int k = -1;
		
		if (socket != null && socket.isConnected()) {
			try {
		      if((k=socket.getInputStream().read(buff, 0, buff.length)) > -1) 
		      {
		          byte[] tbuff = new byte[resultBuff.length + k]; 
		          System.arraycopy(resultBuff, 0, tbuff, 0, resultBuff.length); 
		          System.arraycopy(buff, 0, tbuff, resultBuff.length, k);  
		          resultBuff = tbuff;
		      }
		      System.out.println(resultBuff.length+" bytes read.");
			} catch (IOException e) {
				LOG.error("Socket read error: " + e.getMessage());
				return null;
			}		    
		    return resultBuff;
		}
		return null;
	}

	@Override
	public boolean isOpen() {
		if (socket != null)
			return socket.isConnected();
		
		return false;
	}

	@Override
	public boolean sendBytes(byte[] data, Long did) {
		return false;
	}

	@Override
	public List<Long> getDids() {
		return null;
	}
	
	@Override
	public String getNameByDid(Long did) {
		return "TCP";
	}
}
