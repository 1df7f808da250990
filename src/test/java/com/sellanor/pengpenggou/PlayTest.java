/*
 * Drives the play screen under Robolectric against the GameServer that TestSupport.reset returns.
 * It checks dealt duels and votes, the placeholders shown when nothing can be dealt, the menu veil
 * and tool bar, the two-level category chooser and the exit prompt. Activities are started through
 * TestSupport helpers, then the tests poll with TestSupport.await, because fetches and votes
 * finish on background threads. shownDuel rebuilds the duel id from the first picture's comment
 * text, so the tests depend on that text keeping the form "picture N of CATEGORY".
 */
package com.sellanor.pengpenggou;

import static com.sellanor.pengpenggou.TestSupport.nextIntent;
import static com.sellanor.pengpenggou.TestSupport.signInAsAlice;
import static com.sellanor.pengpenggou.TestSupport.startPlay;
import static com.sellanor.pengpenggou.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.sellanor.pengpenggou.http.Seeker;
import com.sellanor.pengpenggou.models.DBProvider;
import com.sellanor.pengpenggou.models.Duel;
import com.sellanor.pengpenggou.models.PicCategory;

import gameserver.GameServer;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowToast;

/** Playing duels, choosing a category and the tool bar, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

	/**
	 * Replaced in setUp before every test; tests read its duels, pictures and recorded requests to
	 * compare with what the screen shows.
	 */
	private GameServer server;
	private Application app;

	@Before
	public void setUp() {
		// start with no duels
		server = TestSupport.reset();
		// Used to resolve string resources for toast comparisons and to open the local DBProvider.
		app = RuntimeEnvironment.getApplication();
	}

	/** The duel shown, from the first picture's comment ("picture N of CATEGORY"). */
	private static String shownDuel(PlayActivity play) {
		// Splitting "picture 1 of 20110" on spaces gives words[1] = "1" and words[3] = "20110", so
		// the result is "d20110_1". Any number other than 1, such as "picture 3 of 20110", maps to
		// suffix 2 and gives "d20110_2".
		String[] words = text(play, R.id.textViewComment1).split(" ");
		return "d" + words[3] + "_" + (words[1].equals("1") ? 1 : 2);
	}

	private void awaitVote(String duel) {
		// Polls until the server holds user u1's vote in that duel; the vote arrives from the
		// app's background request, so the map is read under the server's monitor.
		TestSupport.await(() -> {
			synchronized (server) {
				return server.duels.get(duel).votes.containsKey("u1");
			}
		});
	}

	/**
	 * Robolectric remembers the last PopupWindow shown in the application. The tool bar is such a
	 * popup, so comparing identities tells whether a fresh one was opened.
	 */
	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static int resId(ImageView view) {
		// Gives the resource id the view's drawable was built from, so placeholder images can be
		// compared with R.drawable ids.
		return ((ShadowDrawable) Shadow.extract(view.getDrawable())).getCreatedFromResId();
	}

	@Test
	public void playsDuelsOfTheCategoryUntilNoneIsLeft() {
		PlayActivity play = startPlay();
		// The first duel is loaded asynchronously; its comment only starts with "picture " once it
		// is on screen.
		TestSupport.await(() -> text(play, R.id.textViewComment1).startsWith("picture "));
		assertEquals("Hats", text(play, R.id.textViewDuelQuestion));
		assertFalse(play.findViewById(R.id.imageButtonRefresh).isEnabled());
		assertEquals(View.INVISIBLE, play.viewGroupResult1.getVisibility());

		String first = shownDuel(play);
		String pic1 = server.duels.get(first).pic1;
		// A pick shows the results, enables refresh and disables the other picture, so a second
		// vote in the same duel cannot be cast.
		play.imageViewDuelPic1.performClick();
		assertEquals(View.VISIBLE, play.viewGroupResult1.getVisibility());
		assertTrue(play.findViewById(R.id.imageButtonRefresh).isEnabled());
		assertFalse(play.imageViewDuelPic2.isEnabled());
		// the local count goes up at once: the seed's Bob already picked p20110_1 in d20110_1
		assertEquals(first.equals("d20110_1") ? "2" : "1", text(play, R.id.textViewSnsWonNum1));
		// The vote must reach the server as u1's choice and also be stored as the winner in the
		// local database.
		awaitVote(first);
		assertEquals(pic1, server.duels.get(first).votes.get("u1"));
		assertEquals(pic1, DBProvider.getInstance(app).fetchDuelById(first).getPicWinner().getPicFileName());

		// next: the other duel of the category, results hidden again
		play.findViewById(R.id.imageButtonRefresh).performClick();
		// Refresh loads the next duel asynchronously; the wait ends once the comment names a
		// different duel.
		TestSupport.await(() -> !shownDuel(play).equals(first));
		String second = shownDuel(play);
		assertEquals(View.INVISIBLE, play.viewGroupResult1.getVisibility());
		// the top-up fetched behind a cached duel returns first (arriving later, it would store
		// the duel as unplayed again)
		TestSupport.await(() -> server.requests("get_new_duel").size() == 2
				&& ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		// Runs the main-looper tasks the finished background work posted, so the top-up's results
		// are handled before the next pick.
		shadowOf(Looper.getMainLooper()).idle();
		play.imageViewDuelPic2.performClick();
		awaitVote(second);
		assertEquals(server.duels.get(second).pic2, server.duels.get(second).votes.get("u1"));

		// none left here or on the server
		play.findViewById(R.id.imageButtonRefresh).performClick();
		// The third refresh finds no unplayed duel locally or on the server and ends with the
		// no-more-duels toast.
		TestSupport.await(() -> app.getString(R.string.no_more_duels_on_this_category).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void noDuelShowsPlaceholders_menuOpensAndCloses() {
		// An empty JSON array from get_new_duel leaves nothing to deal, so the screen falls back
		// to its placeholders.
		server.answer("get_new_duel", 200, "[]");
		PlayActivity play = startPlay();
		// Any toast shows the empty answer has been handled; only then are the placeholder
		// drawables checked.
		TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(R.drawable.top, resId(play.imageViewDuelPic1));
		assertEquals(R.drawable.bottom, resId(play.imageViewDuelPic2));
		assertEquals(app.getString(R.string.no_comment_on_pic), text(play, R.id.textViewComment1));
		assertFalse(play.imageViewDuelPic1.isEnabled());

		// the menu button: veil, category bar, tool bar; Back closes them and stays
		View veil = play.findViewById(R.id.imageViewScreenVeil);
		play.findViewById(R.id.imageViewShowMenu).performClick();
		TestSupport.await(() -> latestPopup() != null && latestPopup().isShowing());
		PopupWindow toolBar = latestPopup();
		assertEquals(View.VISIBLE, veil.getVisibility());
		assertTrue(toolBar.getContentView().findViewById(R.id.tool_bar_item1).isSelected());
		// dispatchKeyEvent returns false: Back only closed the veil and tool bar, and the activity
		// keeps running.
		assertFalse(play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, veil.getVisibility());
		assertFalse(toolBar.isShowing());
		assertFalse(play.isFinishing());

		// the menu key opens them again; a tap on the veil closes them
		play.openOptionsMenu();
		// openOptionsMenu shows a new popup, so the wait requires one that differs from the tool
		// bar opened before.
		TestSupport.await(() -> latestPopup() != toolBar && latestPopup().isShowing());
		assertEquals(View.VISIBLE, veil.getVisibility());
		veil.performClick();
		assertEquals(View.GONE, veil.getVisibility());
		assertFalse(latestPopup().isShowing());
	}

	@Test
	public void aDuelWithoutItsSecondPictureIsNotStored() {
		// Fetches a duel of category 20110 as Alice, then clears its second picture.
		// insertOrUpdateDuel returns -1, and the unplayed count for 20110 stays 0.
		Duel duel = new Seeker(signInAsAlice()).getNewDuels(0, 0, 20110).get(0);
		DBProvider db = DBProvider.getInstance(app);
		assertEquals(-1, db.insertOrUpdateDuel(duel.setPic2(null)));
		assertEquals(0, db.fetchUnplayedDuelQuantity(20110));
	}

	@Test
	public void choosesACategoryInTwoLevels() {
		// back from a picture's detail, which sets the feed as the game, play deals duels again
		signInAsAlice();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class,
				nextIntent(home, PlayActivity.class)).setup();
		PlayActivity play = controller.get();
		TestSupport.await(() -> text(play, R.id.textViewComment1).startsWith("picture "));
		// Opening more comments starts FocusPictureActivity. Pausing play, building that screen
		// and resuming play reproduces the return from it.
		play.imageButtonMoreComments1.performClick();
		controller.pause();
		Robolectric.buildActivity(FocusPictureActivity.class, nextIntent(play, FocusPictureActivity.class)).setup();
		controller.resume();

		// Tapping the question starts the category chooser, which is then built from that intent.
		play.findViewById(R.id.textViewDuelQuestion).performClick();
		Intent intent = shadowOf(play).getNextStartedActivity();
		ChooseCategoryActivity choose = Robolectric.buildActivity(ChooseCategoryActivity.class, intent).setup().get();
		ListView list = choose.findViewById(R.id.listView);
		assertEquals("Fashion Food Pets", names(list));
		assertEquals(View.VISIBLE, choose.findViewById(R.id.imageButtonGoBack).getVisibility());

		// Position 1 of the top level is Food; picking it replaces the list with Food's
		// subcategories and shows Food as the title.
		list.performItemClick(null, 1, 0);
		assertEquals("Desserts Snacks", names(list));
		assertEquals("Food", text(choose, R.id.textViewCategoryName));
		choose.findViewById(R.id.imageButtonGoBack).performClick();
		assertEquals("Fashion Food Pets", names(list));
		assertFalse(choose.isFinishing());

		// Food then Desserts (position 0 of its list) picks a leaf, so the chooser finishes and
		// starts play with id 20210.
		list.performItemClick(null, 1, 0);
		list.performItemClick(null, 0, 0);
		assertTrue(choose.isFinishing());
		Intent next = shadowOf(choose).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(20210, next.getIntExtra("id", 0));

		// play now deals desserts
		PlayActivity desserts = Robolectric.buildActivity(PlayActivity.class, next).setup().get();
		// The comment ends in " of 20210" only once a dessert duel is shown, which proves the new
		// category is dealt.
		TestSupport.await(() -> text(desserts, R.id.textViewComment1).endsWith(" of 20210"));
		assertEquals("Desserts", text(desserts, R.id.textViewDuelQuestion));
	}

	/**
	 * Joins the adapter's category names with single spaces, e.g. three items give "Fashion Food
	 * Pets".
	 */
	private static String names(ListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.append(i == 0 ? "" : " ").append(((PicCategory) list.getAdapter().getItem(i)).getCategoryName());
		}
		return names.toString();
	}

	@Test
	public void toolBarLinksTheMainScreens_backAsksBeforeLeaving() {
		PlayActivity play = startPlay();
		play.findViewById(R.id.imageViewShowMenu).performClick();
		TestSupport.await(() -> latestPopup() != null && latestPopup().isShowing());
		// Tool bar item 3 opens the category chooser as a main screen and finishes play.
		latestPopup().getContentView().findViewById(R.id.tool_bar_item3).performClick();
		assertTrue(play.isFinishing());
		Intent intent = shadowOf(play).getNextStartedActivity();
		// The extra tells the chooser to hide its back button.
		assertTrue(intent.getBooleanExtra(ChooseCategoryActivity.BACK_BUTTON_INVISIBLE, false));

		// the category chooser as a main screen: its own bar with item 3 marked, no back button
		ChooseCategoryActivity choose = Robolectric.buildActivity(ChooseCategoryActivity.class, intent).setup().get();
		TestSupport.await(() -> latestPopup().isShowing());
		View bar = latestPopup().getContentView();
		assertTrue(bar.findViewById(R.id.tool_bar_item3).isSelected());
		assertFalse(bar.findViewById(R.id.tool_bar_item1).isSelected());
		assertEquals(View.INVISIBLE, choose.findViewById(R.id.imageButtonGoBack).getVisibility());
		assertEquals(View.VISIBLE, choose.findViewById(R.id.choose_category_textViewPlaceholder).getVisibility());

		// each item opens its screen
		int[] items = {R.id.tool_bar_item1, R.id.tool_bar_item2, R.id.tool_bar_item4, R.id.tool_bar_item5, R.id.tool_bar_item6};
		Class<?>[] screens = {PlayActivity.class, PicListsActivity.class, FriendsActivity.class,
				MyUserProfileActivity.class, UserPicListsActivity.class};
		// Items and screens are paired by index; each click records one started activity, checked
		// against the expected class.
		for (int i = 0; i < items.length; i++) {
			bar.findViewById(items[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
		}
		assertTrue(choose.isFinishing());

		// a chosen category goes on to play, the current game, and is kept
		ChooseCategoryActivity again = Robolectric.buildActivity(ChooseCategoryActivity.class, intent).setup().get();
		ListView list = again.findViewById(R.id.listView);
		// Position 2 of the top level, then position 1 of its subcategories, leads to play showing
		// "Dogs".
		list.performItemClick(null, 2, 0);
		list.performItemClick(null, 1, 0);
		Intent toPlay = shadowOf(again).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), toPlay.getComponent().getClassName());
		PlayActivity dogs = Robolectric.buildActivity(PlayActivity.class, toPlay).setup().get();
		assertEquals("Dogs", text(dogs, R.id.textViewDuelQuestion));

		// Back asks before leaving
		assertTrue(dogs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(app.getString(R.string.appExitAlertMessage), shadowOf(dialog).getMessage().toString());
		assertFalse(dogs.isFinishing());
		// Confirming exit finishes the activity, possibly after queued work, hence the wait.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.await(dogs::isFinishing);
	}
}
