/*
 * Holds one device's identifiers, display name and the ITransport it talks through; only the name
 * and transport can be read back, while id, auth code and IMEI are set but never read here.
 */
package rcp.m2mtcpclient.model;

import rcp.transport.ITransport;

public class Device {
	private Long id;
	private Long authCode;
	private String imei;
	private String name;
	private ITransport socket;

	public void setId(Long id) {
		this.id = id;
	}

	public void setAuthCode(Long authCode) {
		this.authCode = authCode;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ITransport getSocket() {
		return this.socket;
	}

	public void setSocket(ITransport socket) {
		this.socket = socket;
	}
}
