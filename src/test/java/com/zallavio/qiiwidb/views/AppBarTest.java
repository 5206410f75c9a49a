/*
 * Builds an AppBar straight from a compiled layout instead of inflating it. The binary XML is
 * wrapped by reflection in the platform's hidden XmlBlock, and its parser is moved to the first
 * start tag. After settling, the bar must hold AppBarApp tiles.
 */
package com.zallavio.qiiwidb.views;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.view.ViewGroup;

import com.zallavio.geoking.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class AppBarTest {

	@Test
	public void theBarShowsATileForEachAppItsUrlGives() throws Exception {
		Activity screen = Program.launch();
		// the README's example layout, compiled by aapt
		byte[] layout = getClass().getResourceAsStream("/res/layout/app_bar.xml").readAllBytes();
		// XmlBlock's byte[] constructor is not public, so reflection calls it.
		Object block = ReflectionHelpers.callConstructor(Class.forName("android.content.res.XmlBlock"), ClassParameter.from(byte[].class, layout));
		XmlResourceParser parser = ReflectionHelpers.callInstanceMethod(block, "newParser");
		// Skips to the root element, where a view's attribute constructor expects the parser to
		// stand.
		while (parser.next() != XmlPullParser.START_TAG) {
		}
		AppBar bar = new AppBar(screen, parser);
		Program.settle();
		// The tiles sit in the first child of the bar's first child.
		ViewGroup tiles = (ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(0);
		assertTrue(tiles.getChildCount() > 0);
		assertTrue(tiles.getChildAt(0) instanceof AppBarApp);
	}
}
