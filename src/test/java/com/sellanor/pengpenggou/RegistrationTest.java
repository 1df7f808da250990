/*
 * Walks a new user from the home screen's splash through the tutorial pages to InitiateActivity,
 * then checks three paths: trying without registration, the toast for each kind of failed
 * registration, and setting or skipping a sponsor. The GameServer from TestSupport.server records
 * each request by route, so the tests assert on request params. They can also force error replies
 * with answer or cut the connection with stop. MyUserProfile.getMySavedUserProfile reads back what
 * the app stored.
 */
package com.sellanor.pengpenggou;

import static com.sellanor.pengpenggou.TestSupport.awaitNext;
import static com.sellanor.pengpenggou.TestSupport.string;
import static com.sellanor.pengpenggou.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.sellanor.pengpenggou.models.MyUserProfile;

import gameserver.GameServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Registering without SNS and the sponsor, from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	private GameServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
	}

	/** The app's start for a new user: splash, the three tutorial pages, then InitiateActivity. */
	private InitiateActivity initiateFromStart() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Advances the main looper by 2000 ms so work the splash posted within that time runs
		// before the tutorial taps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// Three taps step through the tutorial pages; after the last one, home has started
		// InitiateActivity, whose intent is taken next.
		for (int i = 0; i < 3; i++) {
			home.findViewById(R.id.imageViewSplashScreen).performClick();
		}
		Intent next = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(InitiateActivity.class, next).setup().get();
	}

	private static void awaitToast(int text) {
		// Resolves the resource once; the wait then compares each latest toast with it.
		String wanted = string(text);
		TestSupport.await(() -> wanted.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void tryWithoutRegistrationRegistersAndPlays() {
		InitiateActivity initiate = initiateFromStart();
		initiate.findViewById(R.id.imageButtonTryPlay).performClick();
		Intent next = awaitNext(initiate);

		assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
		// The extra tells play it was opened right after registration, which makes it show the
		// tutorial overlay.
		assertTrue(next.getBooleanExtra("start_after_registration", false));
		assertTrue(initiate.isFinishing());
		GameServer.Request request = server.requests("initiate").get(0);
		// Registration type "0" is the path without any SNS account.
		assertEquals("0", request.params.get("registration_type"));
		assertEquals(initiate.getPackageName(), request.params.get("package_name"));
		// The saved token must name a server user whose openid and username match the saved ones.
		MyUserProfile saved = new MyUserProfile().getMySavedUserProfile(initiate);
		GameServer.User user = server.userByToken(saved.token);
		assertEquals(user.openid, saved.openid);
		assertEquals(user.username, saved.username);

		// play opens on the first tutorial; a tap hides it, and the first pick shows the second
		PlayActivity play = Robolectric.buildActivity(PlayActivity.class, next).setup().get();
		View front = play.findViewById(R.id.imageViewSplashScreen);
		assertEquals(View.VISIBLE, front.getVisibility());
		assertEquals(R.drawable.tutorial_1, shadowOf(front.getBackground()).getCreatedFromResId());
		front.performClick();
		assertEquals(View.GONE, front.getVisibility());
		TestSupport.await(() -> text(play, R.id.textViewComment1).startsWith("picture "));
		// The first pick brings the overlay back with the second tutorial image.
		play.imageViewDuelPic1.performClick();
		assertEquals(View.VISIBLE, front.getVisibility());
		assertEquals(R.drawable.tutorial_2, shadowOf(front.getBackground()).getCreatedFromResId());
		front.performClick();
		assertEquals(View.GONE, front.getVisibility());
	}

	@Test
	public void failedRegistrationShowsToast() {
		InitiateActivity initiate = initiateFromStart();
		// a request with no registration type is refused
		initiate.onGetUserData(null);
		// The package name is sent even on the refused request.
		awaitToast(R.string.fail_connect_to_server);
		assertEquals(initiate.getPackageName(), server.requests("initiate").get(0).params.get("package_name"));

		// The same toast text is awaited again; without clearing, the earlier toast would end the
		// wait at once.
		ShadowToast.reset();
		// Forces a 500 reply on initiate, so the debug-mode request reaches the server but fails.
		server.answer("initiate", 500, "");
		initiate.onDebugMode(null);
		awaitToast(R.string.fail_connect_to_server);
		// Two requests: the refused one and the one answered with 500.
		assertEquals(2, server.requests("initiate").size());

		ShadowToast.reset();
		// With the server stopped, the request cannot connect at all; the same toast appears, no
		// activity starts and no token is saved.
		server.stop();
		initiate.onDebugMode(null);
		awaitToast(R.string.fail_connect_to_server);
		assertNull(shadowOf(initiate).getNextStartedActivity());
		assertEquals("", new MyUserProfile().getMySavedUserProfile(initiate).token);
	}

	@Test
	public void sponsorByName() {
		InitiateActivity initiate = initiateFromStart();
		initiate.findViewById(R.id.imageButtonTryPlay).performClick();
		awaitNext(initiate);
		SponsorActivity sponsor = Robolectric.buildActivity(SponsorActivity.class).setup().get();
		EditText name = sponsor.findViewById(R.id.sponsor_name);

		// An empty name is rejected on the device with a toast and sends no request.
		sponsor.findViewById(R.id.sponsor_button_set_sponsor).performClick();
		assertEquals(string(R.string.sponsor_no_name_provided), ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.requests("set_my_sponsor").size());

		name.setText("Nobody");
		sponsor.findViewById(R.id.sponsor_button_set_sponsor).performClick();
		// An unknown sponsor name is refused by the server and keeps the user on this screen.
		awaitToast(R.string.sponsor_error_name);
		assertNull(shadowOf(sponsor).getNextStartedActivity());

		name.setText("LotusShop");
		sponsor.findViewById(R.id.sponsor_button_set_sponsor).performClick();
		Intent next = awaitNext(sponsor);
		assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(string(R.string.sponsor_success), ShadowToast.getTextOfLatestToast());
		String token = new MyUserProfile().getMySavedUserProfile(sponsor).token;
		// The server stores the sponsor on the user found by the saved token.
		assertEquals("LotusShop", server.userByToken(token).sponsor);

		// "no sponsor" goes on to play once
		SponsorActivity skip = Robolectric.buildActivity(SponsorActivity.class).setup().get();
		// Skipping starts play exactly once; the second getNextStartedActivity returns null.
		skip.findViewById(R.id.sponsor_button_go).performClick();
		assertEquals(PlayActivity.class.getName(), shadowOf(skip).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(skip).getNextStartedActivity());

		SponsorActivity offline = Robolectric.buildActivity(SponsorActivity.class).setup().get();
		// The server stops after the screen is built, so only the set-sponsor request fails, with
		// the connection-error toast.
		server.stop();
		((EditText) offline.findViewById(R.id.sponsor_name)).setText("LotusShop");
		offline.findViewById(R.id.sponsor_button_set_sponsor).performClick();
		awaitToast(R.string.sponsor_error_connection);
	}
}
