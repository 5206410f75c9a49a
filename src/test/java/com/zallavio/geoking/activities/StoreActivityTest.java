/*
 * Checks that the store lists its prices and that no purchase takes effect unless it goes through.
 * A paid purchase whose signature cannot be verified leaves the app, the button and the server
 * profile all without premium. A click that is never paid changes nothing: no new dialog, no
 * background task and no state.
 */
package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;
import com.zallavio.geoking.application.GeoKing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class StoreActivityTest {

	@Test
	public void theStoreShowsThePlayPricesAndGrantsNoPurchaseWhoseSignatureCannotBeVerified() throws Exception {
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		Server device = Program.otherDevice(name);
		Program.click(menu, R.id.actionBar_storeButton);
		Activity store = Program.next(menu);
		String texts = Program.texts(store);
		// The screen text is passed as the failure message, so a failing check shows what was
		// actually listed.
		assertTrue(texts, texts.contains("Upgrade for $2.99\nRemove ads for $1.99\n5 time boosters for $0.99\n5 target boosters for $0.99"));

		// paid on the Play store, but the app's key (a placeholder) verifies no signature
		Program.pay(store, R.id.store_premiumButton);
		assertFalse(((GeoKing) store.getApplicationContext()).isPremium());
		assertEquals(View.VISIBLE, store.findViewById(R.id.store_premiumButton).getVisibility());
		// The server profile, read from a second session for the same user, still reports premium
		// as 0.
		assertEquals(0, device.post("main-menu-profile.php").getInt("premium"));
	}

	@Test
	public void aPurchaseNotPaidForIsNotMade() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		Program.click(menu, R.id.actionBar_storeButton);
		Activity store = Program.next(menu);
		// The dialog and task count are taken before the click, so the checks after it show that
		// the click opened no new dialog and started no task.
		String dialog = Program.dialog();
		int tasks = Program.tasks();
		Program.click(store, R.id.store_adFreeButton);
		assertEquals(dialog, Program.dialog());
		assertFalse(((GeoKing) store.getApplicationContext()).hasAdFree());
		assertEquals(tasks, Program.tasks());
		assertEquals(View.VISIBLE, store.findViewById(R.id.store_adFreeButton).getVisibility());
	}
}
