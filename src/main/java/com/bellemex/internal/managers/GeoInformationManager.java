/*
 * Adds the device's nearby Wi-Fi and cell information to an ad request URL as the nwifis and
 * ncells query parameters. When more than 30 minutes have passed since the last refresh, the
 * cached info in DeviceInfo is cleared first; because that time starts at 0, the first call always
 * clears.
 */
package com.bellemex.internal.managers;

import android.net.Uri;

import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.util.StringUtils;

import java.util.Date;

public class GeoInformationManager {

	private static final long GEO_UPDATE_WAIT_TIME = 30 * 60 * 1000;

	private long lastUpadateTime;
	private DeviceInfo deviceInfo;

	public GeoInformationManager(DeviceInfo deviceInfo) {
		this.lastUpadateTime = 0;
		this.deviceInfo = deviceInfo;
	}

	public void appendGEOInformationIntoURL(Uri.Builder requestUriBuilder) {
		if (new Date().getTime() - lastUpadateTime > GEO_UPDATE_WAIT_TIME) {
			deviceInfo.clearAvailableCellInfo();
			deviceInfo.clearAvailableWifiInfo();
			lastUpadateTime = new Date().getTime();
		}

		// A blank value leaves its parameter out.
		if (!StringUtils.isBlank(deviceInfo.getAvailableWifiInfo())) {
			requestUriBuilder.appendQueryParameter("nwifis", deviceInfo.getAvailableWifiInfo());
		}

		if (!StringUtils.isBlank(deviceInfo.getAvailableCellInfo())) {
			requestUriBuilder.appendQueryParameter("ncells", deviceInfo.getAvailableCellInfo());
		}
	}

}
