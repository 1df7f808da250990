package com.sellanor.pengpenggou;

import static com.sellanor.pengpenggou.TestSupport.next;
import static com.sellanor.pengpenggou.TestSupport.nextIntent;
import static com.sellanor.pengpenggou.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.models.DBProvider;
import com.sellanor.pengpenggou.models.MyUserProfile;
import com.sellanor.pengpenggou.models.Pic;
import com.sellanor.pengpenggou.models.PicUpdatesController;
import com.sellanor.pengpenggou.uploadpicture.UploadPictureFailActivity;
import com.sellanor.pengpenggou.uploadpicture.UploadPictureService;
import com.sellanor.pengpenggou.uploadpicture.UploadPictureSucceedActivity;

import gameserver.GameServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Uploading a picture (now or in the background) and my pictures with their updates. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	private GameServer server;
	private Application app;

	/** Dora, a user of the server who owns no picture yet, as the app keeps her after registering. */
	@Before
	public void signInAsDora() throws Exception {
		// TestSupport.reset also empties the app's database, so pictures from an earlier test
		// never appear in Dora's list.
		server = TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		// the controller is one per process and keeps the first screen it was made for
		Field controller = PicUpdatesController.class.getDeclaredField("picUpdatesController");
		controller.setAccessible(true);
		// Clearing the static field through reflection makes the next my-pictures screen create
		// its own controller instead of reusing one tied to an earlier test's screen.
		controller.set(null, null);
		synchronized (server) {
			// The server knows Dora by the same openid and token the saved profile below uses, so
			// requests signed with her token match a known user.
			server.addUser("u9", "Dora", "2", "token-dora");
		}
		MyUserProfile me = new MyUserProfile().getMySavedUserProfile(app);
		me.openid = "u9";
		me.username = "Dora";
		me.token = "token-dora";
		me.sns_registered = true;
		me.saveMyUserProfile(app);
	}

	/** From the app's start: play, its menu, then the tool bar's item 6. */
	private ActivityController<UserPicListsActivity> myPictures() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Play is built from the intent home recorded, so it receives whatever extras home put on
		// it.
		Activity play = Robolectric.buildActivity(PlayActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		play.findViewById(R.id.imageViewShowMenu).performClick();
		// The menu pop-up may only appear after the looper runs, so the wait idles until
		// Robolectric has recorded it.
		TestSupport.await(() -> shadowOf(app).getLatestPopupWindow() != null);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tool_bar_item6).performClick();
		// nextIntent fails the test if play started anything other than the pictures screen.
		return Robolectric.buildActivity(UserPicListsActivity.class, nextIntent(play, UserPicListsActivity.class)).setup();
	}

	/**
	 * File names in the grid adapter's order; the list is empty when the adapter has no items.
	 */
	private static List<String> shown(UserPicListsActivity pics) {
		GridView grid = pics.findViewById(R.id.gridViewPicLists);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			names.add(((Pic) grid.getAdapter().getItem(i)).getPicFileName());
		}
		return names;
	}

	private CreatePictureActivity openCreatePicture(UserPicListsActivity pics) {
		ArrayList<View> found = new ArrayList<View>();
		// The create button is matched only by its content description; get(0) throws if no view
		// carries that text.
		pics.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.create_picture),
				View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
		return next(pics, CreatePictureActivity.class);
	}

	/**
	 * Gallery (or camera, then its shot to the cropper), then the cropper writes a 650x500 JPEG to
	 * the file it was given and answers OK.
	 */
	private void pickPicture(CreatePictureActivity create, int colour, boolean camera) {
		create.findViewById(R.id.imageButtonAddPicture).performClick();
		ShadowDialog.getLatestDialog().findViewById(camera ? R.id.imageButtonTakePicture
				: R.id.imageButtonGetGalleryPicture).performClick();
		IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
		Uri output = pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (camera) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.intent.getAction());
			// The camera answers with no data, so the app must read the shot from the output URI
			// and then send that same URI to the cropper, as the next assertions check.
			shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, null);
			pick = shadowOf(create).getNextStartedActivityForResult();
			assertEquals("com.android.camera.action.CROP", pick.intent.getAction());
			assertEquals(output, pick.intent.getData());
		} else {
			assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		}
		// Both paths ask for a width of 650 and must write to the URI the test reads back.
		assertEquals(650, pick.intent.getIntExtra("outputX", 0));
		assertEquals(output, pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		Bitmap photo = Bitmap.createBitmap(650, 500, Bitmap.Config.ARGB_8888);
		photo.eraseColor(colour);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		// The content resolver will return these JPEG bytes when the app opens the output URI,
		// standing in for the cropper's file.
		shadowOf(app.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(jpeg.toByteArray()));
		shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(output));
	}

	/** Fills the form and answers the upload dialog with the button given. */
	private void upload(CreatePictureActivity create, String comment, int how) {
		((EditText) create.findViewById(R.id.create_pic_comment)).setText(comment);
		// The counter shows characters typed out of 40, for example "My new shoes" gives "12/40".
		assertEquals(comment.length() + "/40", text(create, R.id.textViewTextNum));
		create.findViewById(R.id.upload_button).performClick();
		// The dialog button id chooses the path: upload now, or upload in the background through
		// the service.
		ShadowDialog.getLatestDialog().findViewById(how).performClick();
	}

	/** The service the app started, found through the manifest as Android would, then run. */
	private Intent runStartedService() {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(StaticDef.UPLOAD_PICTURE_ACTION, started.getAction());
		// Resolving the action through the package manager checks that the manifest maps it to
		// UploadPictureService, as Android would.
		assertEquals(UploadPictureService.class.getName(),
				app.getPackageManager().resolveService(started, 0).serviceInfo.name);
		// handleIntent runs the upload synchronously on the test thread, so its effects are
		// visible as soon as this returns.
		Robolectric.buildIntentService(UploadPictureService.class, started).create().handleIntent();
		return started;
	}

	/** The screen the upload notification opens. */
	private Intent notificationTarget() {
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		// Only the first notification is read; getSavedIntent unwraps the PendingIntent it will
		// fire.
		return shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
	}

	/**
	 * The first of Dora's pictures with this comment on the server, or null when there is none.
	 */
	private GameServer.Picture uploaded(String comment) {
		synchronized (server) {
			for (GameServer.Picture pic : server.pictures.values()) {
				if ("u9".equals(pic.owner) && comment.equals(pic.comment)) {
					return pic;
				}
			}
		}
		return null;
	}

	@Test
	public void uploadNowAndInBackground() {
		ActivityController<UserPicListsActivity> controller = myPictures();
		UserPicListsActivity pics = controller.get();
		// A user with no pictures sees the empty-album text.
		assertEquals(View.VISIBLE, pics.findViewById(R.id.textViewEmptyAlbum).getVisibility());
		CreatePictureActivity create = openCreatePicture(pics);
		// The veil stays hidden because the saved profile has a token; the no-token test below
		// shows it.
		assertEquals(View.GONE, create.findViewById(R.id.textViewVeil).getVisibility());

		// the category from the chooser's two levels: Fashion, Shoes
		create.findViewById(R.id.imageButtonSelectCategory).performClick();
		IntentForResult forCategory = shadowOf(create).getNextStartedActivityForResult();
		assertEquals(ChooseCategoryActivity.REQUEST_CATEGORY, forCategory.requestCode);
		ChooseCategoryActivity choose = Robolectric.buildActivity(ChooseCategoryActivity.class, forCategory.intent)
				.setup().get();
		// The chooser is not linked to the create screen by Robolectric, so the calling activity
		// is set by hand; clearing recorded starts lets the later null check see only what the
		// chooser starts.
		shadowOf(choose).setCallingActivity(create.getComponentName());
		shadowOf(app).clearNextStartedActivities();
		ListView levels = choose.findViewById(R.id.listView);
		levels.performItemClick(null, 0, 0);
		levels.performItemClick(null, 1, 0);
		// the chooser hands the category back and opens no game over the form
		assertTrue(choose.isFinishing());
		assertNull(shadowOf(choose).getNextStartedActivity());
		// The chooser's result code and intent are delivered to the create screen by hand.
		shadowOf(create).receiveResult(forCategory.intent, shadowOf(choose).getResultCode(),
				shadowOf(choose).getResultIntent());
		assertEquals("Shoes", text(create, R.id.textViewCategory));

		int blue = Color.rgb(0x3a, 0x7b, 0xd5);
		pickPicture(create, blue, false);
		Bitmap shown = ((BitmapDrawable) ((ImageView) create.findViewById(R.id.create_pic_view)).getDrawable()).getBitmap();
		assertEquals(650, shown.getWidth());
		// The centre pixel read back from the screen is the reference rather than the blue given,
		// since JPEG encoding can shift colour values.
		int picked = shown.getPixel(325, 250);

		// upload now: the progress dialog counts the bytes sent, the server keeps the picture
		upload(create, "My new shoes", R.id.imageButtonUploadNow);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		TestSupport.await(() -> app.getString(R.string.upload_succeed).equals(ShadowToast.getTextOfLatestToast()));
		// Full progress and a dismissed dialog show the upload ran to completion before the
		// success toast.
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		GameServer.Picture now = uploaded("My new shoes");
		// The server stores 20120 as the category for the chooser's Shoes.
		assertEquals(20120, now.category);
		Bitmap sent = BitmapFactory.decodeByteArray(now.bytes, 0, now.bytes.length);
		assertEquals(picked, sent.getPixel(325, 250));
		// the form is empty again: Upload without a new picture is refused
		create.findViewById(R.id.upload_button).performClick();
		// After a successful upload the form is cleared, so a second click has no picture and is
		// refused with this toast.
		assertEquals("The data is not filled correctly!", ShadowToast.getTextOfLatestToast());

		// in the background: the service uploads, the notification opens the success screen
		pickPicture(create, Color.rgb(0x2e, 0x9e, 0x5b), true);
		// Mixed-script text checks that non-ASCII comments reach the server and the success screen
		// unchanged.
		upload(create, "Second 第二 pair", R.id.imageButtonUploadBackground);
		runStartedService();
		assertEquals(20120, uploaded("Second 第二 pair").category);
		UploadPictureSucceedActivity succeed = Robolectric.buildActivity(UploadPictureSucceedActivity.class,
				notificationTarget()).setup().get();
		assertEquals("Comment: Second 第二 pair", text(succeed, R.id.succeed_pic_comment));
		assertEquals("Category: 20120", text(succeed, R.id.succeed_category_id));

		// back on my pictures, both come from the DB
		create.finish();
		// Pausing and resuming makes the list reload from the database, which now holds both
		// uploads.
		controller.pause().resume();
		assertEquals(View.GONE, pics.findViewById(R.id.textViewEmptyAlbum).getVisibility());
		List<String> names = shown(pics);
		assertEquals(2, names.size());
		assertTrue(names.contains(now.name));
	}

	@Test
	public void refusedUploadFailsThenRetrySucceeds() {
		synchronized (server) {
			// The server answers with HTTP 200 but an error body, so the app must treat the upload
			// as failed even though the request succeeded.
			server.answer("upload_picture", 200, StaticDef.RESPONSE_UPLOAD_PICTURE_ERROR_ONE);
		}
		CreatePictureActivity create = openCreatePicture(myPictures().get());
		pickPicture(create, Color.RED, false);
		upload(create, "Refused", R.id.imageButtonUploadNow);
		TestSupport.await(() -> app.getString(R.string.upload_fail).equals(ShadowToast.getTextOfLatestToast()));

		pickPicture(create, Color.RED, false);
		upload(create, "Refused twice", R.id.imageButtonUploadBackground);
		runStartedService();
		// A refused background upload must leave nothing in the app's database.
		assertTrue(DBProvider.getInstance(app).fetchMyPics(new MyUserProfile().getMySavedUserProfile(app), 0, 20).isEmpty());
		UploadPictureFailActivity fail = Robolectric.buildActivity(UploadPictureFailActivity.class, notificationTarget())
				.setup().get();
		synchronized (server) {
			// With the canned answers cleared, the retry is handled normally by the server.
			server.answers.clear();
		}
		fail.findViewById(R.id.fail_retry_button).performClick();
		assertTrue(fail.isFinishing());
		Intent retried = runStartedService();
		// The retry's service intent carries Dora's token again.
		assertEquals("token-dora", retried.getStringExtra(StaticDef.TOKEN));
		assertEquals(1, DBProvider.getInstance(app).fetchMyPics(new MyUserProfile().getMySavedUserProfile(app), 0, 20).size());
		// No category was chosen in this test, and the server records 1 for it.
		assertEquals(1, uploaded("Refused twice").category);
	}

	@Test
	public void noTokenSeesTheVeilAndCannotUpload() {
		MyUserProfile me = new MyUserProfile().getMySavedUserProfile(app);
		me.token = "";
		me.saveMyUserProfile(app);
		// The screen is built with no intent and opened directly, skipping my pictures.
		CreatePictureActivity create = Robolectric.buildActivity(CreatePictureActivity.class).setup().get();
		assertEquals(View.VISIBLE, create.findViewById(R.id.textViewVeil).getVisibility());
		assertFalse(create.findViewById(R.id.imageButtonAddPicture).isEnabled());
		create.findViewById(R.id.create_pic_view).performClick();
		create.findViewById(R.id.upload_button).performClick();
		// Neither click may open a dialog while the veil is up.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void myPicturesShowTheServersUpdatesWhileOnScreen() {
		// someone picked Dora's picture in a duel
		synchronized (server) {
			server.addPicture("dora_1.png", 20310, "u9");
			server.addDuel("dd_1", "dora_1.png", "p20310_2.png", "Which cat is cuter");
			// u2 picks Dora's picture in the first duel and the other picture in the second,
			// giving one win in two duels as the cell shows below.
			server.vote("u2", "dd_1", "dora_1.png");
			server.addDuel("dd_2", "dora_1.png", "p20310_1.png", "Which cat is cuter");
			server.vote("u2", "dd_2", "p20310_1.png");
		}
		ActivityController<UserPicListsActivity> controller = myPictures();
		UserPicListsActivity pics = controller.get();
		TextView notice = pics.findViewById(R.id.textViewNewDuels);
		assertEquals(View.GONE, notice.getVisibility());

		// the first poll asks the server, the next one shows what came back
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		// The fifteen-second idle reaches the first poll; the wait lets its answer land in the
		// database.
		TestSupport.await(() -> !DBProvider.getInstance(app).fetchMyPics(new MyUserProfile().getMySavedUserProfile(app), 0, 20).isEmpty());
		assertEquals(1, server.requests(StaticDef.REQUEST_UPDATES_ON_MY_PICTURES).size());
		// Five more minutes reach a later poll, which reads the stored updates and shows the
		// notice.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertEquals(View.VISIBLE, notice.getVisibility());

		// the picture is shown with its new win in red, and opens in the detail screen
		controller.pause().resume();
		assertEquals(List.of("dora_1.png"), shown(pics));
		View cell = ((GridView) pics.findViewById(R.id.gridViewPicLists)).getAdapter().getView(0, null, null);
		TextView won = cell.findViewById(R.id.user_pic_lists_item_won_duels);
		assertEquals("1", won.getText().toString());
		// The new win is drawn in red.
		assertEquals(app.getColor(R.color.red), won.getCurrentTextColor());
		assertEquals("2", ((TextView) cell.findViewById(R.id.user_pic_lists_item_played_duels)).getText().toString());
		cell.performClick();
		Pic focused = nextIntent(pics, FocusPictureActivity.class).getParcelableExtra(FocusPictureActivity.PIC_TO_FOCUS);
		assertEquals("dora_1.png", focused.getPicFileName());
		// The detail screen receives the picture as a parcelable that keeps its displayed win
		// count.
		assertEquals(1, focused.getWonDuelsDisplayed());

		// off screen, no more polls
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
		// After twenty paused minutes the count is 2: the request seen earlier plus one more made
		// while the screen was shown, and none once it was paused.
		assertEquals(2, server.requests(StaticDef.REQUEST_UPDATES_ON_MY_PICTURES).size());
	}
}
