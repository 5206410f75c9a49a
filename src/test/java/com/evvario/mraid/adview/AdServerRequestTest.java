package com.evvario.mraid.adview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdServerRequestTest {

	@Test
	public void adServerUrlIsTheManifestSetting() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals("https://ads.mraid.test/ad", new MadsAdServerRequest(activity).getUrl());
	}

	@Test
	public void openUDIDSetIsOpenUDIDRead() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdServerRequest request = new MadsAdServerRequest(activity).setOpenUDID("f00d");
		assertEquals("f00d", request.getOpenUDID());
	}
}
