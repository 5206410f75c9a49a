/*
 * Plays matches between a signed-up app player and a rival Server device and checks the match
 * screen at each step. It covers which rounds are waiting or the player's turn, whether play is
 * enabled and the chat link. It also covers a match's end with its level rise and final distances,
 * surrender on either player's turn, a surrender the server refuses, and a finished match's
 * rematch and brag buttons. Whenever the rival must move, reopen has the app leave the match, lets
 * the rival move on the server, and refreshes the menu before the match is opened again.
 */
package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;
import com.zallavio.geoking.application.GeoKing;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class GameRoundsActivityTest {

	@Test
	public void theMatchScreenShowsTheRoundsWhoseTurnItIsAndTheChat() throws Exception {
		Server rival = Server.player("rival");
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		long match = Matches.invite(rival, name);
		Activity rounds = Matches.accept(menu, rival.name);
		// Right after accepting, the rival has not played round 1, so the play button starts
		// disabled.
		assertFalse(rounds.findViewById(R.id.matchRounds_playButton).isEnabled());
		assertTrue(Program.texts(rounds).contains("Round 1\nWaiting\nRound 2\nWaiting\nRound 3\nWaiting\n"));

		rounds = reopen(rounds, menu, rival.name, () -> rival.playTurn(match, 2));
		// The header cuts each name to its first 11 characters plus three dots; substring would
		// throw if a name were shorter than 11.
		assertTrue(Program.texts(rounds).contains(name.substring(0, 11) + "...\n" + rival.name.substring(0, 11) + "...\nvs\n"));
		assertTrue(Program.texts(rounds).contains("Round 1\nYour turn\nHidden\nRound 2\nWaiting\n"));
		assertTrue(rounds.findViewById(R.id.matchRounds_playButton).isEnabled());
		Program.click(rounds, R.id.actionBar_chatButton);
		Intent chat = shadowOf(rounds).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
		// The chat must be opened for the rival's user id as the server reports it; getLongExtra
		// falls back to 0 when the extra is missing.
		assertEquals(rival.post("get-user-id.php", "u", rival.name).getLong("u"), chat.getLongExtra("user_id", 0));
	}

	@Test
	public void twoPlayersPlayAWholeMatchAndTheWinnerByTotalDistanceRisesALevel() throws Exception {
		Server rival = Server.player("rival");
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		long match = Matches.invite(rival, name);
		// The rival opens round 1 before the player has even accepted.
		rival.playTurn(match, 4);
		Activity rounds = Matches.accept(menu, rival.name);

		// the second player of a round starts the next one
		Program.back(Matches.playTurn(rounds, 0.5), rounds);
		assertTrue(rounds.findViewById(R.id.matchRounds_playButton).isEnabled());
		Program.back(Matches.playTurn(rounds, 0.5), rounds);
		assertFalse(rounds.findViewById(R.id.matchRounds_playButton).isEnabled());
		// The rival answers round 2 and starts round 3; the lambda returns the second result only
		// because Move.make must return a value.
		rounds = reopen(rounds, menu, rival.name, () -> {
			rival.playTurn(match, 4);
			return rival.playTurn(match, 4);
		});

		// the last play ends the match; the winner's level rises
		Activity game = Matches.playTurn(rounds, 0.5);
		Activity level = Matches.await(game);
		assertTrue(level instanceof NewLevelActivity);
		Program.waitFor(() -> level.findViewById(R.id.levelCompleted_doneButton).isShown());
		ImageView digit = (ImageView) level.findViewById(R.id.levelNumber_digit1);
		// The level digit is checked by the drawable resource it was created from.
		assertEquals(R.drawable.wood_2, shadowOf(digit.getDrawable()).getCreatedFromResId());
		Program.click(level, R.id.levelCompleted_doneButton);
		Program.back(level, game);
		assertTrue(game.isFinishing());
		Program.back(game, rounds);
		assertTrue(Program.texts(rounds).contains("You won!"));

		JSONObject mine = Matches.newest(rival);
		// From the rival's side, other_user_distance is the app player's total, which must be the
		// smaller one.
		assertTrue(mine.getLong("other_user_distance") < mine.getLong("my_user_distance"));
		// The player's screen lists their own total first, which is the rival's
		// other_user_distance.
		assertTrue(Program.texts(rounds).contains(mine.getLong("other_user_distance") + " km\n" + mine.getLong("my_user_distance") + " km\n"));
		rounds.onBackPressed();
		Program.back(rounds, menu);
		assertTrue(Matches.listed(menu, rival.name, "Finished games"));
		assertTrue(Program.texts(Matches.row(menu, rival.name)).contains("You won!"));
	}

	@Test
	public void surrenderIsRefusedOnTheRivalsTurnAndOnYourOwnTheRivalWins() throws Exception {
		Server rival = Server.player("rival");
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		long match = Matches.invite(rival, name);
		Activity rounds = Matches.accept(menu, rival.name);
		Program.click(rounds, R.id.matchRounds_surrenderButton);
		// Surrender is refused while the round is the rival's to play.
		assertEquals(rounds.getString(R.string.MATCH_ROUNDS_SURRENDER_UNABLE_TEXT), Program.dialog());

		rounds = reopen(rounds, menu, rival.name, () -> rival.playTurn(match, 2));
		Program.click(rounds, R.id.matchRounds_surrenderButton);
		assertEquals(rounds.getString(R.string.MATCH_ROUNDS_SURRENDER_GAME_TEXT), Program.dialog());
		// Confirming the dialog surrenders and closes the match screen.
		Program.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(rounds.isFinishing());
		Program.back(rounds, menu);
		assertTrue(Matches.listed(menu, rival.name, "Finished games"));
		JSONObject theirs = Matches.newest(rival);
		// From the rival's side the other user surrendered, and action_user_id is null, so the
		// match waits on neither player.
		assertEquals(1, theirs.getInt("other_user_surrender"));
		assertTrue(theirs.isNull("action_user_id"));
	}

	@Test
	public void aSurrenderTheServerRefusesKeepsTheScreenAndSaysSo() throws Exception {
		Server rival = Server.player("rival");
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		long match = Matches.invite(rival, name);
		Activity rounds = reopen(Matches.accept(menu, rival.name), menu, rival.name, () -> rival.playTurn(match, 2));
		// The rival surrenders on the server first, so the player's screen is out of date when its
		// own surrender is tried.
		rival.post("surrender-match.php", "m", "" + match);
		Program.click(rounds, R.id.matchRounds_surrenderButton);
		Program.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(rounds.getString(R.string.MATCH_ROUNDS_SURRENDER_GAME_FAILED_TEXT), Program.dialog());
		// After a refused surrender the screen stays open.
		assertFalse(rounds.isFinishing());
	}

	@Test
	public void aFinishedMatchOffersARematchAndABrag() throws Exception {
		Server rival = Server.player("rival");
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		long match = Matches.invite(rival, name);
		// The rival surrenders before the player has accepted, which ends the match with the
		// player as winner.
		rival.post("surrender-match.php", "m", "" + match);
		Matches.refresh(menu);
		Activity rounds = Matches.open(menu, rival.name);
		assertTrue(Program.texts(rounds).contains("You won!"));

		Program.click(rounds, R.id.matchRounds_bragButton);
		assertTrue(((GeoKing) rounds.getApplicationContext()).hasBragged());

		Program.click(rounds, R.id.matchRounds_rematchButton);
		assertEquals(rival.name + " has been challenged to a rematch.", Program.dialog());
		JSONObject rematch = Matches.newest(rival);
		// Match ids grow, so newest finds the rematch by its larger id; the rematch still awaits
		// acceptance and names the app player as the rival's opponent.
		assertTrue(rematch.getLong("match_id") > match);
		assertEquals(0, rematch.getInt("accepted"));
		assertEquals(name, rematch.getString("other_user_username"));
	}

	/**
	 * A rival move that may throw and returns a value, so calls such as rival.playTurn fit as
	 * lambdas; reopen ignores the result.
	 */
	interface Move {
		Object make() throws Exception;
	}

	/** Goes back to the main menu, lets the rival move and opens the match again. */
	private static Activity reopen(Activity rounds, Activity menu, String rival, Move move) throws Exception {
		// The order matters: the app returns to the menu, the rival moves, and only then is the
		// menu refreshed, so the reopened match shows the rival's move.
		rounds.onBackPressed();
		Program.back(rounds, menu);
		move.make();
		Matches.refresh(menu);
		return Matches.open(menu, rival);
	}
}
