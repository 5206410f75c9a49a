/*
 * Tests the toplist: the friends list ranking, tapping a row for statistics and long-pressing to
 * delete, paging of ten rows as the list scrolls, and the premium popup. Paging is driven by
 * reporting a fling scroll state to the list through reflection. Rows are read from the list's
 * laid-out child views, not from the adapter. Friends are added through the same screens the user
 * goes through.
 */
package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class ToplistActivityTest {

	@Test
	public void theFriendsToplistRanksByLevelOpensStatisticsAndDeletesOnLongPress() throws Exception {
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		Server rival = Server.player("rival");
		// The rival plays a match first, so in the expected rows the rival ranks above the new
		// user, who has played none.
		Program.playMatch(rival, Server.player("loser"), 0.1, 1);
		addFriend(menu, rival.name);
		Program.premium(menu, name);

		Program.click(menu, R.id.mainMenu_toplistButton);
		Activity toplist = Program.next(menu);
		Program.click(toplist, R.id.toplist_friendsButton);
		// The friends toplist includes the user alongside their friends.
		assertEquals("1. " + rival.name + "\n2. " + name + "\n", rows(toplist));

		ListView list = (ListView) toplist.findViewById(R.id.toplist_listView);
		// Tapping the first row opens that player's statistics, which show the rival's name.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(Program.texts(Program.next(toplist)).contains(rival.name));

		// The long press is sent through the list's listener and confirmed with the positive
		// button, leaving only the user in the list.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		Program.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1. " + name + "\n", rows(toplist));
	}

	@Test
	public void theToplistLoadsTenRowsAPageAsTheListIsScrolledUntilAShortPage() throws Exception {
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		// Twenty extra players make the global list longer than one page of ten.
		for (int i = 0; i < 20; i++) {
			Server.player("ranked");
		}
		Program.premium(menu, name);
		Program.click(menu, R.id.mainMenu_toplistButton);
		Activity toplist = Program.next(menu);
		ListView list = (ListView) toplist.findViewById(R.id.toplist_listView);
		// The first page holds 10 rows, and a fling loads the next ten.
		assertEquals(10, list.getAdapter().getCount());
		scroll(list);
		assertEquals(20, list.getAdapter().getCount());
		// Selecting index 19 brings the 20th row into view, because rows() reads only child views
		// currently laid out.
		list.setSelection(19);
		Program.settle();
		assertTrue(rows(toplist).contains("20. "));

		Program.click(toplist, R.id.toplist_friendsButton);
		// The friends list holds only the user, 1 row, which is shorter than a page, so no further
		// page should load.
		assertEquals(1, list.getAdapter().getCount());
		int tasks = Program.tasks();
		scroll(list);
		// An unchanged task count shows that scrolling after a short page started no load.
		assertEquals(tasks, Program.tasks());
	}

	@Test
	public void aPlayerWithoutPremiumGetsThePopupAndTheToplistClosesIfStillWithout() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		Program.click(menu, R.id.mainMenu_toplistButton);
		Activity toplist = Program.next(menu);
		Activity popup = Program.next(toplist);
		assertTrue(popup instanceof GetPremiumPopupActivity);
		Program.click(popup, R.id.premiumPopup_cancelButton);
		Program.back(popup, toplist);
		// Cancelling the popup without premium finishes the toplist as well.
		assertTrue(toplist.isFinishing());
	}

	/** The user's fling comes to rest: the list reports its scroll state. */
	private static void scroll(ListView list) throws InterruptedException {
		// reportScrollStateChange is private in AbsListView, so it is called by reflection with
		// SCROLL_STATE_FLING, which notifies the list's scroll listener.
		ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange", ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_FLING));
		Program.settle();
	}

	/** Adds a friend as the user does: new game, GeoKing friends, search, add. */
	private static void addFriend(Activity menu, String name) throws Exception {
		Activity type = Matches.newGame(menu);
		// The standard-maps choice leads straight to the friends screen.
		Program.click(type, R.id.selectGameType_standard_maps);
		Activity friends = Program.next(type);
		EditText search = (EditText) friends.findViewById(R.id.mapsFriends_search);
		search.setText(name);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Program.settle();
		// The search is expected to show the named player, whose add button is the one clicked.
		Program.click(friends, R.id.mapsFriend_addButton);
		// Each onBackPressed is followed by Program.back, which waits until the previous screen is
		// in front.
		friends.onBackPressed();
		Program.back(friends, type);
		type.onBackPressed();
		Program.back(type, menu);
	}

	private static String rows(Activity toplist) {
		ListView list = (ListView) toplist.findViewById(R.id.toplist_listView);
		StringBuilder out = new StringBuilder();
		// Only laid-out children are read, so rows outside the visible part of the list do not
		// appear.
		for (int i = 0; i < list.getChildCount(); i++) {
			out.append(((TextView) list.getChildAt(i).findViewById(R.id.toplistUser_username)).getText()).append('\n');
		}
		return out.toString();
	}
}
