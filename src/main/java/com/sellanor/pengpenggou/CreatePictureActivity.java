/*
 * Lets a signed-in user take or choose a photo, crop it, add a comment, choose a category and
 * upload the result. The camera and the gallery both write to one crop file whose Uri is held in
 * imageUri. onActivityResult sends a camera shot through the crop step and then decodes the
 * cropped file into picSource. The category returned by ChooseCategoryActivity is kept in a
 * private preferences file. Upload first builds picIntent with the token and a Pic holding bitmap,
 * comment and category, then either runs an UploadPictureTask at once or hands the intent to a
 * service.
 */
package com.sellanor.pengpenggou;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellanor.pengpenggou.config.BaseActivity;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.models.Pic;
import com.sellanor.pengpenggou.uploadpicture.UploadPictureTask;
import com.sellanor.pengpenggou.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class CreatePictureActivity extends BaseActivity {
	protected static boolean EXIT_ON_KEYCODE_BACK = true;
	private static final int PICTURE_CROPTED = 1001;
	private static final int TAKE_PICTURE_FROM_CAMERA = 1002;
	/**
	 * One target Uri serves as both the camera output and the crop output, so each new pick
	 * overwrites the previous picture file.
	 */
	private static final String CROP_PHOTO_FIEL_PATH = "file:///sdcard/create_picture_crop.jpg";

	/**
	 * Preferences key holding the category id returned by ChooseCategoryActivity;
	 * getLastSelectedPicCategoryId reads it back.
	 */
	public static String SUB_CATEGORY = "sub_category";
	private static String SHARED_PREFERENCES = "pic_category";

	private EditText picCommentText;
	private ImageView picView;
	private Button uploadButton;
	private ImageButton imageButtonAddPicture;
	private ImageButton imageButtonSelectCategory;
	private TextView textViewTextNum, textViewCategory, textViewSelectCategory;
	private TextView textViewVeil;
	private ContentResolver contentResolver;
	/**
	 * The decoded, cropped picture; null until a crop is decoded and set back to null after an
	 * immediate upload, and setPicParamsAndData refuses to build an upload while it is null.
	 */
	private Bitmap picSource;
	private byte[] picBytes;
	private byte[] picContentArray;
	private String picComment;
	private String categoryId;
	private Dialog uploadDialog, choosePictureDialog;
	/**
	 * Built by setPicParamsAndData and read by both upload paths, so it must be set before the
	 * upload dialog's buttons are used.
	 */
	private Intent picIntent;
	/**
	 * Set just before a camera or gallery request and cleared after a crop is decoded; a null
	 * value at result time is logged as an error.
	 */
	private Uri imageUri;

	private View.OnClickListener uploadNowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startUploadNowProcess();
			uploadDialog.dismiss();
		}
	};
	private View.OnClickListener uploadInBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startUploadInBackgroundProcess();
			uploadDialog.dismiss();
		}
	};
	private View.OnClickListener uploadQuitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One listener serves the cancel buttons of both dialogs and tells them apart by view
			// id.
			if (v.getId() == R.id.imageButtonCancelUpload) {
				uploadDialog.cancel();
				uploadDialog.dismiss();
			}
			if (v.getId() == R.id.imageButtonCancelAction) {
				choosePictureDialog.cancel();
				choosePictureDialog.dismiss();
			}
		}
	};

	private View getUploadDialogCustomLayout() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.alert_to_upload, null);

		layout.findViewById(R.id.imageButtonUploadNow).setOnClickListener(uploadNowClickListener);
		layout.findViewById(R.id.imageButtonUploadBackground).setOnClickListener(uploadInBackClickListener);
		layout.findViewById(R.id.imageButtonCancelUpload).setOnClickListener(uploadQuitClickListener);
		return layout;
	}

	private View getAddPictureDialogCustomLayout() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.alert_to_add_picture, null);

		layout.findViewById(R.id.imageButtonTakePicture).setOnClickListener(cameraClickListener);
		layout.findViewById(R.id.imageButtonGetGalleryPicture).setOnClickListener(galleryClickListener);
		layout.findViewById(R.id.imageButtonCancelAction).setOnClickListener(uploadQuitClickListener);
		return layout;
	}

	private View.OnClickListener uploadClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The upload dialog is shown only after the intent is built, so its buttons always
			// find picIntent set.
			if (!setPicParamsAndData()) {
				Toast.makeText(CreatePictureActivity.this, "The data is not filled correctly!", Toast.LENGTH_LONG)
						.show();
			} else {
				uploadDialog = new AlertDialog.Builder(CreatePictureActivity.this)
						.setMessage(R.string.upload_alert_message).create();
				uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				uploadDialog.show();
				uploadDialog.getWindow().setContentView(getUploadDialogCustomLayout());
			}
		}
	};

	private View.OnClickListener galleryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			imageUri = Uri.parse(CROP_PHOTO_FIEL_PATH);
			// Hands the gallery pick and the crop to Utils with the shared crop Uri; the cropped
			// picture comes back through onActivityResult as PICTURE_CROPTED.
			Utils.chooseAndCropPhoto(CreatePictureActivity.this, 13, 10, 650, 500, true, false, imageUri, true,
					PICTURE_CROPTED);

			choosePictureDialog.dismiss();
		}
	};

	private View.OnClickListener cameraClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// open default camera. wait for the callback of
			// onActivityResult(.)
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			imageUri = Uri.parse(CROP_PHOTO_FIEL_PATH);
			// The camera writes its shot to the crop Uri, and the result then goes through
			// cropPhotoByUri before it is decoded.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent, TAKE_PICTURE_FROM_CAMERA);

			choosePictureDialog.dismiss();
		}
	};

	private View.OnClickListener choosePictureListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			choosePictureDialog = new AlertDialog.Builder(CreatePictureActivity.this)
					.setTitle("Complete Action Using").create();
			choosePictureDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			choosePictureDialog.show();
			choosePictureDialog.getWindow().setContentView(getAddPictureDialogCustomLayout());
		}
	};

	private View.OnClickListener chooseCategoryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(CreatePictureActivity.this, ChooseCategoryActivity.class);
			startActivityForResult(intent, ChooseCategoryActivity.REQUEST_CATEGORY);
		}
	};

	private TextWatcher editTextchangedListener = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
			// Counts the whole field rather than the change, so pastes and deletions give the
			// right count; 12 characters show as "12/40".
			int num = picCommentText.getText().toString().length();
			textViewTextNum.setText(num + "/40");
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	private void compressPictureBitmap() {
		byte[] picBytes = Utils.bitmap2Bytes(picSource);
		double bitmapSize = picBytes.length / 1024;

		// When the encoded size in kilobytes exceeds StaticDef.BITMAP_MAX_SIZE, each side is
		// divided by the square root of the ratio, so the pixel count falls by that ratio; four
		// times the limit halves width and height.
		if (bitmapSize > StaticDef.BITMAP_MAX_SIZE) {
			double scale = bitmapSize / StaticDef.BITMAP_MAX_SIZE;
			picSource = extractThumbnail(picSource, (double) picSource.getWidth() / Math.sqrt(scale),
					(double) picSource.getHeight() / Math.sqrt(scale));

		}
	}

	private Bitmap extractThumbnail(Bitmap bitmap, double width, double height) {
		if (bitmap == null) {
			return null;
		} else {
			float scaleWidth = 1;
			float scaleHeight = 1;

			// The factor comes from one side only: width for a portrait bitmap, height otherwise.
			// The same factor is applied to both axes, so the aspect ratio is kept.
			if (bitmap.getWidth() < bitmap.getHeight()) {
				scaleWidth = ((float) width) / bitmap.getWidth();
				scaleHeight = scaleWidth;
			} else {
				scaleHeight = ((float) height) / bitmap.getHeight();
				scaleWidth = scaleHeight;
			}
			int oldWidth = bitmap.getWidth();
			int oldHeight = bitmap.getHeight();

			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);

			return Bitmap.createBitmap(picSource, 0, 0, oldWidth, oldHeight, matrix, true);
		}
	}

	private boolean setPicParamsAndData() {
		picComment = picCommentText.getText().toString();
		// With true, getLastSelectedPicCategoryId returns 1 without reading preferences, so
		// categoryId is "1" here and is never null. The category actually sent is read separately
		// below.
		categoryId = String.valueOf(getLastSelectedPicCategoryId(true));

		if (BuildConfig.DEBUG) {
			Log.d(this.getClass().getSimpleName(), "pic Id: " + getLastSelectedPicCategoryId(true));
			Log.d(this.getClass().getSimpleName(), "pic Id: " + getLastSelectedPicCategoryId(false));
		}

		if (picComment == null || categoryId == null || picSource == null) {
			return false;
		}

		Pic pic = new Pic();
		try {
			// The id stored from ChooseCategoryActivity, or 1 when none has been stored, is what
			// goes into the Pic.
			int categoryNum = getLastSelectedPicCategoryId(false);

			pic.setPicCategoryId(categoryNum);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}

		pic.setPicBitmap(picSource);
		pic.setPicComment(picComment);
		picIntent = new Intent();
		// The same intent carries the user token and the Pic, and serves as both the task's input
		// and the service's start intent.
		picIntent.putExtra(StaticDef.TOKEN, myUserProfile.token);
		picIntent.putExtra(StaticDef.PIC_DATA, pic);
		return true;
	}

	private void startUploadNowProcess() {
		// The form is cleared right after the task starts; because picSource becomes null, a
		// second upload needs a new picture first.
		new UploadPictureTask(CreatePictureActivity.this, picIntent).execute();

		// reset the activity to after-finish state
		picView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		picView.setImageResource(R.drawable.placeholder_pic);
		picCommentText.setText(null);
		picSource = null;
	}

	private void startUploadInBackgroundProcess() {
		// Action and package make this an explicit intent for a service in this app; unlike the
		// immediate path, the form is left as it is.
		picIntent.setAction(StaticDef.UPLOAD_PICTURE_ACTION);
		picIntent.setPackage(getPackageName());
		startService(picIntent);
	}

	private void editSharedPreferences(String key, int value) {
		SharedPreferences mySharedPreferences = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);

		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putInt(key, value);
		// commit writes synchronously, so the id is stored before any later read.
		editor.commit();
	}

	private int getLastSelectedPicCategoryId(boolean debug) {
		SharedPreferences mySharedPreferences = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);

		if (debug) {
			return 1;
		} else {
			// Falls back to 1 when no category has been chosen yet.
			return mySharedPreferences.getInt(SUB_CATEGORY, 1);
		}
	}

	private byte[] readStream(InputStream inStream) throws Exception {
		byte[] buffer = new byte[1024];
		int len = -1;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		// Copies the stream in chunks of up to 1024 bytes until read returns -1, then closes both
		// streams.
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inStream.close();
		return data;
	}

	public void onClickToGoBack(View view) {
		finish();
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isSuper = false;

		// The back key finishes the screen and returns false, so the event is not passed on to the
		// superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
			isSuper = false;
		} else {
			isSuper = super.dispatchKeyEvent(event);
		}

		return isSuper;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_picture);

		contentResolver = this.getContentResolver();

		picView = (ImageView) findViewById(R.id.create_pic_view);
		imageButtonAddPicture = (ImageButton) findViewById(R.id.imageButtonAddPicture);
		imageButtonSelectCategory = (ImageButton) findViewById(R.id.imageButtonSelectCategory);
		picCommentText = (EditText) findViewById(R.id.create_pic_comment);
		textViewTextNum = (TextView) findViewById(R.id.textViewTextNum);
		textViewCategory = (TextView) findViewById(R.id.textViewCategory);
		textViewSelectCategory = (TextView) findViewById(R.id.textViewSelectCategory);
		textViewVeil = (TextView) findViewById(R.id.textViewVeil);

		uploadButton = (Button) findViewById(R.id.upload_button);

		// With an empty password and token, the veil covers the form and no click listeners are
		// attached, so the picture, category and upload controls do nothing.
		if (myUserProfile.password.equals("") && myUserProfile.token.equals("")) {
			textViewVeil.setVisibility(View.VISIBLE);
			textViewVeil.setBackgroundDrawable(new BitmapDrawable(Utils.getAdjustRatioBitmap(this,
					R.drawable.upload_desactivated)));

			picCommentText.setFocusable(false);
			imageButtonSelectCategory.setEnabled(false);
			imageButtonAddPicture.setEnabled(false);
		} else {
			textViewVeil.setVisibility(View.GONE);
			picView.setOnClickListener(choosePictureListener);
			imageButtonAddPicture.setOnClickListener(choosePictureListener);
			uploadButton.setOnClickListener(uploadClickListener);
			imageButtonSelectCategory.setOnClickListener(chooseCategoryListener);
			textViewSelectCategory.setOnClickListener(chooseCategoryListener);
			picCommentText.addTextChangedListener(editTextchangedListener);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed result is only logged; nothing changes and super is not called.
		if (resultCode != RESULT_OK) {
			if (BuildConfig.DEBUG) {
				Log.d(this.getClass().getSimpleName(), "requestCode: " + requestCode + "    resultCode: " + resultCode);
			}
		} else {
			switch (requestCode) {
			case ChooseCategoryActivity.REQUEST_CATEGORY:
				Bundle bundle = data.getExtras();
				String categoryName = bundle.getString("name");
				// Falls back to the current category in MyPreferencesManager when the result
				// carries no id.
				int categoryId = data.getIntExtra("id", myPreferencesManager.getCurrentCategoryId());

				if (BuildConfig.DEBUG) {
					Log.d(this.getClass().getSimpleName(), "categoryName: " + categoryName + "    resultCode: "
							+ resultCode);
				}

				if (categoryName != null) {
					this.textViewCategory.setText(categoryName);
				}
				// The id is stored even when the name is missing, so a later upload uses it.
				editSharedPreferences(SUB_CATEGORY, categoryId);

				break;

			case PICTURE_CROPTED:
				// Decodes the crop file into picSource, then clears imageUri so that a crop result
				// with no new request before it is logged as an error.
				if (imageUri != null) {
					picSource = Utils.decodeUriAsBitmap(this, imageUri);
					picView.setImageBitmap(picSource);
					picView.setScaleType(ImageView.ScaleType.FIT_XY);
					imageButtonAddPicture.setBackgroundResource(R.drawable.selector_refresh);
					imageUri = null;
				} else {
					Log.e(this.getClass().getSimpleName(), "crop picture error: " + data.getParcelableExtra("data"));
				}

				break;

			case TAKE_PICTURE_FROM_CAMERA:
				if (BuildConfig.DEBUG) {
					Log.i(CreatePictureActivity.this.getClass().getSimpleName(), "take picture: uri=" + imageUri);
				}

				if (imageUri != null) {
					// The camera shot at imageUri goes through the crop step, whose result returns
					// as PICTURE_CROPTED and is decoded there.
					Utils.cropPhotoByUri(this, imageUri, 13, 10, 650, 500, true, false, true, PICTURE_CROPTED);
				} else {
					Log.e(CreatePictureActivity.this.getClass().getSimpleName(), "take picture error: uri=" + imageUri);
				}
				break;

			default:
				break;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onDestroy() {
		// Frees the picture's pixel memory, since nothing uses the bitmap after destroy.
		if (picSource != null) {
			picSource.recycle();
		}
		if (BuildConfig.DEBUG) {
			Log.w(this.getClass().getSimpleName(), "Activity detroyed");
		}

		// Releases the toolbar before the base class tears down the activity.
		toolBarManager.dismissToolBar();
		super.onDestroy();
	}
}
