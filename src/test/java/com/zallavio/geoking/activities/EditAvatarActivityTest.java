/*
 * A Robolectric test that picks a hair item in the avatar editor, saves it, and compares avatar
 * pictures downloaded from the server. It makes the player premium and opens a second server
 * session for the same player to read the avatar items and the stored avatar. It then walks from
 * settings to account settings to the editor. After the third hair is chosen, the preview view's
 * tag must name that hair. Saving must show a success dialog, close the editor, store the hair on
 * the server, and make the served avatar byte for byte the same as the preview.
 */
package com.zallavio.geoking.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class EditAvatarActivityTest {

	@Test
	public void thePreviewedPartIsSavedAndTheServersAvatarShowsIt() throws Exception {
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		Program.premium(menu, name);
		Server device = Program.otherDevice(name);
		String avatar = "https://api.geoking.test/avatar.php?u=" + device.post("get-user-id.php", "u", name).getLong("u");
		// The avatar is fetched before the change so that a changed picture can be detected
		// afterwards.
		byte[] before = download(avatar);
		// Index 2 is the third hair in the list, matching the third child clicked below.
		long hair = device.post("get-avatar-items.php", "t", "MALE").getJSONArray("HAIR").getJSONObject(2).getLong("id");

		Program.click(menu, R.id.actionBar_settingsButton);
		Activity settings = Program.next(menu);
		Program.click(settings, R.id.settings_accountSettings);
		Activity account = Program.next(settings);
		Program.click(account, R.id.accountSettings_editAvatar);
		Activity editor = Program.next(account);
		ViewGroup hairs = (ViewGroup) editor.findViewById(R.id.editAvatar_hairItemsContainer);
		assertEquals(4, hairs.getChildCount());
		hairs.getChildAt(2).performClick();
		Program.settle();
		// the image loader marks a view with the address of the picture it shows
		String preview = String.valueOf(editor.findViewById(R.id.editAvatar_avatar_image).getTag());
		assertTrue(preview, preview.contains("test-avatar.php") && preview.contains("hair_id=" + hair));

		Program.click(editor, R.id.actionBar_save);
		assertEquals(editor.getString(R.string.EDIT_AVATAR_SUCCESS_TEXT), Program.dialog());
		Program.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		assertEquals(hair, device.post("get-avatar.php").getLong("hair_id"));
		byte[] after = download(avatar);
		// The served avatar now differs from the earlier one and equals the previewed picture byte
		// for byte.
		assertFalse(Arrays.equals(before, after));
		assertArrayEquals(download(preview), after);
	}

	private static byte[] download(String url) throws Exception {
		// Reads the whole response body, and try-with-resources closes the stream.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
