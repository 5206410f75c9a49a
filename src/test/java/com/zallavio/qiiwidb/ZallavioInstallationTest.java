/*
 * Runs ZallavioInstallation under a bare Application. A new installation must report no change and
 * get an 80-character id, and SHA1 must print every byte as two hex digits.
 */
package com.zallavio.qiiwidb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZallavioInstallationTest {

	@Test
	public void newInstallationIsSavedAndNotLinked() throws Exception {
		ZallavioDB.initialize(RuntimeEnvironment.getApplication(), "api.geoking.test");
		// A one-slot array lets the anonymous listener set a value. Null means the callback has
		// not come yet.
		final Boolean[] linked = new Boolean[1];
		ZallavioInstallation.initialize(new ZallavioInstallation.ZallavioInstallationLoadListener() {
			@Override
			public void installationLoaded(boolean wasChanged) {
				linked[0] = wasChanged;
			}
		});
		// Polls for up to 20 seconds, idling the main looper each round so a callback posted there
		// can run.
		long end = System.currentTimeMillis() + 20000;
		while (linked[0] == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotNull("the stand-in server never answered", linked[0]);
		assertFalse(linked[0]);
		assertEquals(80, ZallavioInstallation.getCurrentInstallation().getInstallationId().length());
	}

	@Test
	public void sha1GivesBothHalvesOfEachByte() throws Exception {
		// The digest of "abc" contains the byte 0x06, which must print as "06" so the string keeps
		// all 40 digits.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", ZallavioInstallation.SHA1("abc"));
	}
}
