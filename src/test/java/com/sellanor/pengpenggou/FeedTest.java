/*
 * Drives the feed, hall of fame, picture detail, comment, play record and campaign screens under
 * Robolectric against a GameServer that setUp resets before each test. Tests start screens through
 * TestSupport or Robolectric.buildActivity, click views, then check rows, texts, the local
 * database through DBProvider, and the requests the server logged per route. Answers can be rigged
 * per route with answer and dropped by clearing server.answers, and direct use of the server's
 * collections happens inside synchronized (server). Background loads are waited for with
 * TestSupport.await, and idling the main looper runs posted UI work before a count is asserted.
 */
package com.sellanor.pengpenggou;

import static com.sellanor.pengpenggou.TestSupport.next;
import static com.sellanor.pengpenggou.TestSupport.row;
import static com.sellanor.pengpenggou.TestSupport.rows;
import static com.sellanor.pengpenggou.TestSupport.startPlay;
import static com.sellanor.pengpenggou.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.sellanor.pengpenggou.config.MyPreferencesManager;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.http.Seeker;
import com.sellanor.pengpenggou.models.Comment;
import com.sellanor.pengpenggou.models.DBProvider;
import com.sellanor.pengpenggou.models.Duel;
import com.sellanor.pengpenggou.models.MyUserProfile;
import com.sellanor.pengpenggou.models.Pic;
import com.sellanor.pengpenggou.models.UserProfile;
import com.sellanor.pengpenggou.touch.ImageViewerActivity;
import com.sellanor.pengpenggou.ui.PullToRefreshListView;

import gameserver.GameServer;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The feed, the hall of fame, picture detail, comments, play record, campaign page. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

	private GameServer server;
	private Application app;

	@Before
	public void setUp() {
		server = TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** Play's menu: returns the category bar; the tool bar follows it. */
	private static View openMenu(PlayActivity play) {
		play.findViewById(R.id.imageViewShowMenu).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** A finger pulls the list down from its top and lets go. */
	private static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		// Four events at x 20, 50 ms apart: DOWN at y 5 sets the list's start point, the moves
		// give pull distances (60-5)/2 = 27 and (300-5)/2 = 147, which arms a refresh when the
		// header is shorter than 147 px, and the UP at 400 only releases, since the list acts on
		// the state the last move left.
		float[] ys = {5, 60, 300, 400};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < ys.length; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 20, ys[i], 0));
		}
	}

	/**
	 * Opens the hall of fame for the current category, waits for its first page, clicks the row
	 * holding picFile and returns the detail screen that click starts.
	 */
	private FocusPictureActivity openFromHallOfFame(String picFile) {
		PlayActivity play = startPlay();
		openMenu(play).findViewById(R.id.imageButtonGoHallOfFame).performClick();
		PicHallOfFameActivity hall = next(play, PicHallOfFameActivity.class);
		ListView list = hall.getListView();
		TestSupport.await(() -> list.getCount() > 0);
		for (int i = 0; i < list.getCount(); i++) {
			if (((Pic) list.getItemAtPosition(i)).getPicFileName().equals(picFile)) {
				list.performItemClick(null, i, 0);
			}
		}
		return next(hall, FocusPictureActivity.class);
	}

	/**
	 * Waits until the server has logged a request on the route for this picture carrying the
	 * signed-in user's token, so the check holds however late the request is sent.
	 */
	private void awaitRequest(String route, String picFile) {
		TestSupport.await(() -> server.requests(route).stream()
				.anyMatch(r -> picFile.equals(r.params.get("pic_file_name")) && "token-alice".equals(r.params.get("token"))));
	}

	@Test
	public void feedShowsUnviewedPictures_pullRefreshes_loadsMoreFromTheDatabase_favoursAndShares() {
		PlayActivity play = startPlay();
		openMenu(play);
		// The test waits for the tool bar item to be in the popup before clicking it.
		TestSupport.await(() -> shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tool_bar_item2) != null);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tool_bar_item2).performClick();
		PicListsActivity feed = next(play, PicListsActivity.class);
		assertEquals("Hats", text(feed, R.id.textViewCategoryName));
		PullToRefreshListView list = feed.findViewById(R.id.pulldownview);

		// one unviewed picture of the category shows (the duels' and the server's feed), a pull adds the next
		TestSupport.await(() -> rows(list) == 1);
		Set<String> shown = new HashSet<String>();
		// Each pull adds exactly one picture, so the row counts go 2, 3 and 4.
		for (int i = 2; i <= 4; i++) {
			pull(list);
			assertEquals(i, rows(list));
		}
		// Items are read from position 1, as position 0 is the pull header the list adds in its
		// constructor.
		for (int i = 1; i <= 4; i++) {
			shown.add(((Pic) list.getItemAtPosition(i)).getPicFileName());
		}
		assertEquals(Set.of("p20110_1.png", "p20110_2.png", "p20110_3.png", "p20110_4.png"), shown);
		// Only notifyRefreshCompleted writes the update stamp, so text there shows a refresh
		// reached its end.
		assertFalse(text(list, R.id.textViewUpdateStamp).isEmpty());

		// favourite: the database and the server
		Pic top = (Pic) list.getItemAtPosition(1);
		// Row 0 is taken as the view of the item at position 1, the first picture after the
		// header.
		View topRow = row(list, 0);
		topRow.findViewById(R.id.viewGroupFavorite).performClick();
		assertTrue(top.isFavored());
		assertEquals(top.getPicFileName(), DBProvider.getInstance(app).fetchMyFavoritePics().get(0).getPicFileName());
		awaitRequest("set_favorite_to_pic", top.getPicFileName());

		// share opens the share screen with the picture
		topRow.findViewById(R.id.viewGroupShare).performClick();
		Intent share = shadowOf(feed).getNextStartedActivity();
		assertEquals(ShareCommentActivity.class.getName(), share.getComponent().getClassName());
		assertTrue(share.getBooleanExtra(ShareCommentActivity.PIC_SHARE, false));
		assertEquals(top.getPicFileName(), share.getStringExtra(ShareCommentActivity.PIC_FILE_NAME));
		// Back there leaves the feed as it was
		ShareCommentActivity sharing = Robolectric.buildActivity(ShareCommentActivity.class, share).setup().get();
		int shownRows = rows(list);
		sharing.onBackPressed();
		assertTrue(sharing.isFinishing());
		// receiveResult hands the share screen's result code and intent to the feed's result
		// handling.
		shadowOf(feed).receiveResult(share, shadowOf(sharing).getResultCode(), shadowOf(sharing).getResultIntent());
		assertEquals(shownRows, rows(list));

		// opened again: nothing new from the server; "more" brings the viewed ones from the database
		int asked = server.requests("pic_list").size();
		PicListsActivity again = Robolectric.buildActivity(PicListsActivity.class, new Intent(app, PicListsActivity.class)).setup().get();
		PullToRefreshListView list2 = again.findViewById(R.id.pulldownview);
		TestSupport.await(() -> server.requests("pic_list").size() > asked);
		// Idling the main looper runs the UI work posted after the answer, so the zero count is
		// final rather than not yet updated.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, rows(list2));
		// The footer is reached through its text view; the list adds it only when a load-more
		// listener is set, so the feed has set one.
		View footer = (View) list2.findViewById(R.id.textViewMore).getParent();
		// The first tap loads the four viewed pictures from the database and the footer returns to
		// show_more; the second finds none, and the footer ends on list_empty with four rows
		// still.
		footer.performClick();
		TestSupport.await(() -> rows(list2) == 4);
		assertEquals(app.getString(R.string.show_more), text(footer, R.id.textViewMore));
		footer.performClick();
		TestSupport.await(() -> app.getString(R.string.list_empty).equals(text(footer, R.id.textViewMore)));
		assertEquals(4, rows(list2));
	}

	@Test
	public void aFailedRefreshEnds_theNextPullBringsAPicture() {
		TestSupport.signInAsAlice();
		// Rigs pic_list with status 200 and body "1", which this test expects the feed to treat as
		// a failed refresh.
		server.answer("pic_list", 200, "1");
		PicListsActivity feed = Robolectric.buildActivity(PicListsActivity.class, new Intent(app, PicListsActivity.class)).setup().get();
		PullToRefreshListView list = feed.findViewById(R.id.pulldownview);
		pull(list);
		// The header shows this text again only once it is out of REFRESHING, so the wait proves
		// the failed refresh ended.
		TestSupport.await(() -> "Pull down to refresh".equals(text(list, R.id.head_tipsTextView)));
		// Clearing the rigged answers lets the server answer pic_list normally again.
		synchronized (server) {
			server.answers.clear();
		}
		// This pull could not start if the header had stayed REFRESHING, since the list ignores
		// moves in that state.
		pull(list);
		TestSupport.await(() -> rows(list) == 1);
	}

	@Test
	public void hallOfFameListsTheBestPictures_pagedAsTheListScrolls() {
		// Twelve more pictures in the category; the hall then pages through 16 in all, ten on the
		// first page.
		for (int i = 5; i <= 16; i++) {
			server.addPicture("p20110_" + i + ".png", 20110, "u3");
		}
		PlayActivity play = startPlay();
		openMenu(play).findViewById(R.id.imageButtonGoHallOfFame).performClick();
		PicHallOfFameActivity hall = next(play, PicHallOfFameActivity.class);
		assertEquals("Hats hall of fame", text(hall, R.id.textViewCategoryName));
		ListView list = hall.getListView();
		TestSupport.await(() -> list.getCount() == 10);
		// Bob picked p20110_1.png in the seed
		assertEquals("p20110_1.png", ((Pic) list.getItemAtPosition(0)).getPicFileName());
		assertEquals("Alice", text(row(list, 0), R.id.textViewUserName));

		// Selecting the tenth row scrolls to the end of the first page, which asks for the
		// remaining six.
		list.setSelection(9);
		TestSupport.await(() -> list.getCount() == 16);
		list.setSelection(15);
		// The newest request must ask from first = 16, the row after the sixteen already shown.
		TestSupport.await(() -> "16".equals(server.requests("pics_for_hall_of_fame")
				.get(server.requests("pics_for_hall_of_fame").size() - 1).params.get("first")));
		// the empty page ends the paging
		int asked = server.requests("pics_for_hall_of_fame").size();
		// Scrolling away and back to the end must send no new request once an empty page has come
		// back.
		list.setSelection(0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		list.setSelection(15);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(asked, server.requests("pics_for_hall_of_fame").size());
		assertEquals(16, list.getCount());

		// The clicked row's picture travels to the detail screen as a parcelable extra.
		list.performItemClick(null, 3, 0);
		Intent focus = shadowOf(hall).getNextStartedActivity();
		assertEquals(((Pic) list.getItemAtPosition(3)).getPicFileName(),
				((Pic) focus.getParcelableExtra(FocusPictureActivity.PIC_TO_FOCUS)).getPicFileName());
	}

	@Test
	public void anotherCategoryStartsFromItsFirstPicture() {
		PlayActivity play = startPlay();
		openMenu(play).findViewById(R.id.imageButtonGoHallOfFame).performClick();
		PicHallOfFameActivity hall = next(play, PicHallOfFameActivity.class);
		ListView list = hall.getListView();
		TestSupport.await(() -> list.getCount() == 4);
		// Switching the current category in preferences and pressing refresh must replace the
		// rows, not add to them: the count stays at 4, the new category's page.
		new MyPreferencesManager(app).setCurrentCategoryId(20120);
		hall.findViewById(R.id.imageButtonRefresh).performClick();
		TestSupport.await(() -> ((Pic) list.getItemAtPosition(0)).getPicCategoryId() == 20120);
		assertEquals(4, list.getCount());
	}

	@Test
	public void pictureDetail_countsCommentsFriendsFavouriteBuyAndViewer() {
		FocusPictureActivity focus = openFromHallOfFame("p20110_1.png");
		assertEquals("picture 1 of 20110", text(focus, R.id.textViewComment));
		assertEquals("2 comments", text(focus, R.id.textViewNumOfComment));
		ListView comments = focus.getListView();
		TestSupport.await(() -> comments.getCount() == 2);
		// The empty-comments label hides once comments are listed.
		assertEquals(View.GONE, focus.findViewById(R.id.textViewEmptyComment).getVisibility());
		Set<String> said = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			said.add(text(row(comments, i), R.id.comment_row_userprofile_username) + ": " + text(row(comments, i), R.id.comment_row_comment));
		}
		assertEquals(Set.of("Bob: Nice hat", "Chen: I want it"), said);

		// friends who like it: Alice follows Bob, who favours it
		focus.findViewById(R.id.textViewLoadAllFriends).performClick();
		GridView friends = focus.findViewById(R.id.gridViewFriends);
		// The test waits on the grid becoming visible as the sign the friends have loaded.
		TestSupport.await(() -> friends.getVisibility() == View.VISIBLE);
		assertEquals("u2", ((UserProfile) friends.getItemAtPosition(0)).openid);
		assertEquals("1 friend likes it", text(focus, R.id.textViewNumOfFriends));

		focus.findViewById(R.id.imageButtonSaveAsFavor).performClick();
		// Favouring writes the database at once, while the server request is awaited.
		assertTrue(DBProvider.getInstance(app).fetchDataByPicFile("p20110_1.png").isFavored());
		awaitRequest("set_favorite_to_pic", "p20110_1.png");

		focus.findViewById(R.id.buttonBuy).performClick();
		// Buying here only shows the product_unavailable toast, unlike the sale picture in the
		// campaign test.
		assertEquals(app.getString(R.string.product_unavailable), ShadowToast.getTextOfLatestToast());

		// the full-screen viewer shows the high-quality picture; a tap closes it
		focus.findViewById(R.id.imageViewFocusPic).performClick();
		ImageViewerActivity viewer = next(focus, ImageViewerActivity.class);
		ImageView picture = viewer.findViewById(R.id.imageViewer);
		// The wait compares the bitmap width with 80 times QUALITY_HIGH, so a picture loaded at a
		// lower quality fails it.
		TestSupport.await(() -> picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 80 * StaticDef.QUALITY_HIGH);
		picture.performClick();
		assertTrue(viewer.isFinishing());

		// Back hands the favoured picture back to the list
		focus.onBackPressed();
		// The result intent carries the picture under PIC_TO_UPDATE, for the list screen to update
		// its row.
		Pic back = shadowOf(focus).getResultIntent().getParcelableExtra(PicListsActivity.PIC_TO_UPDATE);
		assertTrue(back.isFavored());
	}

	@Test
	public void aSentCommentShowsFirst_aRefusedOneKeepsTheScreen() {
		FocusPictureActivity focus = openFromHallOfFame("p20110_1.png");
		ListView comments = focus.getListView();
		TestSupport.await(() -> comments.getCount() == 2);
		focus.findViewById(R.id.button_comment_on_pic).performClick();
		Intent toComment = shadowOf(focus).getNextStartedActivity();
		ShareCommentActivity share = Robolectric.buildActivity(ShareCommentActivity.class, toComment).setup().get();
		// Opened to comment, the share screen shows the first title and hides the network list.
		assertEquals(app.getString(R.string.share_comment_title1), text(share, R.id.titleBar));
		assertEquals(View.GONE, share.findViewById(R.id.snsList).getVisibility());

		((EditText) share.findViewById(R.id.editTextComment)).setText("Love it");
		// The counter shows the text's length against 140: "Love it" is 7 characters.
		assertEquals("7/140", text(share, R.id.textViewTextNum));
		share.findViewById(R.id.imageButtonCommentNow).performClick();
		TestSupport.await(share::isFinishing);
		assertEquals(app.getString(R.string.insert_comment_succeed), ShadowToast.getTextOfLatestToast());
		synchronized (server) {
			GameServer.Comment sent = server.comments.get(server.comments.size() - 1);
			// Picture, user id and text are joined into one string so one assert checks all three.
			assertEquals("p20110_1.png u1 Love it", sent.pic + " " + sent.openid + " " + sent.text);
		}

		// The result puts the new comment first and raises both the shown count and the picture's
		// count in the database to 3.
		shadowOf(focus).receiveResult(toComment, Activity.RESULT_OK, shadowOf(share).getResultIntent());
		assertEquals("Love it", ((Comment) comments.getItemAtPosition(0)).getComment());
		assertEquals(3, comments.getCount());
		assertEquals("3 comments", text(focus, R.id.textViewNumOfComment));
		assertEquals(3, DBProvider.getInstance(app).fetchDataByPicFile("p20110_1.png").getNComments());

		// A rigged insert_comment answer makes the send fail: a failure toast shows and the screen
		// stays open.
		server.answer("insert_comment", 200, "1");
		ShareCommentActivity refused = Robolectric.buildActivity(ShareCommentActivity.class, toComment).setup().get();
		((EditText) refused.findViewById(R.id.editTextComment)).setText("Again");
		refused.findViewById(R.id.imageButtonCommentNow).performClick();
		TestSupport.await(() -> app.getString(R.string.insert_comment_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(refused.isFinishing());
		// the waiting dialog goes; sent again once the server takes it, the screen closes
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Once the rigged answer is cleared, the same screen can send again and closes on success.
		synchronized (server) {
			server.answers.clear();
		}
		refused.findViewById(R.id.imageButtonCommentNow).performClick();
		TestSupport.await(refused::isFinishing);
	}

	@Test
	public void aCommentWithAPercentSignOrNoneOpensTheDetail() {
		synchronized (server) {
			// The percent sign checks that the comment is shown as written.
			server.pictures.get("p20110_1.png").comment = "100% cotton";
		}
		FocusPictureActivity focus = openFromHallOfFame("p20110_1.png");
		assertEquals("100% cotton", text(focus, R.id.textViewComment));
		// A picture given by file name only, with nothing else set, must still open the detail
		// without it finishing.
		Intent bare = new Intent(app, FocusPictureActivity.class)
				.putExtra(FocusPictureActivity.PIC_TO_FOCUS, new Pic().setPicFileName("p20110_2.png"));
		assertFalse(Robolectric.buildActivity(FocusPictureActivity.class, bare).setup().get().isFinishing());
	}

	@Test
	public void aNewCommentAddsToThePicturesWholeCount() {
		// Twelve more comments on a picture that already has two make 14, more than the first load
		// brings in.
		for (int i = 0; i < 12; i++) {
			server.addComment("p20110_1.png", "u3", "More " + i);
		}
		FocusPictureActivity focus = openFromHallOfFame("p20110_1.png");
		assertEquals("14 comments", text(focus, R.id.textViewNumOfComment));
		// added before all its comments are loaded
		focus.findViewById(R.id.button_comment_on_pic).performClick();
		Comment mine = new Comment().setComment("Love it").setCreationDate(new Date());
		// The comment is passed back under the "comment" extra directly, and the count rises from
		// the picture's total of 14, not from the rows loaded.
		shadowOf(focus).receiveResult(shadowOf(focus).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("comment", mine));
		assertEquals("15 comments", text(focus, R.id.textViewNumOfComment));
	}

	@Test
	public void playRecordListsPlayedDuelsAndFavourites() {
		PlayActivity play = startPlay();
		TestSupport.await(() -> text(play, R.id.textViewComment1).startsWith("picture "));
		// Picking the first picture plays the duel, so the record lists one duel with the first
		// side marked as winner.
		play.imageViewDuelPic1.performClick();
		openMenu(play).findViewById(R.id.imageButtonPlayRecord).performClick();
		PlayRecordActivity record = next(play, PlayRecordActivity.class);
		ListView duels = record.findViewById(R.id.listView);
		assertEquals(1, duels.getCount());
		assertEquals(View.GONE, record.findViewById(R.id.textViewEmptyDuels).getVisibility());
		Duel duel = (Duel) duels.getItemAtPosition(0);
		View duelRow = row(duels, 0);
		assertEquals(View.VISIBLE, duelRow.findViewById(R.id.textViewWin1).getVisibility());
		assertEquals(View.INVISIBLE, duelRow.findViewById(R.id.textViewWin2).getVisibility());
		assertEquals("Which hat is better", text(duelRow, R.id.textViewCategoryQuestion));

		// no favourites yet; one favoured from the duel's picture shows in the grid
		record.findViewById(R.id.buttonMyFavor).performClick();
		// With no favourites, the empty label shows again for the favourites tab.
		TestSupport.await(() -> record.findViewById(R.id.textViewEmptyDuels).getVisibility() == View.VISIBLE);
		// The duel row's second picture opens its detail, where it is favoured before the tab is
		// opened again.
		duelRow.findViewById(R.id.imageViewPic2).performClick();
		FocusPictureActivity focus = next(record, FocusPictureActivity.class);
		focus.findViewById(R.id.imageButtonSaveAsFavor).performClick();
		record.findViewById(R.id.buttonMyFavor).performClick();
		GridView favourites = record.findViewById(R.id.gridView);
		TestSupport.await(() -> favourites.getCount() == 1);
		assertEquals(View.VISIBLE, favourites.getVisibility());
		assertEquals(View.GONE, record.findViewById(R.id.textViewEmptyDuels).getVisibility());
		assertEquals(duel.getPic2().getPicFileName(), ((Pic) favourites.getItemAtPosition(0)).getPicFileName());

		// Going back to the record tab shows the duel list and hides the grid.
		record.findViewById(R.id.buttonPlayRecord).performClick();
		assertEquals(View.VISIBLE, duels.getVisibility());
		assertEquals(View.GONE, favourites.getVisibility());
	}

	@Test
	public void theStoreGivesOnePageOfPlayedDuelsViewedPicturesAndMyPictures() {
		// six played duels of three categories, their pictures viewed; Alice owns three of these
		MyUserProfile alice = TestSupport.signInAsAlice();
		DBProvider db = DBProvider.getInstance(app);
		for (int category : new int[] {20110, 20120, 20310}) {
			// Each category's new duels are marked played with both pictures viewed, then stored,
			// giving the rows the queries below page through.
			for (Duel duel : new Seeker(alice).getNewDuels(0, 0, category)) {
				duel.getPic1().setViewed(1);
				duel.getPic2().setViewed(1);
				duel.setDuelPlayed(true);
				db.insertOrUpdateDuel(duel);
			}
		}
		// Each query returns fewer rows than were stored (six duels, three owned pictures), so the
		// sizes show that the paging limits hold.
		assertEquals(2, db.fetchPlayedDuelsBySnippet(2, 2).size());
		assertEquals(1, db.fetchViewedPicsByLimits(20110, 1, 1).size());
		assertEquals(2, db.fetchMyPics(alice, 0, 2).size());
	}

	@Test
	public void theCampaignPageOfAPictureForSale() {
		// The sale picture is in category 20120, so the hall is opened there.
		new MyPreferencesManager(app).setCurrentCategoryId(20120);
		FocusPictureActivity focus = openFromHallOfFame("p20120_1.png");
		assertEquals(View.VISIBLE, focus.findViewById(R.id.textViewPrice).getVisibility());
		assertTrue(text(focus, R.id.textViewPrice).contains("199"));
		focus.findViewById(R.id.buttonBuy).performClick();
		WebActivity web = next(focus, WebActivity.class);
		String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
		// The campaign address is the server address, the campaign path, the picture file and the
		// user id u1.
		assertEquals(StaticDef.URL_SERVER + "marketing/spring_shoes/p20120_1.png/u1", url);
		// Seeker must find a campaign for the loaded address.
		assertNotNull(new Seeker().getMarketCampaign(url));
	}
}
