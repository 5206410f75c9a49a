/* Stand-in for the appcompat-v7 ActionBarActivity (the real library can't be had here): a FragmentActivity whose support action bar wraps the platform one. */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

	private ActionBar supportActionBar;

	/**
	 * The platform action bar of this activity's theme, wrapped; null when the theme has none.
	 */
	public ActionBar getSupportActionBar() {
		if (supportActionBar == null && getActionBar() != null) {
			supportActionBar = new ActionBar(getActionBar());
		}
		return supportActionBar;
	}
}
