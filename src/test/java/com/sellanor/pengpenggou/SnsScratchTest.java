package com.sellanor.pengpenggou;

import android.app.Activity;
import android.content.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnsScratchTest {
	@Test
	public void reg() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] got = {false};
		a.registerReceiver(new BroadcastReceiver() { public void onReceive(Context c, Intent i) { got[0] = true; } }, new IntentFilter("x.Y"));
		a.sendBroadcast(new Intent("x.Y").setPackage(a.getPackageName()));
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("GOT " + got[0]);
	}
}
