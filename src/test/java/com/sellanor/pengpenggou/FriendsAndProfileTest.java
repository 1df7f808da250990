/*
 * Drives the friends, profile, profile-editing, level and settings screens under Robolectric
 * against an in-process GameServer, checking widgets, the server's state and the saved profile
 * together. Each test starts from a reset server and a saved profile for Alice built in the
 * @Before method, so no test depends on another's follows or edits. Helpers open activities
 * through their full lifecycle, fake the pull-down gesture that refreshes the friend lists, and
 * read the server's follow set under its lock. Background replies are waited for with
 * TestSupport.await, while work posted to the main thread is flushed by idling the shadow looper.
 */
package com.sellanor.pengpenggou;

import static com.sellanor.pengpenggou.TestSupport.next;
import static com.sellanor.pengpenggou.TestSupport.row;
import static com.sellanor.pengpenggou.TestSupport.rows;
import static com.sellanor.pengpenggou.TestSupport.string;
import static com.sellanor.pengpenggou.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sellanor.pengpenggou.models.DBProvider;
import com.sellanor.pengpenggou.models.MyUserProfile;

import gameserver.GameServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Friends, someone's profile, my profile, editing it, my level, settings. */
@RunWith(RobolectricTestRunner.class)
public class FriendsAndProfileTest {

	/**
	 * The server reset for each test; tests read its follows, queue canned answers on it and look
	 * users up by token.
	 */
	private GameServer server;
	private Application app;

	/** Alice of the server's seed, as the app keeps her after registering. */
	@Before
	public void signInAsAlice() {
		// Resetting before signing in puts the seed's users and follows back, such as Bob and Chen
		// following Alice.
		server = TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		MyUserProfile me = TestSupport.signInAsAlice();
		// These values are set explicitly because the assertions rest on them: gender "2" is
		// spinner position 2 and the female icon, 1990-5-21 gives the age and birth spinners, and
		// levelIndex 30 is LV2.
		me.username = "Alice";
		me.gender = "2";
		me.dateOfBirthYear = 1990;
		me.dateOfBirthMonth = 5;
		me.dateOfBirthDay = 21;
		me.levelIndex = 30;
		me.picFile = "avatar_u1.png";
		// Saved so that every activity reading the stored profile sees these values.
		me.saveMyUserProfile(app);
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so its views are
		// laid out and clickable when it is returned.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Fakes pull-to-refresh: a press at y 10, a drag to y 1500 and a release there, with event
	 * times 0, 10 and 20 so the gesture is in order; the long drag is what lets the release start
	 * a refresh.
	 */
	private static void pullDown(ListView list) {
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 1500, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 1500, 0));
	}

	/**
	 * Follows are kept as "follower followee" strings, so follows("u1", "u2") asks whether u1
	 * follows u2; the lock is held because the server is also touched while the app's requests are
	 * served.
	 */
	private boolean follows(String a, String b) {
		synchronized (server) {
			return server.follows.contains(a + " " + b);
		}
	}

	/**
	 * Walks the friends screen end to end: followees loaded and stored, removal after
	 * confirmation, the followers tab, then adding through find-by-name with one refused attempt
	 * in between.
	 */
	@Test
	public void friendsFollowRemoveAddBackAndFindByName() {
		// the tool bar's item 4 opens the friends from my profile
		MyUserProfileActivity profile = open(MyUserProfileActivity.class, null);
		// Lets the profile screen's posted work run so its tool bar popup is showing before item 4
		// is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tool_bar_item4).performClick();
		FriendsActivity friends = next(profile, FriendsActivity.class);
		ListView list = friends.findViewById(R.id.pulldownview);
		// No rows are loaded until a pull-down, so the empty-state image is visible.
		TestSupport.await(() -> rows(list) == 0);
		assertEquals(View.VISIBLE, friends.findViewById(R.id.imageViewEmpty).getVisibility());

		// pulled down: my followees from the server, kept in the DB
		pullDown(list);
		TestSupport.await(() -> rows(list) == 1);
		View bob = row(list, 0);
		assertEquals("Bob", ((TextView) bob.findViewById(R.id.textViewUsername)).getText().toString());
		// Shown as both_followed because Bob also follows Alice in the seed.
		assertEquals(string(R.string.both_followed), ((TextView) bob.findViewById(R.id.textViewHint)).getText());
		assertEquals(1, DBProvider.getInstance(app).fetchUserProfileAsMyFollowees().size());

		// removed after the confirm dialog
		bob.findViewById(R.id.imageButtonAdd).performClick();
		// The remove button only opens a dialog; the confirm button in it drops the row and the
		// server's follow, with no wait needed for the row.
		ShadowDialog.getLatestDialog().findViewById(R.id.imageButtonConfirmRemove).performClick();
		assertEquals(0, rows(list));
		assertFalse(follows("u1", "u2"));

		// an empty refresh ends too
		pullDown(list);
		// With no followees left the refresh gets nothing; waiting for the header's idle tip shows
		// such a refresh still completes.
		TestSupport.await(() -> "Pull down to refresh".equals(text(friends, R.id.head_tipsTextView)));

		// my followers: Bob and Chen; Chen is added back
		friends.findViewById(R.id.buttonMyFollower).performClick();
		// The tab switch posts work to the main looper, which must run before the pull-down so it
		// refreshes the followers list.
		shadowOf(Looper.getMainLooper()).idle();
		pullDown(list);
		TestSupport.await(() -> rows(list) == 2);
		// Row order is not fixed, so Chen is found by name; Chen, not yet followed back, is the
		// one with a visible add button.
		for (int i = 0; i < 2; i++) {
			View r = row(list, i);
			if ("Chen".equals(((TextView) r.findViewById(R.id.textViewUsername)).getText().toString())) {
				assertEquals(View.VISIBLE, r.findViewById(R.id.imageButtonAdd).getVisibility());
				r.findViewById(R.id.imageButtonAdd).performClick();
			}
		}
		TestSupport.await(() -> follows("u1", "u3"));

		// find friends by name: an empty name is refused, "bo" finds Bob, who is followed again
		friends.findViewById(R.id.imageButtonFindFriend).performClick();
		FindFriendsActivity find = next(friends, FindFriendsActivity.class);
		View byName = find.findViewById(R.id.viewGroupSearchByName);
		// Taps the search-by-name entry with a raw down and up pair inside its bounds.
		byName.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		byName.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		FindFriendsByNameActivity search = next(find, FindFriendsByNameActivity.class);
		// With the name field still empty the search is refused at once with a toast.
		search.findViewById(R.id.imageButtonSearch).performClick();
		assertEquals(string(R.string.friend_name_empty), ShadowToast.getTextOfLatestToast());
		((EditText) search.findViewById(R.id.editTextName)).setText("bo");
		search.findViewById(R.id.imageButtonSearch).performClick();
		ListView found = search.getListView();
		TestSupport.await(() -> rows(found) == 1);
		View row = row(found, 0);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.textViewUsername)).getText().toString());
		// a refused add says so and keeps the button
		server.answer("add_followee_list", 200, "0");
		row.findViewById(R.id.imageButtonAdd).performClick();
		TestSupport.await(() -> string(R.string.failed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageButtonAdd).getVisibility());
		// Clearing the canned answers lets the next add reach the server's normal handling.
		synchronized (server) {
			server.answers.clear();
		}
		row.findViewById(R.id.imageButtonAdd).performClick();
		TestSupport.await(() -> string(R.string.add_friend_succeed).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(follows("u1", "u2"));
		assertEquals(string(R.string.added_with_success), ((TextView) row.findViewById(R.id.textViewHint)).getText());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.imageButtonAdd).getVisibility());
		// the row, shown again for a user, offers the add button
		found.getAdapter().getView(0, row, found);
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageButtonAdd).getVisibility());
	}

	/**
	 * Follows Chen from his profile screen, unfollows him after confirmation, then checks a
	 * refused follow leaves the screen as it was.
	 */
	@Test
	public void followAndUnfollowSomeone() {
		FriendsActivity friends = open(FriendsActivity.class, null);
		friends.findViewById(R.id.buttonMyFollower).performClick();
		ListView list = friends.findViewById(R.id.pulldownview);
		pullDown(list);
		TestSupport.await(() -> rows(list) == 2);
		// Picks Chen's row whichever position the server gave it.
		View chen = row(list, 0);
		if (!"Chen".equals(((TextView) chen.findViewById(R.id.textViewUsername)).getText().toString())) {
			chen = row(list, 1);
		}
		// The avatar, not the whole row, opens the other user's profile.
		chen.findViewById(R.id.imageViewUserPic).performClick();
		UserProfileActivity other = next(friends, UserProfileActivity.class);
		assertEquals("Chen", text(other, R.id.textViewUsername));
		assertEquals(string(R.string.not_followed_yet), text(other, R.id.textViewFollowHint));

		// follow: Chen follows me too
		other.findViewById(R.id.textViewRemoveOrAddFriend).performClick();
		// The follow runs in the background; the button turning to remove_followee marks that its
		// reply was handled.
		TestSupport.await(() -> string(R.string.remove_followee).equals(text(other, R.id.textViewRemoveOrAddFriend)));
		// both_followed because Chen already follows Alice, as the followers list showed.
		assertEquals(string(R.string.both_followed), text(other, R.id.textViewFollowHint));
		assertTrue(follows("u1", "u3"));

		// unfollow after the confirm dialog
		other.findViewById(R.id.textViewRemoveOrAddFriend).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.imageButtonConfirmRemove).performClick();
		TestSupport.await(() -> string(R.string.add_followee).equals(text(other, R.id.textViewRemoveOrAddFriend)));
		assertFalse(follows("u1", "u3"));

		// a refusal from the server changes nothing
		server.answer("add_followee_list", 200, "0");
		// The toast is awaited before the hint is checked, so the refused reply has been handled
		// by then.
		other.findViewById(R.id.textViewRemoveOrAddFriend).performClick();
		TestSupport.await(() -> string(R.string.failed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(string(R.string.not_followed_yet), text(other, R.id.textViewFollowHint));
	}

	@Test
	public void myProfileLinksAndLogOut() {
		MyUserProfileActivity me = open(MyUserProfileActivity.class, null);
		assertEquals("Alice", text(me, R.id.textViewUsername));
		// The expected age counts years only, leaving out the May 21 birthday.
		int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
		assertEquals(age + string(R.string.age_suffix), text(me, R.id.textViewUserAge));
		assertEquals(R.drawable.avatar_female,
				shadowOf(((ImageView) me.findViewById(R.id.imageViewGenderIcon)).getDrawable()).getCreatedFromResId());
		// A second of main-looper time is allowed before the level text is read; levelIndex 30
		// shows as LV2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("LV2", text(me, R.id.textViewUserLevel));

		// Each pair maps a view to its index in targets; played duels and uploaded pictures both
		// open PlayRecordActivity, told apart by the status extra, 2 for pictures.
		int[][] links = { { R.id.imageViewLevelVeil, 0 }, { R.id.imageButtonUserSettings, 1 },
				{ R.id.imageButtonEditUserProfile, 2 }, { R.id.imageViewPlayedDuels, 3 }, { R.id.imageViewUploadedPic, 3 } };
		Class<?>[] targets = { DisplayUserLevelActivity.class, SettingsActivity.class, EditUserDataActivity.class,
				PlayRecordActivity.class };
		for (int[] link : links) {
			me.findViewById(link[0]).performClick();
			// getNextStartedActivity consumes the intent, so each click is checked only against
			// its own start.
			Intent intent = shadowOf(me).getNextStartedActivity();
			assertEquals(targets[link[1]].getName(), intent.getComponent().getClassName());
			if (link[0] == R.id.imageViewUploadedPic) {
				assertEquals(2, intent.getIntExtra("status", 0));
			}
		}

		// log out: confirmed, the profile and the DB are emptied, back to the start
		DBProvider.getInstance(app).insertOrUpdateUserProfile(new MyUserProfile().getMySavedUserProfile(app));
		me.findViewById(R.id.buttonLogout).performClick();
		// Logout is confirmed through an AlertDialog; its positive button carries it out.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(InitiateActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
		assertTrue(me.isFinishing());
		assertEquals(string(R.string.logOutMessageToast), ShadowToast.getTextOfLatestToast());
		MyUserProfile after = new MyUserProfile().getMySavedUserProfile(app);
		// token and openid end up as empty strings, not null.
		assertEquals("", after.token);
		assertEquals("", after.openid);
		assertEquals(null, DBProvider.getInstance(app).fetchUserProfileByOpenid("u1"));
	}

	@Test
	public void unregisteredUserCannotEdit() {
		// A profile with empty token and password counts as unregistered, so editing gives a toast
		// and starts no activity.
		MyUserProfile me = new MyUserProfile().getMySavedUserProfile(app);
		me.token = "";
		me.password = "";
		me.saveMyUserProfile(app);
		MyUserProfileActivity activity = open(MyUserProfileActivity.class, null);
		activity.findViewById(R.id.imageButtonEditUserProfile).performClick();
		assertEquals(string(R.string.unregistered_user), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void editNicknameGenderBirthAndAvatar() throws Exception {
		MyUserProfileActivity me = open(MyUserProfileActivity.class, null);
		me.findViewById(R.id.imageButtonEditUserProfile).performClick();
		EditUserDataActivity edit = next(me, EditUserDataActivity.class);
		EditText nickname = edit.findViewById(R.id.editTextNickname);
		Spinner gender = edit.findViewById(R.id.spinnerGender);
		Spinner[] birth = { edit.findViewById(R.id.spinnerYear), edit.findViewById(R.id.spinnerMonth),
				edit.findViewById(R.id.spinnerDate) };
		assertEquals("Alice", nickname.getText().toString());
		assertEquals(2, gender.getSelectedItemPosition());
		assertEquals("1990 5 21", birth[0].getSelectedItem() + " " + birth[1].getSelectedItem() + " "
				+ birth[2].getSelectedItem());

		// each missing field gives its toast, in order
		// the commit button's handler
		Runnable save = () -> edit.onClickToCommitChange(null);
		nickname.setText("");
		save.run();
		assertEquals(string(R.string.need_nickname), ShadowToast.getTextOfLatestToast());
		nickname.setText("Alicia");
		Spinner[] fields = { gender, birth[0], birth[1], birth[2] };
		int[] toasts = { R.string.need_gender, R.string.need_birth_year, R.string.need_birth_month,
				R.string.need_birth_date };
		// Position 0 of each spinner is the empty choice, so each pass blanks one field and
		// restores it afterwards; every save then sees exactly one missing field, in gender, year,
		// month, date order.
		for (int i = 0; i < fields.length; i++) {
			int kept = fields[i].getSelectedItemPosition();
			fields[i].setSelection(0);
			save.run();
			assertEquals(string(toasts[i]), ShadowToast.getTextOfLatestToast());
			fields[i].setSelection(kept);
		}

		// a name another user holds is refused
		nickname.setText("Bob");
		save.run();
		// The clash is found by the server, so the nickname error is awaited; the server's user
		// still holds "Alice".
		TestSupport.await(() -> nickname.getError() != null);
		assertEquals(string(R.string.username_tied_up), nickname.getError().toString());
		assertEquals("Alice", server.userByToken("token-alice").username);

		// a new avatar: the gallery's crop result as Android returns it; the form keeps its edits
		nickname.setText("Alicia");
		gender.setSelection(1);
		// Opens the picture-source dialog and picks the gallery; the started intent names the crop
		// output in EXTRA_OUTPUT.
		edit.onClickToChangeUserIcon(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.imageButtonGetGalleryPicture).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivity();
		Uri cropped = pick.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		// A 30 by 30 PNG is registered with the shadow content resolver at that Uri, so the
		// activity reads it back as the cropped picture.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(app.getContentResolver()).registerInputStream(cropped, new ByteArrayInputStream(png.toByteArray()));
		// The result intent is empty because the picture is found through the Uri given in the
		// request, not the result's data.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent());
		assertEquals("changed", edit.findViewById(R.id.imageViewUserIcon).getTag());
		// Resuming after the result is where a form could reload the saved profile; the save below
		// shows Alicia and gender 1 survive it.
		edit.onResume();

		save.run();
		// Finishing is awaited since the edit and the avatar upload go to the server in the
		// background.
		TestSupport.await(edit::isFinishing);
		assertEquals(string(R.string.edit_user_data_succeed), ShadowToast.getTextOfLatestToast());
		GameServer.User alice = server.userByToken("token-alice");
		// The birth date reaches the server as year-month-day without zero padding.
		assertEquals("Alicia 1 1990-5-21", alice.username + " " + alice.gender + " " + alice.dateOfBirth);
		// The new avatar is stored on the server under the user's new picFile, and the same name
		// is saved locally.
		assertNotNull(server.avatarBytes.get(alice.picFile));
		MyUserProfile saved = new MyUserProfile().getMySavedUserProfile(app);
		assertEquals("Alicia 1 " + alice.picFile, saved.username + " " + saved.gender + " " + saved.picFile);
	}

	@Test
	public void myLevel() {
		MyUserProfileActivity me = open(MyUserProfileActivity.class, null);
		me.findViewById(R.id.imageViewLevelVeil).performClick();
		DisplayUserLevelActivity level = next(me, DisplayUserLevelActivity.class);
		assertEquals("LV2", text(level, R.id.textViewUserLevel));
		assertEquals("2", text(level, R.id.textViewCurrentLevel));
		// levelIndex 30 from the @Before profile falls in level 2.
		assertEquals("30", text(level, R.id.textViewLevelIndex));
		// level 2 ends at 45 points
		assertEquals("15", text(level, R.id.textViewUpExp));
		// A back key press sent through dispatchKeyEvent finishes the screen.
		level.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(level.isFinishing());
	}

	@Test
	public void settingsShowTheDisclaimer() throws Exception {
		MyUserProfileActivity me = open(MyUserProfileActivity.class, null);
		me.findViewById(R.id.imageButtonUserSettings).performClick();
		SettingsActivity settings = next(me, SettingsActivity.class);
		try (InputStream in = app.getAssets().open("Disclaimer.txt")) {
			// The \\A delimiter makes Scanner return the whole asset as one token; the length
			// check keeps an empty asset from making the comparison pass trivially.
			String disclaimer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			assertTrue(disclaimer.length() > 100);
			assertEquals(disclaimer, text(settings, R.id.textViewDisclaimer));
		}
	}
}
