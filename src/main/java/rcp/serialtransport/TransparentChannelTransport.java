/*
 * Serial transport whose single device id is the IMEI given to setImei, which also passes it to
 * the callback's init. setImei must come before getDids, as Long.parseLong throws on a null IMEI.
 */
package rcp.serialtransport;

import java.util.ArrayList;
import java.util.List;

import rcp.tcptransport.ICallback;

public class TransparentChannelTransport extends SerialTransport {

	String imei;
	ICallback cb;

	public TransparentChannelTransport(ICallback cb, byte startOfFrame, byte endOfFrame,
			boolean debug) {
		super(startOfFrame, endOfFrame, debug);
		this.cb = cb;
	}

	@Override
	public List<Long> getDids() {
		List<Long> ret = new ArrayList<Long>();
		ret.add(Long.parseLong(imei));
		return ret;
	}

	public void setImei(String imei) {
		this.imei = imei;
		ArrayList<String> parameter = new ArrayList<String>();
		parameter.add(imei);
		cb.init(parameter);
	}
}
