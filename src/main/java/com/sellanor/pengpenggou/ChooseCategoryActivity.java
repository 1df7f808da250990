/*
 * Lets the user pick a picture category in two steps. onCreate loads the top-level categories from
 * the DBProvider singleton into one adapter, and a tap on a top-level row refills that same
 * adapter with the tapped row's children. The level field records which list is showing, and it
 * decides what a row tap does, what the back button does and which arrow icon getView draws. A tap
 * on a second-level row may store the choice in preferences and then calls startGame. The
 * launching intent's extras decide whether the choice is saved and whether the back button and the
 * floating toolbar appear.
 */
package com.sellanor.pengpenggou;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellanor.pengpenggou.config.BaseActivity;
import com.sellanor.pengpenggou.config.MyPreferencesManager;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.models.DBProvider;
import com.sellanor.pengpenggou.models.PicCategory;
import com.sellanor.pengpenggou.utils.Utils;

import java.util.ArrayList;

/**
 * Two-level category picker. The top level lists the main categories, and tapping one lists its
 * children. Tapping a child hands it back to a caller that waits for the result, or else starts
 * the screen chosen by the current game mode.
 */
public class ChooseCategoryActivity extends BaseActivity {
	public static final String SHAPRED_PREFERENCES = "last_selected_category";
	/**
	 * Boolean intent extra; when true, a second-level pick is written to MyPreferencesManager as
	 * the current category id and name before startGame runs.
	 */
	public static final String SAVE_CATEGORY = "save_category_for_play";
	/**
	 * Boolean intent extra; when true, the back button is hidden at the top level and the floating
	 * toolbar is built instead of hiding the placeholder text.
	 */
	public static final String BACK_BUTTON_INVISIBLE = "back_button_invisible";
	/**
	 * Request code that callers pass to startActivityForResult; CreatePictureActivity matches it
	 * in onActivityResult.
	 */
	public static final int REQUEST_CATEGORY = 12;
	public static final int LEVEL1 = 1, LEVEL2 = 2;

	private DBProvider dBProvider;
	private ListView listView;
	private PicCategoryAdapter picCategoryAdapter;
	private TextView textViewPlaceholder, textViewCategoryName;
	private ImageButton imageButtonGoBack;
	private boolean saveCategory, backButtonInvisible;
	/**
	 * Changed only by displayLevel1Data and displayLevel2; row views read it, so it must be set
	 * before notifyDataSetChanged redraws the list.
	 */
	private int level = LEVEL1;

	/**
	 * A caller that used REQUEST_CATEGORY reads "name" and "id" from the result, which finish
	 * delivers to it; only when no caller waits is the same intent started as the next screen.
	 */
	private void startGame(String categoryName, int categoryId) {
		Intent intent;

		// the duel game opens the play screen, any other the picture lists
		if (myPreferencesManager.getCurrentGame() == MyPreferencesManager.CURRENT_GAME_DUEL)
			intent = new Intent(ChooseCategoryActivity.this, PlayActivity.class);
		else
			intent = new Intent(ChooseCategoryActivity.this, PicListsActivity.class);

		intent.putExtra("name", categoryName);
		intent.putExtra("id", categoryId);
		ChooseCategoryActivity.this.setResult(RESULT_OK, intent);
		// When some activity waits for a result, setResult is enough; starting the intent as well
		// would open the next screen on top of that caller.
		if (getCallingActivity() == null)
			ChooseCategoryActivity.this.startActivity(intent);
		ChooseCategoryActivity.this.finish();
	}

	/**
	 * Display all category data in the highest level.
	 */
	private void displayLevel1Data() {
		level = LEVEL1;
		textViewCategoryName.setText(R.string.choose_category_title);

		ArrayList<PicCategory> picCategoryList = dBProvider.fetchLevel1Categories();
		// The adapter wraps the list passed in at construction, so clearing and adding here
		// changes the same list that getCount and getItem read.
		picCategoryAdapter.clear();

		for (PicCategory p : picCategoryList) {
			picCategoryAdapter.add(p);
		}
		picCategoryAdapter.notifyDataSetChanged();

		// At the top level the back button closes the screen, so it is hidden only when the
		// launcher asked for that.
		if (backButtonInvisible)
			imageButtonGoBack.setVisibility(View.INVISIBLE);
		else
			imageButtonGoBack.setVisibility(View.VISIBLE);

	}

	/**
	 * Display a pic category in a next level.
	 */
	private void displayLevel2(PicCategory picCategory) {
		level = LEVEL2;
		textViewCategoryName.setText(picCategory.getCategoryName());

		ArrayList<PicCategory> picCategoryList = dBProvider.fetchLevel2Categories(picCategory);
		picCategoryAdapter.clear();

		for (PicCategory p : picCategoryList) {
			picCategoryAdapter.add(p);
		}
		picCategoryAdapter.notifyDataSetChanged();

		// At the second level the back button is always shown, because here it returns to the
		// top-level list instead of closing the screen.
		imageButtonGoBack.setVisibility(View.VISIBLE);
	}

	public void onClickToGoBack(View view) {
		// At the second level, back steps up one level instead of leaving the screen.
		if (level == LEVEL1) {
			ChooseCategoryActivity.this.finish();
		} else {
			displayLevel1Data();
		}
	}

	public void onBackPressed() {
		// The system back key always finishes, even at the second level, unlike the on-screen back
		// button.
		super.onBackPressed();
		ChooseCategoryActivity.this.finish();
	}

	/**
	 * Called when the activity is first created.
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_category);

		imageButtonGoBack = (ImageButton) findViewById(R.id.imageButtonGoBack);
		textViewPlaceholder = (TextView) findViewById(R.id.choose_category_textViewPlaceholder);
		textViewCategoryName = (TextView) findViewById(R.id.textViewCategoryName);
		saveCategory = getIntent().getBooleanExtra(SAVE_CATEGORY, false);

		backButtonInvisible = getIntent().getBooleanExtra(BACK_BUTTON_INVISIBLE, false);

		listView = (ListView) findViewById(R.id.listView);
		dBProvider = DBProvider.getInstance(this);
		// The adapter starts empty; displayLevel1Data fills it right after it is attached.
		picCategoryAdapter = new PicCategoryAdapter(this, R.layout.choose_category_item, new ArrayList<PicCategory>());

		listView.setAdapter(picCategoryAdapter);
		displayLevel1Data();

		listView.setClickable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition goes through the adapter's getItem, so the object comes from
				// the list currently shown.
				PicCategory picCategory = (PicCategory) listView.getItemAtPosition(position);
				if (level == LEVEL1) {
					displayLevel2(picCategory);
				} else {
					if (saveCategory) {
						myPreferencesManager.setCurrentCategoryId(picCategory.getCategoryId());
						myPreferencesManager.setCurrentCategoryName(picCategory.getCategoryName());
					}

					startGame(picCategory.getCategoryName(), picCategory.getCategoryId());
				}
			}
		});

		// The placeholder text stays visible only in the toolbar case.
		if (backButtonInvisible) {
			// pop up floating tool bar
			toolBarManager.constructToolBar(3, myUserProfile);
		} else {
			// or hide the textView placeholder
			textViewPlaceholder.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the floating toolbar that onCreate may have built, before the activity is torn
		// down.
		toolBarManager.dismissToolBar();
		super.onDestroy();
	}

	/**
	 * Keeps its own reference to the activity's list, so counts and row lookups follow every clear
	 * and add made through the adapter.
	 */
	class PicCategoryAdapter extends ArrayAdapter<PicCategory> {
		private int resource;
		private LayoutInflater inflater;
		private ArrayList<PicCategory> arrayList;

		public PicCategoryAdapter(Context context, int resource, ArrayList<PicCategory> arrayList) {
			super(context, resource, arrayList);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.resource = resource;
			this.arrayList = arrayList;
		}

		@Override
		public int getCount() {
			return this.arrayList.size();
		}

		@Override
		public PicCategory getItem(int i) {
			return this.arrayList.get(i);
		}

		@Override
		public int getPosition(PicCategory item) {
			return this.arrayList.indexOf(item);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A new row inflates the item layout once and caches its child views in a ViewHolder
			// tag; a recycled row reuses the cached views.
			if (convertView == null) {
				convertView = inflater.inflate(resource, null);

				holder = new ViewHolder();

				holder.imageViewGroupCategoryIcon = (ImageView) convertView
						.findViewById(R.id.imageViewGroupCategoryIcon);
				holder.textViewGroupCategoryName = (TextView) convertView.findViewById(R.id.textViewGroupCategoryName);
				holder.imageViewExpand = (ImageView) convertView.findViewById(R.id.imageViewExpand);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			PicCategory picCategory = arrayList.get(position);
			if (picCategory != null) {
				holder.textViewGroupCategoryName.setText(picCategory.getCategoryName());
				imageLoader2.displayImage(picCategory.getCategoryPic(), holder.imageViewGroupCategoryIcon,
						StaticDef.QUALITY_MEDIUM);

				// Top-level rows get an expand icon and second-level rows a go-to icon, so the
				// arrow shows whether a tap opens children or picks the category.
				if (level == LEVEL1) {
					holder.imageViewExpand.setImageBitmap(Utils.getAdjustRatioBitmap(ChooseCategoryActivity.this,
							R.drawable.add_normal));
				} else {
					holder.imageViewExpand.setImageBitmap(Utils.getAdjustRatioBitmap(ChooseCategoryActivity.this,
							R.drawable.goto_normal));
				}
			}

			return convertView;
		}
	}

	/**
	 * Class used to store information about a category in a ListView.
	 */
	class ViewHolder {
		public ImageView imageViewGroupCategoryIcon;
		public TextView textViewGroupCategoryName;
		public ImageView imageViewExpand;
	}
}
