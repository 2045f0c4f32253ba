package com.norlalia.checkin.printclient.websocket.authenticate;

import javax.validation.constraints.NotNull;

/**
 * Represents a view mode object with only the license key.
 */
public final class LicenseLoginVM {

	/**
	 * The constraint only takes effect where bean validation runs; the constructor accepts null.
	 */
	@NotNull
	private String licenseKey;

	/**
	 * Constructor.
	 *
	 * @param licenseKey The license key to authenticate.
	 */
	public LicenseLoginVM(final String licenseKey) {
		this.licenseKey = licenseKey;
	}

	/**
	 * Gets the license key
	 *
	 * @return The license key
	 */
	public String getLicenseKey() {
		return licenseKey;
	}

	/**
	 * Sets the license key
	 *
	 * @param licenseKey The license key
	 */
	public void setLicenseKey(final String licenseKey) {
		this.licenseKey = licenseKey;
	}
}
