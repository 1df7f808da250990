/*
 * Runs the main duel screen: it fetches an unplayed duel of two pictures for the current category
 * through LocalGetterUnplayedDuel and shows both pictures. When the player taps one, it records
 * the choice with SetterDuelToPlayed and reveals each picture's counters and comment. The fetch
 * callbacks drive the view state: onStart greys out the refresh button, onGetReturn stores the
 * duel in mDuel and redraws it, and onSelection re-enables refresh so the next duel can be
 * requested. A menu made of a popup category bar, a screen veil and a tool bar is toggled through
 * isMenuShowing from the menu icon, the options-menu key and the back key. On creation the screen
 * can show a first-use tutorial or a timed splash, and it checks whether updates are installed.
 */
package com.sellanor.pengpenggou;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.sellanor.pengpenggou.config.BaseActivity;
import com.sellanor.pengpenggou.config.MyPreferencesManager;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.http.GetterUnplayedDuel;
import com.sellanor.pengpenggou.http.SetterDuelToPlayed;
import com.sellanor.pengpenggou.models.DBProvider;
import com.sellanor.pengpenggou.models.Duel;
import com.sellanor.pengpenggou.models.Pic;
import com.sellanor.pengpenggou.update.AlertInstallActivity;
import com.sellanor.pengpenggou.update.UpdateManager;
import com.sellanor.pengpenggou.utils.Utils;

import java.util.ArrayList;

/**
 * Core Activity for user to choose picture, first page after finish user registration.
 */
public class PlayActivity extends BaseActivity implements View.OnClickListener {

	public static final int REQUEST_NEW_DUEL = 0;
	
	/** Extra tag to tell the activity to display tutorial.*/
	public static final String START_AFTER_REGISTRATION = "start_after_registration";
	
	/** Extra tag to tell the activity to display the start picture*/
	public static final String START_WITH_SPLASH = "start_without_registration";

	/**
	 * Database access, used here only to look up the display name of mFilterCategoryId.
	 */
	private DBProvider dBProvider;

	/**
	 * True from displayTutorial1 until the first selection; onSelection then calls
	 * displayTutorial2, which clears it, so the second tutorial page shows only once.
	 */
	private boolean theFistTimeToPlay;

	private ImageButton imageButtonRefresh, imageButtonGoHallOfFame, imageButtonPlayRecord;
	private TextView textViewDuelQuestion, textViewCategoryName;
	/**
	 * imageViewFrontScreen is the full-screen overlay reused for both tutorial pages and the
	 * splash; imageViewScreenVeil covers the screen while the menu is open and closes the menu
	 * when tapped.
	 */
	private ImageView imageViewShowMenu, imageViewFrontScreen, imageViewScreenVeil;

	/**
	 * Views with suffix 1 belong to the duel's first picture and suffix 2 to its second;
	 * onSelection and displayNewDuel always update both sides together.
	 */
	public ViewGroup viewGroupResult1, viewGroupResult2;
	public ImageView imageViewDuelPic1, imageButtonMoreComments1, imageViewDuelPic2, imageButtonMoreComments2;
	public TextView textViewFriendsNum1, textViewSnsWonNum1, textViewCommentNum1, textViewComment1, textViewFriendsNum2, textViewSnsWonNum2, textViewCommentNum2, textViewComment2;
	public TextView textViewFriendIcon1, textViewSnsWonIcon1, textViewCommentIcon1;
	public TextView textViewFriendIcon2, textViewSnsWonIcon2, textViewCommentIcon2;

	private LayoutInflater layoutInflater;
	/**
	 * popCategoryBar is rebuilt on every onMenuShowing; isMenuShowing records whether the popup
	 * and tool bar are up, and every dismiss path tests it first so popCategoryBar is set when
	 * dismissed.
	 */
	private PopupWindow popCategoryBar;
	private boolean isMenuShowing;

	/**
	 * Category whose duels are fetched; read from preferences in onCreate and re-read in onResume
	 * so a change made on another screen triggers a new fetch.
	 */
	private int mFilterCategoryId = 0;

	/**
	 * Duel currently shown, set only by onGetReturn; while it is null, selections record nothing.
	 */
	private Duel mDuel;

	private ProgressDialog progressWaitingAnimation;
	
	private LocalGetterUnplayedDuel localGetterUnplayedDuel;

	/**
	 * Each selection's SetterDuelToPlayed is added here, so a reference to every request made
	 * while the activity lives is kept.
	 */
	private ArrayList<SetterDuelToPlayed> setterDuelToPlayedList;

	private void displayWaitingAnimation() {
		// Created lazily on first use and then reused, so repeated waits show the same dialog.
		if (progressWaitingAnimation == null) {
			progressWaitingAnimation = new ProgressDialog(this);
			progressWaitingAnimation.setMessage(myResourcesManager.getString(R.string.loading));
		}
		progressWaitingAnimation.show();
	}

	private void stopWaitingAnimation() {
		// The null check covers callers such as onResume and displayNewDuel, which can run before
		// any wait was shown.
		if (progressWaitingAnimation != null) {
			progressWaitingAnimation.dismiss();
		}
	}

	/**
	 * Refresh is disabled from the moment a fetch starts until the player picks a picture, so a
	 * new duel cannot be requested before the current one is answered.
	 */
	private void activateImageButtonRefresh(){
		imageButtonRefresh.setBackgroundResource(R.drawable.selector_next_duel);
		imageButtonRefresh.setEnabled(true);
	}

	private void inactivateImageButtonRefresh(){
		imageButtonRefresh.setBackgroundResource(R.drawable.next_gray);
		imageButtonRefresh.setEnabled(false);
	}

	/**
	 * Hides the counters and more-comments buttons so a fresh duel shows no results until a pick
	 * is made.
	 */
	private void removeResultGroup(){
		viewGroupResult1.setVisibility(View.INVISIBLE);
		viewGroupResult2.setVisibility(View.INVISIBLE);
		imageButtonMoreComments1.setVisibility(View.INVISIBLE);
		imageButtonMoreComments2.setVisibility(View.INVISIBLE);
	}

	/**
	 * First tutorial page; setting theFistTimeToPlay makes the next selection switch to page 2.
	 */
	private void displayTutorial1(){
		theFistTimeToPlay = true;
		imageViewFrontScreen.setVisibility(View.VISIBLE);
		imageViewFrontScreen.setBackgroundResource(myResourcesManager.getTutorialResourcesId(1));
	}

	private void displayTutorial2(){
		theFistTimeToPlay = false;
		imageViewFrontScreen.setVisibility(View.VISIBLE);
		imageViewFrontScreen.setBackgroundResource(myResourcesManager.getTutorialResourcesId(2));
	}

	private void displaySplash(){
		imageViewFrontScreen.setVisibility(View.VISIBLE);
		imageViewFrontScreen.setScaleType(ImageView.ScaleType.FIT_XY);
		imageViewFrontScreen.setImageBitmap(Utils.getAdjustRatioBitmapForFullScreen(this, R.drawable.start));

		// A Handler created on the UI thread delivers to that thread, so the splash is hidden
		// there 2000 ms later without further input.
		new Handler(){
			@Override
			public void handleMessage(Message msg) {
				imageViewFrontScreen.setVisibility(View.GONE);	
			}
		}.sendEmptyMessageDelayed(0, 2000);
	}

	private void displayPicCategoryName(){
		textViewDuelQuestion.setText(dBProvider.fetchCategoryNameById(mFilterCategoryId));
	}

	private void displayPicCategoryNameInTopBar(){
		// textViewCategoryName exists only after getCategoryBar has inflated the popup, hence the
		// null check; the name gets the pk string appended.
		if(textViewCategoryName != null){
			textViewCategoryName.setText(dBProvider.fetchCategoryNameById(mFilterCategoryId) + myResourcesManager.getString(R.string.pk));
		}
	}

	private void setStyleForTextView(TextView textView, int styleCode){
		// Code 1 means selected and any other value means not selected: pink text with a white
		// shadow versus white text with a pink shadow.
		if(styleCode == 1){// selected
			textView.setShadowLayer(0.5f, 0.5f, 0.5f, myResourcesManager.getColor(R.color.white));
			textView.setTextColor(myResourcesManager.getColor(R.color.bituke_pink));
		}
		else{//not selected
			textView.setShadowLayer(0.5f, 0.5f, 0.5f,  myResourcesManager.getColor(R.color.bituke_pink));
			textView.setTextColor(myResourcesManager.getColor(R.color.white));
		}
	}

	private void setSeletedStyle(TextView textView1, TextView textView2, TextView textView3){
		setStyleForTextView(textView1, 1);
		setStyleForTextView(textView2, 1);
		setStyleForTextView(textView3, 1);
	}

	private void setNotSeletedStyle(TextView textView1, TextView textView2, TextView textView3){
		setStyleForTextView(textView1, 2);
		setStyleForTextView(textView2, 2);
		setStyleForTextView(textView3, 2);
	}

	private void changeViewsToSelected(ImageView imageViewDuelPic, 
			TextView textViewFriendIcon, TextView textViewSnsWonIcon, TextView textViewCommentIcon,
			TextView textViewFriendsNum, TextView textViewSnsWonNum, TextView textViewCommentNum){
		// Marks one side as chosen: golden border on the picture, dark icons and the selected text
		// style.
		imageViewDuelPic.setBackgroundResource(R.drawable.shape_duel_golden_border);
		textViewFriendIcon.setBackgroundResource(R.drawable.friend_dark_selected);
		textViewSnsWonIcon.setBackgroundResource(R.drawable.flower_dark_selected);
		textViewCommentIcon.setBackgroundResource(R.drawable.comment_dark_selected);
		setSeletedStyle(textViewFriendsNum, textViewSnsWonNum, textViewCommentNum);
	}

	private void changeViewsToNotSelected(ImageView imageViewDuelPic, 
			TextView textViewFriendIcon, TextView textViewSnsWonIcon, TextView textViewCommentIcon,
			TextView textViewFriendsNum, TextView textViewSnsWonNum, TextView textViewCommentNum){
		// Unlike the selected variant, this leaves the picture background alone, so the unchosen
		// picture keeps the plain border set by resetimageViewDuelPic in displayNewDuel.
		textViewFriendIcon.setBackgroundResource(R.drawable.friend_light);
		textViewSnsWonIcon.setBackgroundResource(R.drawable.flower_light);
		textViewCommentIcon.setBackgroundResource(R.drawable.comment_light);
		setNotSeletedStyle(textViewFriendsNum, textViewSnsWonNum, textViewCommentNum);
	}

	private void displayDataToPic(Pic pic, TextView textViewFriendsNum, TextView textViewSnsWonNum, TextView textViewCommentNum){
		// Copies the pic's three counters into the text views as decimal strings; which getter
		// feeds which view is fixed by these three lines.
		textViewFriendsNum.setText(String.valueOf(pic.getSnsWonDuels()));
		textViewSnsWonNum.setText(String.valueOf(pic.getWonDuels()));
		textViewCommentNum.setText(String.valueOf(pic.getNComments()));
	}

	private void displayPicComment(Pic pic, TextView textViewComment){
		String comment = pic.getPicComment();
		// A null, empty or whitespace-only comment is replaced by the no-comment string, so the
		// view is never left blank.
		if(comment == null || comment.trim().equals("")){
			textViewComment.setText( myResourcesManager.getString(R.string.no_comment_on_pic));
		}
		else{
			textViewComment.setText(comment);
		}
		textViewComment.setVisibility(View.VISIBLE);
	}

	private void displayNewDuel(Duel duel){
		// The progress dialog is closed first; a null duel shows the top and bottom placeholder
		// images with no-comment text, and the result group is hidden in both cases.
		stopWaitingAnimation();
		
		if(duel != null){

			// Re-enables taps and resets the border, undoing the disabled state and golden border
			// left by the previous onSelection.
			resetimageViewDuelPic(imageViewDuelPic1);
			resetimageViewDuelPic(imageViewDuelPic2);

			imageLoader2.displayImage(duel.getPic1().getPicFileName(), imageViewDuelPic1, StaticDef.QUALITY_HIGH);
			imageLoader2.displayImage(duel.getPic2().getPicFileName(), imageViewDuelPic2, StaticDef.QUALITY_HIGH);

			displayPicComment(duel.getPic1(), textViewComment1);
			displayPicComment(duel.getPic2(), textViewComment2);

			// More-comments stays disabled until onSelection enables it, so a picture's comments
			// open only after a choice.
			imageButtonMoreComments1.setEnabled(false);
			imageButtonMoreComments2.setEnabled(false);

			viewGroupResult1.setEnabled(true);
			viewGroupResult2.setEnabled(true);

		}
		else {
			imageViewDuelPic1.setImageResource(R.drawable.top);
			imageViewDuelPic2.setImageResource(R.drawable.bottom);

			textViewComment1.setText(myResourcesManager.getString(R.string.no_comment_on_pic));
			textViewComment2.setText(myResourcesManager.getString(R.string.no_comment_on_pic));
		}
		removeResultGroup();
	}

	private void resetimageViewDuelPic(ImageView imageViewDuelPic) {
		imageViewDuelPic.setEnabled(true);
		imageViewDuelPic.setBackgroundResource(R.drawable.shape_duel_bg);
	}

	/**
	 * selectedPicture 1 marks the first picture and any other value the second. With a duel, the
	 * choice is sent, the level index advanced, results revealed and refresh re-enabled; without
	 * one only the trailing enable and disable steps run.
	 */
	private void onSelection(int selectedPicture) {
		if(mDuel != null){
			// A new setter is made for each selection; set receives the duel and the chosen index.
			SetterDuelToPlayed setterDuelToPlayed = new SetterDuelToPlayed(this);
			setterDuelToPlayed.set(mDuel, selectedPicture);
			setterDuelToPlayedList.add(setterDuelToPlayed);
			myUserProfile.increaseLevelIndexAfterDuelPlayed(this);

			if(theFistTimeToPlay){
				displayTutorial2();	
			}

			viewGroupResult1.setVisibility(View.VISIBLE);
			viewGroupResult2.setVisibility(View.VISIBLE);
			imageButtonMoreComments1.setVisibility(View.VISIBLE);
			imageButtonMoreComments2.setVisibility(View.VISIBLE);

			// Example: tapping imageViewDuelPic2 calls onSelection(2), which takes the else
			// branch, styling side 1 as not selected and side 2 in gold.
			if(selectedPicture == 1){
				changeViewsToSelected(imageViewDuelPic1, textViewFriendIcon1, textViewSnsWonIcon1, textViewCommentIcon1, textViewFriendsNum1, textViewSnsWonNum1, textViewCommentNum1);
				changeViewsToNotSelected(imageViewDuelPic2, textViewFriendIcon2, textViewSnsWonIcon2, textViewCommentIcon2, textViewFriendsNum2, textViewSnsWonNum2, textViewCommentNum2);
			}
			else {
				changeViewsToNotSelected(imageViewDuelPic1, textViewFriendIcon1, textViewSnsWonIcon1, textViewCommentIcon1, textViewFriendsNum1, textViewSnsWonNum1, textViewCommentNum1);
				changeViewsToSelected(imageViewDuelPic2, textViewFriendIcon2, textViewSnsWonIcon2, textViewCommentIcon2, textViewFriendsNum2, textViewSnsWonNum2, textViewCommentNum2);
			}

			displayDataToPic(mDuel.getPic1(), textViewFriendsNum1, textViewSnsWonNum1, textViewCommentNum1);
			displayDataToPic(mDuel.getPic2(), textViewFriendsNum2, textViewSnsWonNum2, textViewCommentNum2);

			activateImageButtonRefresh();
		}
		Log.d(getClass().getSimpleName(), "Display selction." + selectedPicture);
		// These run even when mDuel is null, which is how onCreate's placeholder path leaves both
		// pictures untappable after onSelection(1).
		imageViewDuelPic1.setEnabled(false);
		imageViewDuelPic2.setEnabled(false);

		imageButtonMoreComments1.setEnabled(true);
		imageButtonMoreComments2.setEnabled(true);
	}

	/** 
	 * The view to show when the menu is showing.
	 */
	private View getCategoryBar(){
		// Inflated fresh on each call, so the fields below are reassigned to the new popup's views
		// every time the menu opens.
		View viewCategoryBar = layoutInflater.inflate(R.layout.category_bar, null);

		imageButtonGoHallOfFame = (ImageButton) viewCategoryBar.findViewById(R.id.imageButtonGoHallOfFame);
		textViewCategoryName = (TextView) viewCategoryBar.findViewById(R.id.textViewCategoryName);
		imageButtonPlayRecord = (ImageButton) viewCategoryBar.findViewById(R.id.imageButtonPlayRecord);

		displayPicCategoryNameInTopBar();

		imageButtonPlayRecord.setOnClickListener(this);
		imageButtonGoHallOfFame.setOnClickListener(this);

		return viewCategoryBar;
	}

	@Override
	public void onClick(View v) {
		// Every listener set in onCreate and getCategoryBar is routed here by view id.
		switch (v.getId()) {

		case R.id.imageButtonPlayRecord:
			startActivity(new Intent(this, PlayRecordActivity.class));
			break;

		case R.id.imageButtonGoHallOfFame:
			startActivity(new Intent(this, PicHallOfFameActivity.class));
			break;

		case R.id.imageButtonRefresh:
			// Only starts the fetch; the duel arrives later through
			// LocalGetterUnplayedDuel.onGetReturn.
			localGetterUnplayedDuel.get(mFilterCategoryId);
			break;

		case R.id.imageViewDuelPic1:
			onSelection(1);
			break;

		case R.id.viewGroupResult1:
		case R.id.imageButtonMoreComments1:
			// Tapping a result panel or its more-comments button opens that picture's detail
			// screen; this is skipped while no duel or picture is loaded.
			if(mDuel != null && mDuel.getPic1() != null){
				Intent intentCommentOfPic1 = new Intent(this, FocusPictureActivity.class);
				intentCommentOfPic1.putExtra(FocusPictureActivity.PIC_TO_FOCUS, mDuel.getPic1());
				startActivity(intentCommentOfPic1);
			}

			break;

		case R.id.imageViewDuelPic2:
			onSelection(2);
			break;

		case R.id.viewGroupResult2:
		case R.id.imageButtonMoreComments2:
			if(mDuel != null && mDuel.getPic2() != null){
				Intent intentCommentOfPic2 = new Intent(this, FocusPictureActivity.class);
				intentCommentOfPic2.putExtra(FocusPictureActivity.PIC_TO_FOCUS, mDuel.getPic2());
				startActivity(intentCommentOfPic2);
			}
			break;

		case R.id.imageViewShowMenu:
			Log.d(getClass().getSimpleName(), "show menu");
			// The icon toggles the menu; opening it also hides any tutorial or splash overlay.
			if(!isMenuShowing){
				onMenuShowing();
				imageViewFrontScreen.setVisibility(View.INVISIBLE);
			}
			else{
				onMenuDismiss();
			}
			break;

		case R.id.textViewDuelQuestion:
			Intent intentMain = new Intent(this, ChooseCategoryActivity.class);
			intentMain.putExtra(ChooseCategoryActivity.SAVE_CATEGORY, true);
			startActivity(intentMain);
			break;

		case R.id.imageViewSplashScreen:
			if(isMenuShowing){
				onMenuDismiss();
			}
			// Clearing the background drops the tutorial drawable before the overlay is hidden.
			imageViewFrontScreen.setBackgroundDrawable(null);
			imageViewFrontScreen.setVisibility(View.GONE);
			break;

		case R.id.imageViewScreenVeil:
			if(isMenuShowing){
				onMenuDismiss();
			}			
			break;

		default:
			break;
		}

	}

	/** Bring up the ToolBar and CategoryBar. Bring in the ScreenVeil. */
	public void onMenuShowing(){
		// The profile is reloaded from storage so the tool bar built below gets the values saved
		// since onCreate.
		myUserProfile = myUserProfile.getMySavedUserProfile(this);
		
		imageViewScreenVeil.setVisibility(View.VISIBLE);
		
		Display display = getWindowManager().getDefaultDisplay();
		
		int topBarHeight = (int)getResources().getDimension(R.dimen.toolBarHeight) ;
		Log.d("info", "topBarHeight: " + topBarHeight);
		
		// The popup spans the display width, is as tall as the toolBarHeight dimension, and is
		// pinned to the top-left of the window.
		popCategoryBar = new PopupWindow(getCategoryBar(), display.getWidth(), topBarHeight);
		popCategoryBar.showAtLocation(getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, 0, 0);
		
		isMenuShowing = true;
		
		toolBarManager.constructToolBar(1, myUserProfile);
	}

	/** dismiss all extra view, ScreenVeil, ToolBar, CategoryBar.*/
	public void onMenuDismiss(){		
		// Undoes each step of onMenuShowing; popCategoryBar is used unchecked, so this must run
		// only after onMenuShowing, which every caller ensures by testing isMenuShowing.
		imageViewScreenVeil.setVisibility(View.GONE);
		Log.d(getClass().getSimpleName(), "dismiss menu");
		
		toolBarManager.dismissToolBar();

		popCategoryBar.dismiss();
		isMenuShowing = false;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		// A single item gives the options menu something to open, so the menu key reaches
		// onMenuOpened.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if(!isMenuShowing){
			onMenuShowing();
		}
		else{
			onMenuDismiss();
		}
		// Returning false keeps the system menu from appearing, so the key only toggles this
		// screen's own menu.
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back while the menu is open closes the menu and the event is not passed to super, so the
		// activity stays; any other key or state is handled normally.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			if(!isMenuShowing){
				return super.dispatchKeyEvent(event);
			}
			else{
				onMenuDismiss();
				return false;
			}
		}
		else{
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Records the duel game as current in preferences; onResume repeats this when the screen
		// comes back.
		myPreferencesManager.setCurrentGame(MyPreferencesManager.CURRENT_GAME_DUEL);

		dBProvider = DBProvider.getInstance(this);
		mFilterCategoryId = myPreferencesManager.getCurrentCategoryId();
		
		myUserProfile = myUserProfile.getMySavedUserProfile(this);
		
		setterDuelToPlayedList = new ArrayList<SetterDuelToPlayed>();
		
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setContentView(R.layout.duel_to_play);

		imageButtonRefresh = (ImageButton) findViewById(R.id.imageButtonRefresh);
		textViewDuelQuestion = (TextView) findViewById(R.id.textViewDuelQuestion);

		viewGroupResult1 = (ViewGroup) findViewById(R.id.viewGroupResult1);
		viewGroupResult2 = (ViewGroup) findViewById(R.id.viewGroupResult2);

		imageViewDuelPic1 = (ImageView) findViewById(R.id.imageViewDuelPic1);
		imageViewDuelPic2 = (ImageView) findViewById(R.id.imageViewDuelPic2);
		imageButtonMoreComments1 = (ImageView) findViewById(R.id.imageButtonMoreComments1);
		imageButtonMoreComments2 = (ImageView) findViewById(R.id.imageButtonMoreComments2);

		textViewFriendsNum1 = (TextView) findViewById(R.id.textViewFriendsNum1);
		textViewFriendsNum2 = (TextView) findViewById(R.id.textViewFriendsNum2);
		textViewSnsWonNum1 = (TextView) findViewById(R.id.textViewSnsWonNum1);
		textViewSnsWonNum2 = (TextView) findViewById(R.id.textViewSnsWonNum2);
		textViewCommentNum1 = (TextView) findViewById(R.id.textViewCommentNum1);
		textViewCommentNum2 = (TextView) findViewById(R.id.textViewCommentNum2);

		textViewFriendIcon1 = (TextView) findViewById(R.id.textViewFriendIcon1);
		textViewFriendIcon2 = (TextView) findViewById(R.id.textViewFriendIcon2);
		textViewSnsWonIcon1 = (TextView) findViewById(R.id.textViewSnsWonIcon1);
		textViewSnsWonIcon2 = (TextView) findViewById(R.id.textViewSnsWonIcon2);
		textViewCommentIcon1 = (TextView) findViewById(R.id.textViewCommentIcon1);
		textViewCommentIcon2 = (TextView) findViewById(R.id.textViewCommentIcon2);

		textViewComment1 = (TextView) findViewById(R.id.textViewComment1);
		textViewComment2 = (TextView) findViewById(R.id.textViewComment2);

		imageViewFrontScreen = (ImageView) findViewById(R.id.imageViewSplashScreen);
		imageViewShowMenu = (ImageView) findViewById(R.id.imageViewShowMenu);
		imageViewScreenVeil = (ImageView) findViewById(R.id.imageViewScreenVeil);

		imageViewShowMenu.setOnClickListener(this);
		imageButtonRefresh.setOnClickListener(this);
		imageViewScreenVeil.setOnClickListener(this);
		textViewDuelQuestion.setOnClickListener(this);

		imageViewDuelPic1.setOnClickListener(this);
		imageViewDuelPic2.setOnClickListener(this);
		imageButtonMoreComments1.setOnClickListener(this);
		imageButtonMoreComments2.setOnClickListener(this);

		viewGroupResult1.setOnClickListener(this);
		viewGroupResult2.setOnClickListener(this);

		imageViewScreenVeil.setImageBitmap(Utils.getAdjustRatioBitmap(this, R.drawable.points));

		// The overlay is made visible before the extras decide whether it shows tutorial page 1 or
		// the timed splash.
		imageViewFrontScreen.setVisibility(View.VISIBLE);

		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			// Registration takes precedence: if both extras are true, only the tutorial is shown.
			if (extras.getBoolean(START_AFTER_REGISTRATION, false)) {
				displayTutorial1();
			}
			else if(extras.getBoolean(START_WITH_SPLASH, false)){
				displaySplash();
			}
		}

		localGetterUnplayedDuel = new LocalGetterUnplayedDuel(this);
		// get returns whether a duel was already buffered; when it is false, the screen falls back
		// to placeholders and a simulated pick of picture 1, leaving the pictures disabled until
		// displayNewDuel shows a real duel.
		boolean duelInBuffer = localGetterUnplayedDuel.get(mFilterCategoryId);
		
		if(! duelInBuffer){// DO fake duel actions.
			Log.i(getClass().getSimpleName(), "Displaying fake duels");
			displayNewDuel(null);
			onSelection(1);
		}

		UpdateManager updateManager = new UpdateManager(this);
		// When updates are installed, a background update check runs; otherwise
		// AlertInstallActivity is started over this screen.
		if (updateManager.isUpdatesInstalled()) {
			updateManager.checkForUpdatesInBackground();
		} else {
			startActivity(new Intent(this, AlertInstallActivity.class));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		myPreferencesManager.setCurrentGame(MyPreferencesManager.CURRENT_GAME_DUEL);
		
		stopWaitingAnimation();
		
		// A new fetch happens only when the stored category differs from the one in use; the
		// question text is refreshed on every resume.
		if(mFilterCategoryId != myPreferencesManager.getCurrentCategoryId()){
			mFilterCategoryId = myPreferencesManager.getCurrentCategoryId();
			localGetterUnplayedDuel.get(mFilterCategoryId);			
		}
		displayPicCategoryName();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Closes a menu left open when the user navigated away.
		if(isMenuShowing){
			onMenuDismiss();
		}
	}

	@Override
	protected void onDestroy() {
		Log.w(getClass().getSimpleName(), "Activity detroyed");
		super.onDestroy();
		
		// The tool bar is dismissed unconditionally, then the rest of the menu if it is still
		// showing.
		toolBarManager.dismissToolBar();
		
		if(isMenuShowing){
			onMenuDismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			switch(requestCode){
			// Only REQUEST_CATEGORY with RESULT_OK is acted on. Other codes are logged when the
			// result is not OK and otherwise ignored.
			case ChooseCategoryActivity.REQUEST_CATEGORY:// Category id has been changed.
				displayPicCategoryNameInTopBar();
				break;
			}
		}
		else{
			Log.d(getClass().getSimpleName(), "requestCode: " + requestCode + "    resultCode: " + resultCode);
		}
	}
	
	/**
	 * Adapts GetterUnplayedDuel to this screen: its callbacks grey out refresh, show or hide the
	 * progress dialog, and either store and display the returned duel or show an error toast.
	 */
	class LocalGetterUnplayedDuel extends GetterUnplayedDuel{

		public LocalGetterUnplayedDuel(Context context) {
			super(context);
		}
		
		@Override
		public void onStart() {
			// Runs as a fetch begins; refresh becomes active again only through onSelection.
			inactivateImageButtonRefresh();
		}
		
		@Override
        public void onGetReturn(Duel returnObject) {
        	super.onGetReturn(returnObject);
			// Storing the duel before displaying it lets later clicks and onSelection read the
			// same duel.
			mDuel = returnObject;
			displayNewDuel(mDuel);
        }
		
		@Override
		public void onStartWaiting() {
			Log.i(getClass().getSimpleName(), "onStartWaiting");
			displayWaitingAnimation();
		}
		
		@Override
		public void onStopWaiting() {
			Log.i(getClass().getSimpleName(), "onStopWaiting");
			stopWaitingAnimation();
		}
		
		@Override
        public void onErrorReturn(int errorDescription) {
        	// mDuel and the shown pictures are left as they were; only a short toast tells the
        	// player that this category has no more duels.
        	super.onErrorReturn(errorDescription);
        	
			Log.e(getClass().getSimpleName(), "Get unplayed duel error. ");
			
			Toast.makeText(PlayActivity.this, myResourcesManager.getString(R.string.no_more_duels_on_this_category), Toast.LENGTH_SHORT).show();
        }
	}
}
