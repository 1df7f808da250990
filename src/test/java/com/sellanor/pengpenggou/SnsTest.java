/*
 * Exercises the SNS paths: signing in from InitiateActivity on four networks, refusing sign-in,
 * sharing a commented picture to bound networks and the server, adding SNS friends from two
 * screens, and logging out. A network asks for approval either in an AlertDialog or by starting
 * SnsAuthorizeActivity. answer handles both, building that screen and handing its result back to
 * the starter when one was requested. The assertions read the app's saved profile, the
 * GameServer's users, follows and comments, and the shares SnsNetwork recorded.
 */
package com.sellanor.pengpenggou;

import static com.sellanor.pengpenggou.TestSupport.awaitNext;
import static com.sellanor.pengpenggou.TestSupport.signInAsAlice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sellanor.pengpenggou.http.Seeker;
import com.sellanor.pengpenggou.models.MyUserProfile;
import com.sellanor.pengpenggou.models.Pic;
import com.sellanor.pengpenggou.sns.SinaWeiboManager;
import com.sellanor.pengpenggou.sns.TencentManager;

import gameserver.GameServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import snsnet.SnsAuthorizeActivity;
import snsnet.SnsNetwork;

/** SNS sign-in, sharing, friends from SNS and log out, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SnsTest {

	private GameServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
	}

	/**
	 * Reads the profile the app saved after each sign-in.
	 */
	private static MyUserProfile profile() {
		return new MyUserProfile().getMySavedUserProfile(RuntimeEnvironment.getApplication());
	}

	/**
	 * The user answers the network's request (BUTTON_POSITIVE approves, BUTTON_NEGATIVE denies):
	 * in its dialog, or in its screen, whose result goes back to the starter when it asked for one.
	 */
	private static void answer(Activity starter, int button) {
		Intent started = shadowOf(starter).getNextStartedActivity();
		// When the network started its own authorization screen, that screen is built and
		// answered; otherwise the approval is the latest dialog.
		if (started != null && SnsAuthorizeActivity.class.getName().equals(started.getComponent().getClassName())) {
			// Taken before the screen is built, to know whether the starter asked for a result.
			IntentForResult r = shadowOf(starter).getNextStartedActivityForResult();
			Activity screen = Robolectric.buildActivity(SnsAuthorizeActivity.class, started).setup().get();
			click(button);
			assertTrue(screen.isFinishing());
			// A null record or a negative request code means no result was requested, so nothing
			// is delivered.
			if (r != null && r.requestCode >= 0) {
				shadowOf(starter).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
			}
		} else {
			click(button);
		}
	}

	private static void approve(Activity starter) {
		answer(starter, DialogInterface.BUTTON_POSITIVE);
	}

	private static void click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The label check proves the click lands on the network's approval dialog and not on some
		// other dialog.
		assertEquals(button == DialogInterface.BUTTON_POSITIVE ? "Approve" : "Deny", dialog.getButton(button).getText().toString());
		dialog.getButton(button).performClick();
		// Idles the main looper so work the click posted runs before the caller checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View view) {
		// Sends a single ACTION_UP at 0,0; these view groups react to touch events, not clicks.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void eachNetworkSignsInThenReusesItsToken() {
		int[] buttons = {R.id.imageButtonSina, R.id.imageButtonTencent, R.id.imageButtonRenren, R.id.imageButtonQZone};
		String[] networks = {SnsNetwork.SINA, SnsNetwork.TENCENT, SnsNetwork.RENREN, SnsNetwork.QQ};
		// Buttons and networks pair by index; the registration type sent is index + 1, so Sina is
		// "1" and QQ is "4".
		for (int i = 0; i < 4; i++) {
			InitiateActivity activity = Robolectric.buildActivity(InitiateActivity.class).setup().get();
			activity.findViewById(buttons[i]).performClick();
			approve(activity);
			// a new SNS user has no sponsor yet
			assertEquals(SponsorActivity.class.getName(), awaitNext(activity).getComponent().getClassName());
			MyUserProfile saved = profile();
			assertTrue(saved.sns_registered);
			GameServer.User user = server.userByToken(saved.token);
			assertEquals(String.valueOf(i + 1), user.registrationType);
			assertEquals(SnsNetwork.deviceUid(networks[i]), user.snsUid);
		}
		// the stored QQ token is sent again without asking: the server knows the same user
		String openid = profile().openid;
		InitiateActivity again = Robolectric.buildActivity(InitiateActivity.class).setup().get();
		// No approval is given here: the saved QQ token is used as it stands.
		again.findViewById(R.id.imageButtonQZone).performClick();
		assertEquals(SponsorActivity.class.getName(), awaitNext(again).getComponent().getClassName());
		assertEquals(openid, profile().openid);
	}

	@Test
	public void denyingSignInSendsNothing() {
		InitiateActivity activity = Robolectric.buildActivity(InitiateActivity.class).setup().get();
		activity.findViewById(R.id.imageButtonSina).performClick();
		// Sina's dialog is denied; Tencent is then tried by its screen and denied there.
		answer(activity, DialogInterface.BUTTON_NEGATIVE);
		// Tencent's screen finishes without a token; onActivityResult still looks for one
		activity.findViewById(R.id.imageButtonTencent).performClick();
		answer(activity, DialogInterface.BUTTON_NEGATIVE);
		shadowOf(Looper.getMainLooper()).idle();
		// Neither denial starts a screen, sends an initiate request or stores a Sina token.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(server.requests("initiate").isEmpty());
		assertNull(SinaWeiboManager.getAccessTokenData(activity));
	}

	@Test
	public void sharePictureToBoundNetworksAndServerThenClose() {
		signInAsAlice();
		// The first hall-of-fame picture of 20110 becomes the shared picture.
		Pic pic = new Seeker(profile()).getPicsForHallOfFame(0, 20110).get(0);
		Intent focusIntent = new Intent(RuntimeEnvironment.getApplication(), FocusPictureActivity.class);
		focusIntent.putExtra(FocusPictureActivity.PIC_TO_FOCUS, pic);
		FocusPictureActivity focus = Robolectric.buildActivity(FocusPictureActivity.class, focusIntent).setup().get();
		focus.findViewById(R.id.imageButtonShare).performClick();
		ShareCommentActivity share = Robolectric.buildActivity(ShareCommentActivity.class,
				shadowOf(focus).getNextStartedActivity()).setup().get();

		// Sina by its dialog, Tencent by its screen; Renren stays unbound
		share.findViewById(R.id.imageButtonSinaToggle).performClick();
		// An unbound network shows the not-authorized toast and asks for approval.
		assertEquals(share.getString(R.string.not_authorized), ShadowToast.getTextOfLatestToast());
		approve(share);
		// A bound toggle carries the tag "binded"; Sina's is set asynchronously, while Tencent's
		// is already set once approve returns.
		TestSupport.await(() -> "binded".equals(share.findViewById(R.id.imageButtonSinaToggle).getTag()));
		share.findViewById(R.id.imageButtonTencentToggle).performClick();
		approve(share);
		assertEquals("binded", share.findViewById(R.id.imageButtonTencentToggle).getTag());

		// Renren's share count is noted before sending, so it can be checked later that nothing
		// was posted there.
		int renrenShares = SnsNetwork.shares(SnsNetwork.RENREN).size();
		((EditText) share.findViewById(R.id.editTextComment)).setText("So cute");
		share.findViewById(R.id.imageButtonCommentNow).performClick();
		TestSupport.await(share::isFinishing);

		// Expected post text: the comment followed by the server URL, "pic/", the file name and
		// "/u1/".
		String link = "So cute" + server.url() + "pic/" + pic.getPicFileName() + "/u1/";
		for (String network : new String[] {SnsNetwork.SINA, SnsNetwork.TENCENT}) {
			List<SnsNetwork.Share> shares = SnsNetwork.shares(network);
			SnsNetwork.Share last = shares.get(shares.size() - 1);
			assertEquals(link, last.text);
			assertEquals(SnsNetwork.deviceUid(network), last.uid);
			assertTrue(last.pictureBytes > 0);
		}
		assertEquals(renrenShares, SnsNetwork.shares(SnsNetwork.RENREN).size());
		GameServer.Comment comment = server.comments.get(server.comments.size() - 1);
		assertEquals("So cute", comment.text);
		assertEquals(pic.getPicFileName(), comment.pic);
	}

	@Test
	public void addFriendsFromNetworksThenLogOutForgetsTokens() {
		signInAsAlice();
		String lily = SnsNetwork.signUp(SnsNetwork.SINA, "Lily");
		// Friends are linked to the device's own account on each network, which Alice signs in
		// with below.
		SnsNetwork.befriend(SnsNetwork.SINA, SnsNetwork.deviceUid(SnsNetwork.SINA), lily);
		String ming = SnsNetwork.signUp(SnsNetwork.TENCENT, "Ming");
		SnsNetwork.befriend(SnsNetwork.TENCENT, SnsNetwork.deviceUid(SnsNetwork.TENCENT), ming);
		// Server users whose registration type and SNS uid match those accounts, so the server can
		// follow them.
		synchronized (server) {
			server.addUser("lily", "Lily", "2", "token-lily").registrationType = "1";
			server.users.get("lily").snsUid = lily;
			server.addUser("ming", "Ming", "1", "token-ming").registrationType = "2";
			server.users.get("ming").snsUid = ming;
		}

		// on the find friends screen, Sina signs in by its dialog, then the server follows Lily
		FindFriendsActivity find = Robolectric.buildActivity(FindFriendsActivity.class).setup().get();
		touch(find.findViewById(R.id.viewGroupSearchSina));
		approve(find);
		TextView sina = find.findViewById(R.id.textViewSina);
		// The Sina label shows the number of friends added once the server has followed them.
		TestSupport.await(() -> "1 friend added".equals(sina.getText().toString()));
		assertEquals("1 friend added", ShadowToast.getTextOfLatestToast());
		// Follows are stored as "follower followee", here u1 following lily.
		assertTrue(server.follows.contains("u1 lily"));

		// on my profile, Tencent signs in by its screen, then the server follows Ming
		MyUserProfileActivity me = Robolectric.buildActivity(MyUserProfileActivity.class).setup().get();
		touch(me.findViewById(R.id.viewGroupAddTencentFriends));
		approve(me);
		TextView tencent = me.findViewById(R.id.textViewTencent);
		TestSupport.await(() -> "1 friend followed".equals(tencent.getText().toString()));
		assertTrue(server.follows.contains("u1 ming"));

		// log out forgets both tokens
		assertTrue(new TencentManager(me).isAuthorized());
		me.findViewById(R.id.buttonLogout).performClick();
		// Confirming the logout dialog returns to InitiateActivity and clears both network tokens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(InitiateActivity.class.getName(), awaitNext(me).getComponent().getClassName());
		assertNull(SinaWeiboManager.getAccessTokenData(me));
		assertFalse(new TencentManager(me).isAuthorized());
	}
}
