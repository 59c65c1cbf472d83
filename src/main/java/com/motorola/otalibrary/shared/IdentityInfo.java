package com.motorola.otalibrary.shared;

/**
 * Holds Identity information about the Android Device
 */

public class IdentityInfo {

	private String imei;
	private String imsi;
	private String serialNumber;
	
	/**
	 * Gson uses this to build an instance when parsing OtaInfo JSON. Callers can also fill it
	 * later through the chained setters.
	 */
	public IdentityInfo() {
		
	}
	
	public IdentityInfo(String imei, String imsi, String serialNumber) {
		super();
		this.imei = imei;
		this.imsi = imsi;
		this.serialNumber = serialNumber;
	}

	/**
	 * @return IMEI of the device.
	 */
	public String getImei() {
		return imei;
	}

	/**
	 * @param imei of the device.
	 */
	public IdentityInfo setImei(String imei) {
		this.imei = imei;
		return this;
	}

	/**
	 * @return IMSI of the SIM card.
	 */
	public String getImsi() {
		return imsi;
	}

	/**
	 * @param imsi of the SIM card.
	 */
	public IdentityInfo setImsi(String imsi) {
		this.imsi = imsi;
		return this;
	}

	/**
	 * @return Serial number of the device
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @param serialNumber of the device
	 */
	public IdentityInfo setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
		return this;
	}
}
