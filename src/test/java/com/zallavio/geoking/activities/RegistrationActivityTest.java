package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

	@Test
	public void launcherShowsTheFormToANewInstallation() throws Exception {
		Activity screen = Program.launch();
		assertTrue(screen instanceof RegistrationActivity);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.registration_views_container).getVisibility());
		assertTrue(screen.findViewById(R.id.register_create_account).isShown());
	}
}
