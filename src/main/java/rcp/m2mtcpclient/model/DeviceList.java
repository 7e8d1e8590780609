/*
 * Wraps a list of Device objects, stored and returned as given without copying.
 */
package rcp.m2mtcpclient.model;

import java.util.List;

public class DeviceList {
	private List<Device> devices;

	public List<Device> getDevices() {
		return this.devices;
	}

	public void setDevices(List<Device> devices) {
		this.devices = devices;
	}
}
