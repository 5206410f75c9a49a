/* Stand-in part shared by the ad network stand-ins (their SDKs can't be had here): the full-screen ad they show, a plain dialog with a Close button. */
package standin;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The full-screen ad that the ad-network stand-ins (Chartboost, Supersonic, Tap for Tap, Facebook
 * Audience Network, Vungle, AdColony) show in place of their real ads: a text and a Close button.
 */
public class AdScreen {

	/** A full-screen dialog showing text, which its Close button dismisses; not yet shown. */
	public static Dialog create(Context context, String text) {
		Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView label = new TextView(context);
		label.setText(text);
		layout.addView(label);
		Button close = new Button(context);
		close.setText("Close");
		close.setOnClickListener(v -> dialog.dismiss());
		layout.addView(close);
		dialog.setContentView(layout);
		return dialog;
	}
}
