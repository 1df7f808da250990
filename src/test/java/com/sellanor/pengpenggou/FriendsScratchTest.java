package com.sellanor.pengpenggou;
import android.view.*;
import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class FriendsScratchTest {
	@Test public void b() { Activity a = Robolectric.buildActivity(Activity.class).create().get();
	System.out.println("1>"); a.setContentView(R.layout.user_profile); System.out.println("2>");
	((ViewStub) a.findViewById(R.id.viewStubFriendsAdded)).inflate(); System.out.println("3>");
	LayoutInflater.from(a).inflate(R.layout.tool_bar, null); System.out.println("4>");
	a.getResources().getDimension(R.dimen.toolBarHeight); System.out.println("5>");}
}
