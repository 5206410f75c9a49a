/*
 * Checks, under Robolectric, that a device's last known GPS fix reaches both the ad request and
 * the ad page. The test signs up a user and gives the shadow device GPS with a fixed last
 * location. It then loads an ad and reads two things: the request the helper recorded for the
 * zone, and the HTML last loaded into the newest child of the root layout.
 */
package com.bellemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.RelativeLayout;

import com.bellemex.internal.views.WSWebView;
import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;
import com.zallavio.geoking.mediationadapters.BellemexAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	@Test
	public void withGpsOnTheUsersLocationReachesTheAdRequestAndTheMarkup() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		// a device with GPS switched on, which last knew the user in Paris
		shadowOf(menu.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		LocationManager locations = (LocationManager) menu.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location paris = new Location(LocationManager.GPS_PROVIDER);
		paris.setLatitude(48.8566);
		paris.setLongitude(2.3522);
		paris.setAccuracy(10);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, paris);

		BellemexAds.load(menu, "bellemex_nearby");
		RelativeLayout root = (RelativeLayout) menu.findViewById(R.id.rootLayout);
		// The ad view is expected to be the last child added to the root layout.
		WSWebView page = BellemexAds.page(root.getChildAt(root.getChildCount() - 1));
		// The request carries latitude, longitude and accuracy with six decimals each, so 48.8566
		// becomes 48.856600 and 10 becomes 10.000000. The page script gets the plain values
		// instead.
		assertEquals("48.856600,2.352200,10.000000", BellemexAds.lastRequest("geoking_nearby").getString("coordinates"));
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("var here = [48.8566, 2.3522];"));
	}
}
