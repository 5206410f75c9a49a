/*
 * Checks that premium is offered but not granted without a verified purchase. With ten rival
 * challenges waiting, starting another match through the friends search leads to the premium
 * screen. Opening statistics as a new player opens the premium popup. In both places, a purchase
 * that is only pressed, or paid with a signature that cannot be verified, grants no premium in the
 * app, and for the popup the server records none either.
 */
package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;
import com.zallavio.geoking.application.GeoKing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class GetPremiumActivityTest {

	@Test
	public void tooManyMatchesOfferPremiumWhichNeitherAnUnpaidNorAnUnverifiedPurchaseMakes() throws Exception {
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		Server rival = Server.player("rival");
		// Ten invitations from the same rival build up the matches that turn the new game into the
		// premium screen.
		for (int i = 0; i < 10; i++) {
			Matches.invite(rival, name);
		}
		Activity type = Matches.newGame(menu);
		Program.click(type, R.id.selectGameType_standard_maps);
		Activity friends = Program.next(type);
		EditText search = (EditText) friends.findViewById(R.id.mapsFriends_search);
		search.setText(rival.name);
		// The search runs on the keyboard's search action; settle lets its results fill the list
		// before the add and play buttons are pressed.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Program.settle();
		Program.click(friends, R.id.mapsFriend_addButton);
		Program.click(friends, R.id.mapsFriend_playButton);
		Program.answer(DialogInterface.BUTTON_POSITIVE);

		Activity premium = Program.next(friends);
		assertTrue(premium instanceof GetPremiumActivity);
		assertEquals("Upgrade for $2.99", ((TextView) premium.findViewById(R.id.purchasePremium_button)).getText().toString());
		// Pressing without paying grants nothing and shows no dialog.
		Program.click(premium, R.id.purchasePremium_button);
		assertFalse(((GeoKing) premium.getApplicationContext()).isPremium());
		assertNull(Program.dialog());

		// paid, but a purchase whose signature can't be verified is refused
		Program.pay(premium, R.id.purchasePremium_button);
		assertFalse(((GeoKing) premium.getApplicationContext()).isPremium());
		assertNull(Program.dialog());
		// No log entry under the Tapstream tag means no purchase event was reported.
		assertEquals(0, ShadowLog.getLogsForTag("Tapstream").size());
		assertFalse(premium.isFinishing());
	}

	@Test
	public void thePopupOfAPremiumScreenGrantsNoPurchaseWhoseSignatureCannotBeVerified() throws Exception {
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		Program.click(menu, R.id.mainMenu_statisticsButton);
		Activity statistics = Program.next(menu);
		// For a player without premium, statistics opens the popup at once.
		Activity popup = Program.next(statistics);
		Program.click(popup, R.id.premiumPopup_purchaseButton);
		assertFalse(popup.isFinishing());

		// paid, but a purchase whose signature can't be verified is refused
		Program.pay(popup, R.id.premiumPopup_purchaseButton);
		assertFalse(popup.isFinishing());
		assertFalse(((GeoKing) popup.getApplicationContext()).isPremium());
		// A second device signed in as the same player confirms that the server records no premium
		// either.
		assertEquals(0, Program.otherDevice(name).post("main-menu-profile.php").getInt("premium"));
	}
}
