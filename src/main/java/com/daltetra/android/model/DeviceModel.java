/*
 * Collects device details for sending: an identifier, a callback address, a push flag, the device
 * type, app and OS versions and the model, mapped by Gson to the capitalized JSON keys. Apart from
 * getModel it exposes only setters.
 */
package com.daltetra.android.model;

import com.google.gson.annotations.SerializedName;

public class DeviceModel {
	@SerializedName("UID")
	private String uID;
	
	@SerializedName("CallbackAddress")
	private String callbackAddress;
	
	/**
	 * Held as an int rather than a boolean, so Gson writes it as a number.
	 */
	@SerializedName("PushEnabled")
	private int pushEnabled;
	
	@SerializedName("DeviceType")
	private int DeviceType;
	
	@SerializedName("AppVersion")
	private String AppVersion;
    
	@SerializedName("OSVersion")
	private String OSVersion;

	@SerializedName("Model")
	private String Model;
	
	public void setuID(String uID) {
		this.uID = uID;
	}

	public void setCallbackAddress(String callbackAddress) {
		this.callbackAddress = callbackAddress;
	}

	public void setPushEnabled(int pushEnabled) {
		this.pushEnabled = pushEnabled;
	}

	public void setDeviceType(int deviceType) {
		DeviceType = deviceType;
	}

	public void setAppVersion(String appVersion) {
		AppVersion = appVersion;
	}

	public void setOsVersion(String osVersion) {
		OSVersion = osVersion;
	}

	public String getModel() {
		return Model;
	}

	public void setModel(String model) {
		Model = model;
	}
}
