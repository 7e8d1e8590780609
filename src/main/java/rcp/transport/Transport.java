/*
 * Turns incoming byte chunks into messages per device. A reader calls processDID. It keeps partial
 * frames in maps keyed by device id and puts complete frames on rxQueue. When debug is on,
 * newline-ended text outside frames goes to rxDebugQueue. Consumers take messages with receive or
 * receiveDID for frames, and receiveDebug or receiveDebugDID for debug lines. Each waits up to a
 * timeout given in milliseconds. When startOfFrame is 0, bytes collect under their device id until
 * an end byte queues them, or until getBytesAndClear drains them; lockReceive guards that
 * collection.
 */
package rcp.transport;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rcp.serialtransport.ByteMessage;
import rcp.serialtransport.ByteMessageDID;

public class Transport {

	/**
	 * Guards the message map and its pending messages between the reader in processDID and callers
	 * of getBytesAndClear.
	 */
	Object lockReceive;
	public static final Logger LOG = LoggerFactory.getLogger(Transport.class
			.getName()); 
	/**
	 * Device id used when data has no device of its own; getBytesAndClear() without an argument
	 * reads this key.
	 */
	public static final Long ANY = -1L;
	
	/**
	 * A mutable box, so the flag stored in the map can be changed in place without putting a new
	 * entry.
	 */
	class Flag {
		private boolean flag;
		
		
		public Flag(boolean flag) {
			this.flag = flag;
		}
		public boolean getFlag() {
			return flag;
		}
		
		public void setFlag(boolean flag) {
			this.flag = flag;
		}
	}
	
	/**
	 * Byte 10, the ASCII line feed, ends a debug line.
	 */
	protected static byte LINE_SEPARATOR = 10;

	/**
	 * A delimiter of 0 is treated as unset and never matches in processDID.
	 */
	private byte startOfFrame;
	private byte endOfFrame;
	private boolean debug;
	
	private HashMap<Long, Flag> frameStarted;	
	private HashMap<Long, ByteMessageDID> message;
	private HashMap<Long, ByteMessageDID> debugMessage;
	private LinkedBlockingQueue<ByteMessageDID> rxQueue;
	private LinkedBlockingQueue<ByteMessageDID> rxDebugQueue;
	/**
	 * When true, every frame queued on rxQueue is also logged at info level.
	 */
	public boolean trace;
	
	public Transport(byte startOfFrame, byte endOfFrame) {
		this(startOfFrame, endOfFrame, false);
	}
	
	public Transport(byte startOfFrame, byte endOfFrame, boolean debug)
	{
		this.startOfFrame = startOfFrame;
		this.endOfFrame = endOfFrame;
		this.debug = debug;
		
		message = new HashMap<Long, ByteMessageDID>();
		debugMessage = new HashMap<Long, ByteMessageDID>();
		rxQueue = new LinkedBlockingQueue<ByteMessageDID>();
		rxDebugQueue = new LinkedBlockingQueue<ByteMessageDID>();	
		frameStarted = new HashMap<Long, Flag>();
		trace = false;
		
		lockReceive = new Object();
	}
	
	/*
	 * Splits incoming bytes into frames delimited by startOfFrame/endOfFrame
	 * per device; bytes outside a frame go to the debug queue line by line
	 * when debug is enabled.
	 */
	protected void processDID(byte[] data, long deviceId) 
	{
		for(byte b: data)
		{
			// For a new device, get returns null and the call throws, so the catch creates the
			// entry; the same pattern creates the flag below. Bytes pending from an unfinished
			// frame are discarded.
			if (startOfFrame != 0 && b == startOfFrame) 
			{
				try 
				{
					message.get(deviceId).clear();
				}
				catch (Exception e) 
				{
					message.put(deviceId, new ByteMessageDID(deviceId));
				}
				
				try 
				{
					frameStarted.get(deviceId).setFlag(true);
				}
				catch (Exception e) 
				{					
					frameStarted.put(deviceId, new Flag(true));
				}			
			} 
			else if (endOfFrame != 0 && b == endOfFrame) 
			{
				try {
					// An end byte with nothing pending queues nothing. Example: with start 0x02
					// and end 0x03, the bytes 02 41 42 03 queue one message holding 41 42. The
					// queued object is removed from the map so the next frame cannot modify it. The
					// lock keeps getBytesAndClear from draining it in between.
					synchronized(lockReceive)
					{
						if (message.get(deviceId).getBytes().size() > 0) 
						{
							rxQueue.offer(message.get(deviceId));
		
							if (trace)
								LOG.info("IN:" + message.get(deviceId).toString());						
							
							message.remove(deviceId);
						}
					}
				} catch (Exception e) 
				{					
				}
				
				try 
				{
					// The frame is marked ended even when nothing was queued, and a missing flag
					// is ignored.
					frameStarted.get(deviceId).setFlag(false);
				}
				catch (Exception e) 
				{					
				}
			} 
			else if (startOfFrame == 0) 
			{	
				// With no start delimiter, every byte other than the end byte is collected. If
				// both delimiters are 0, bytes pile up until getBytesAndClear drains them.
				try 
				{	
					synchronized(lockReceive)
					{
						message.get(deviceId).addByte(b);
					}					
				} 
				catch (Exception e)
				{
					synchronized(lockReceive)
					{
						message.put(deviceId, new ByteMessageDID(deviceId));
						message.get(deviceId).addByte(b);
					}
				}			
			} 
			else 
			{				
				// Stays false for a device with no flag yet, so bytes before its first start byte
				// count as outside a frame.
				boolean fStarted = false;				
				try 
				{			
					fStarted = frameStarted.get(deviceId).getFlag();	
				}
				catch (Exception e) 
				{					
				}
				
				if (fStarted) 
				{					
					try 
					{
						message.get(deviceId).addByte(b);
					} catch (Exception e)
					{
						message.put(deviceId, new ByteMessageDID(deviceId));
						message.get(deviceId).addByte(b);
					}					
				} 
				else 
				{
					// Outside a frame with debug off, the byte is dropped.
					if (debug) 
					{
						// Example: the bytes o, k, 10 queue one debug message holding o and k. The
						// line feed itself is never stored, and an empty line queues nothing.
						if (b == Transport.LINE_SEPARATOR) 
						{
							boolean hasData = false;
							try 
							{
								hasData = debugMessage.get(deviceId).getBytes().size() > 0;  
							}
							catch (Exception e) 
							{
								
							}
							
							if (hasData) 
							{
								try 
								{
									rxDebugQueue.add(debugMessage.get(deviceId));
									debugMessage.remove(deviceId);
								}
								catch (Exception e) 
								{									
								}
							}					
						}
						else
						{
							try 
							{
								debugMessage.get(deviceId).addByte(b);
							} catch (Exception e)
							{
								debugMessage.put(deviceId, new ByteMessageDID(deviceId));
								debugMessage.get(deviceId).addByte(b);
							}
						}
					} 
				}
			}
		}
	}
	
	/**
	 * Puts an already built message on the framed queue without passing through processDID.
	 */
	public void offer(ByteMessageDID bmsg) 
	{
		rxQueue.offer(bmsg);
	}
	
	public void offerDebug(ByteMessageDID bmsg) 
	{
		rxDebugQueue.offer(bmsg);
	}
	
	/**
	 * Returns and empties the bytes pending under ANY, or an empty array when that device has no
	 * entry, because get returns null and the catch supplies new byte[0].
	 */
	public byte[] getBytesAndClear() 
	{
		byte[] ret = null;		
		try 
		{
			synchronized(lockReceive)
			{
			ret = message.get(ANY).getBytesAndClear();
			}
		}
		catch (Exception e) 
		{
			ret = new byte[0];			
		}		
		return ret;
	}
	
	/**
	 * The same as above for the given device id; a null or unknown id also gives an empty array.
	 */
	public byte[] getBytesAndClear(Long deviceId) 
	{
		byte[] ret = null;	
		try 
		{
			synchronized(lockReceive)
			{
				ret = message.get(deviceId).getBytesAndClear();
			}
						
		}
		catch (Exception e) 
		{
			ret = new byte[0];		
		}	
		return ret;
	}
	
	/**
	 * Only the two queues are emptied; partial frames and debug lines still held in the maps
	 * remain.
	 */
	public void clearReceiveQueue() 
	{
		rxQueue.clear();
		rxDebugQueue.clear();
	}
	
	public ByteMessage receive(int timeout)
	{
		ByteMessage ret = null;
		ByteMessageDID message = null;
		
		try
		{
			// Waits up to timeout ms. It returns null on timeout or on any exception, including
			// interruption, and the result carries the frame's bytes without its device id.
			message = rxQueue.poll(timeout, TimeUnit.MILLISECONDS);
			
			if (message != null)  
			{
				ret = new ByteMessage();
				ret.setBytes(message.getBytes());
			}
		}
		catch (Exception e)
		{			
		}
		
		return ret;
	}
	
	public ByteMessage receiveDebug(int timeout)
	{
		ByteMessage ret = null;
		ByteMessageDID message = null;
		
		try
		{
			message = rxDebugQueue.poll(timeout, TimeUnit.MILLISECONDS);
			
			if (message != null) 
			{
				ret = new ByteMessage();
				ret.setBytes(message.getBytes());
			}
		}
		catch (Exception e)
		{			
		}
		
		return ret;
	}
	
	public ByteMessageDID receiveDID(int timeout) 
	{
		ByteMessageDID messageDID = null;
		try 
		{
			// Returns the queued object itself, device id included; if the wait is interrupted,
			// the interrupt flag is set again and null is returned.
			messageDID = rxQueue.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) 
		{
			Thread.currentThread().interrupt();
		}
		return messageDID;
	}	
	
	
	public ByteMessageDID receiveDebugDID(int timeout) 
	{
		ByteMessageDID messageDID = null;
		try 
		{
			// Same as receiveDID but takes from the debug queue, which processDID fills only when
			// debug is on.
			messageDID = rxDebugQueue.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) 
		{
			Thread.currentThread().interrupt();
		}
		return messageDID;
	}	
}
