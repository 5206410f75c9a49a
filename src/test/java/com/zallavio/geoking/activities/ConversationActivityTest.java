/*
 * Robolectric tests of the chat screen, driven against the server session of a second player. The
 * first has the friend start a match and send a message, and checks the unread count on the main
 * menu row. It then opens the chat from the match screen, answers, and checks that the friend's
 * side receives the reply and that the input field is emptied. The second opens the chat directly
 * for a user id and checks that an empty message starts no task and stores nothing. The send
 * helper drives both tests through the keyboard's send action.
 */
package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class ConversationActivityTest {

	@Test
	public void theMatchScreensChatShowsUnreadMessagesAndSendsToTheOtherPlayer() throws Exception {
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		Server friend = Server.player("friend");
		String me = "" + friend.post("get-user-id.php", "u", name).getLong("u");
		friend.post("create-opponent-match.php", "u", me);
		friend.post("send-chat-message.php", "u", me, "m", "Hello there");
		// Reloads the match list so that the friend's message counts as one unread.
		Matches.refresh(menu);
		assertEquals("1", ((TextView) Matches.row(menu, friend.name).findViewById(R.id.mainMenuMatch_unreadCount)).getText().toString());

		Activity match = Matches.open(menu, friend.name);
		Program.click(match, R.id.actionBar_chatButton);
		Activity chat = Program.next(match);
		assertTrue(Program.texts(chat).contains("Hello there"));
		send(chat, "Hi back");
		assertEquals(1, friend.post("get-matches.php", "l", "en").getJSONArray("data").getJSONObject(0).getInt("messages_count"));
		JSONArray seen = friend.post("get-conversation.php", "u", me).getJSONArray("data");
		// Index 0 holds the friend's own message, so the reply is at index 1.
		assertEquals("Hi back", seen.getJSONObject(1).getString("message"));
		assertTrue(Program.texts(chat).contains("Hi back"));
		// The input field is emptied once the message is sent.
		assertEquals("", ((EditText) chat.findViewById(R.id.conversation_editTextMessage)).getText().toString());
	}

	@Test
	public void anEmptyMessageIsNotSent() throws Exception {
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		Server friend = Server.player("friend");
		long id = friend.post("get-user-id.php", "u", friend.name).getLong("u");
		// The chat is opened with the friend's id, so the conversation checked below is the one
		// between the friend and the new player.
		Activity chat = Program.open(new Intent(menu, ConversationActivity.class).putExtra("user_id", id));
		// The count of tasks taken before the send must be the same after it, which shows that no
		// work was started for the empty text.
		int tasks = Program.tasks();
		send(chat, "");
		assertEquals(tasks, Program.tasks());
		// The server also holds no message between the two players.
		assertEquals(0, friend.post("get-conversation.php", "u", "" + friend.post("get-user-id.php", "u", name).getLong("u")).getJSONArray("data").length());
	}

	/** Types the message and presses the keyboard's send key. */
	private static void send(Activity chat, String message) throws InterruptedException {
		EditText field = (EditText) chat.findViewById(R.id.conversation_editTextMessage);
		field.setText(message);
		field.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// Waits for the send's work to settle before the caller inspects the screen or the server.
		Program.settle();
	}
}
