package com.zallavio.geoking;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (see the README): launches the launcher activity under Robolectric, follows
 * the screens it opens by itself, then prints what the screen shows and saves it as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Activity screen = Program.launch();
		// Follows each screen the last one opened, and ends only when that screen starts none.
		for (Activity next = Program.next(screen); next != null; next = Program.next(screen)) {
			screen = next;
		}
		System.out.println("== " + screen.getClass().getSimpleName());
		System.out.print(Program.texts(screen));
		// Relative to the working directory.
		File png = new File("target/screen.png");
		Program.png(screen, png);
		System.out.println("== saved " + png.getAbsolutePath());
	}
}
