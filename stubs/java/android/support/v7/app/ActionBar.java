/* Stand-in for the appcompat-v7 ActionBar (the real library can't be had here): hands every call to the platform action bar. */
package android.support.v7.app;

import android.view.View;
import android.view.ViewGroup;

public class ActionBar {

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public View getCustomView() {
		return bar.getCustomView();
	}

	public int getHeight() {
		return bar.getHeight();
	}

	public void show() {
		bar.show();
	}

	public void hide() {
		bar.hide();
	}

	public void setDisplayShowCustomEnabled(boolean showCustom) {
		bar.setDisplayShowCustomEnabled(showCustom);
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		bar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		bar.setDisplayShowHomeEnabled(showHome);
	}

	/**
	 * The view fills the whole bar.
	 */
	public void setCustomView(View view) {
		bar.setCustomView(view, new android.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
