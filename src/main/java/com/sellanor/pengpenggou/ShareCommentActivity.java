/*
 * Lets the user write a comment on a picture and either post it to the app's server or, in share
 * mode, also post it with a cached image and a picture link to the selected social networks. Each
 * toggle button keeps its on/off state in its view tag ("binded"/"unbind", "checked"/"unchecked"),
 * and the send click reads those tags. snsTaskCount counts posts still running. Each network
 * handler's end() and each server task's completion decrements it. The progress dialog is
 * dismissed and the activity finished once it reaches zero or below.
 */
package com.sellanor.pengpenggou;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sellanor.pengpenggou.config.BaseBaseActivity;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.http.Seeker;
import com.sellanor.pengpenggou.models.Comment;
import com.sellanor.pengpenggou.models.MyUserProfile;
import com.sellanor.pengpenggou.models.Pic;
import com.sellanor.pengpenggou.sns.OAuthV2Handler;
import com.sellanor.pengpenggou.sns.SNSController;
import com.sellanor.pengpenggou.sns.ShareCommentsHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Date;

public class ShareCommentActivity extends BaseBaseActivity implements
		View.OnClickListener {

	private SNSController snsController;
	private ProgressDialog progressDialog;
	private String picFileName;
	private Pic mPic;
	private boolean picShare;
	/**
	 * Number of posts started by a send that have not yet reported back. It must be incremented
	 * for every request started, because dismissDialog and both finish checks compare it with
	 * zero.
	 */
	private int snsTaskCount;
	private ShareCommentsHandler shareCommentsHandler;
	private OAuthV2Handler oAuthHandler;

	private ImageButton imageButtonBack, imageButtonCommentNow;
	private ImageButton imageButtonShareToOurServer, imageButtonSinaToggle,
			imageButtonTencentToggle, imageButtonRenrenToggle;
	private TextView textViewHint;
	private EditText editTextComment;
	private TextView textViewTextNum;
	private TextView titleBar;

	private View snsList;

	/**
	 * Intent extra keys read in onCreate: a boolean choosing share mode, and the picture file name
	 * sent with the server comment.
	 */
	public static final String PIC_SHARE = "share";
	public static final String PIC_FILE_NAME = "pic_file_name";

	public static final int RESULT_COMMENT = 1;

	/**
	 * The network handler's start() and the server task's onPreExecute both call this, so the
	 * isShowing check keeps a second post from reopening the dialog.
	 */
	private void showDialog() {
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * The dialog stays up while any post is still outstanding, so a fast post finishing first does
	 * not hide it early.
	 */
	private void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing()
				&& snsTaskCount <= 0) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageButtonBack :
			finish();
			break;
		// In share mode, every enabled target is started and counted. Otherwise only the server
		// comment is posted, giving a count of one.
		case R.id.imageButtonCommentNow :
			String comment = this.editTextComment.getText().toString();
			if(picShare) {
				shareCommentsHandler = new CustomShareCommentsHandler();
				snsController.setShareCommentsHandler(shareCommentsHandler);
				
				Log.i(PIC_SHARE, "file: "+mPic.getPicFileName());
				File f = new File(Environment.getExternalStorageDirectory(),StaticDef.CACHE_FILE);
				String realfilename = f.getAbsolutePath();
				Log.w(this.getClass().getSimpleName(), "file "+f + " path " +realfilename);
				
				// The link follows the comment text with no separator; for comment "nice" the
				// result is "nice" + URL_BITUKE + REQUEST_PIC + file name + "/" + openid + "/".
				String shareText = new StringBuilder(comment)
					.append(StaticDef.URL_BITUKE)
					.append(StaticDef.REQUEST_PIC)
					.append(mPic.getPicFileName())
					.append("/").append(this.myUserProfile.openid)
					.append("/").toString();
				
				Log.i(PIC_SHARE, "file path: "+mPic.getPicFileName());	
				// The cached image under external storage is decoded and written again as a PNG to
				// the resource-defined temp path; the quality argument 100 has no effect for
				// lossless PNG.
				Bitmap bitmap = BitmapFactory.decodeFile(realfilename);
				
				File outputfile = new File(myResourcesManager.getString(R.string.temp_pic_path));
				try {
					FileOutputStream out = new FileOutputStream(outputfile);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e){
					Toast.makeText( this, "unknown exception...", Toast.LENGTH_SHORT).show();
					break;
				}
				
				Log.i(PIC_SHARE, "real path: " + realfilename);
				// A network receives the post only when its button tag equals "binded"; the toggle
				// cases, onResume and CustomOAuthV2Handler set that tag.
				if ("binded".equals(this.imageButtonSinaToggle.getTag())) {
					snsController.shareCommentsToSina(realfilename, shareText);
					snsTaskCount++ ; 
				}
				if ("binded".equals(this.imageButtonTencentToggle.getTag())) {
					snsController.shareCommentsToTencent(realfilename, shareText);					
					snsTaskCount++ ; 
				}
				if ("binded".equals(this.imageButtonRenrenToggle.getTag())) {									
					// Renren gets the re-encoded PNG copy instead of a path
					snsController.shareCommentsToRenren(outputfile, shareText); 
					snsTaskCount++ ; 
				}
				// The server post depends on the checkbox tag, which onCreate presets to "checked"
				// in share mode.
				if ("checked".equals(this.imageButtonShareToOurServer.getTag())) {
					new InsertCommentAsyncTask(picFileName, comment).execute();
					snsTaskCount++;
				}
			} else {
				new InsertCommentAsyncTask(picFileName, comment).execute();
				snsTaskCount++;
			}
			break;
		case R.id.imageButtonShareToSns :
			// Flips the server checkbox between "checked" and "unchecked", keeping the drawable in
			// step with the tag that the send click reads.
			String tag = (String) this.imageButtonShareToOurServer.getTag();
			if ("checked".equals(tag)) {
				this.imageButtonShareToOurServer
						.setBackgroundResource(R.drawable.unselected);
				this.imageButtonShareToOurServer.setTag("unchecked");
			} else {
				this.imageButtonShareToOurServer
						.setBackgroundResource(R.drawable.selected);
				this.imageButtonShareToOurServer.setTag("checked");
			}
			break;
		case R.id.imageButtonSinaToggle :
			// If not yet authorized, a toast is shown and OAuth is started; the button is marked
			// bound later, by handleResult or onResume. Otherwise the bound state just flips.
			if (!snsController.isAuthorized(StaticDef.REGISTRATION_SINA_WEIBO)) {
				Toast.makeText(this, this.myResourcesManager.getString(R.string.not_authorized), Toast.LENGTH_SHORT).show();
				this.snsController.goOAuthForSina();
			} else {
				String tag_sina = (String) this.imageButtonSinaToggle.getTag();
				if ("binded".equals(tag_sina)) {
					this.imageButtonSinaToggle
							.setBackgroundResource(R.drawable.unbind);
					this.imageButtonSinaToggle.setTag("unbind");
				} else {
					this.imageButtonSinaToggle
							.setBackgroundResource(R.drawable.binded);
					this.imageButtonSinaToggle.setTag("binded");
				}
			}
			break;
		case R.id.imageButtonTencentToggle :
			if (!snsController
					.isAuthorized(StaticDef.REGISTRATION_TENCENT_WEIBO)) {
				Toast.makeText(this, this.myResourcesManager.getString(R.string.not_authorized), Toast.LENGTH_SHORT).show();
				// The first Tencent authorization call passes a null intent; onActivityResult
				// later passes the returned data.
				this.snsController.goOAuthForTencent(null);
			} else {
				String tag_tencent = (String) this.imageButtonTencentToggle
						.getTag();
				if ("binded".equals(tag_tencent)) {
					this.imageButtonTencentToggle
							.setBackgroundResource(R.drawable.unbind);
					this.imageButtonTencentToggle.setTag("unbind");
				} else {
					this.imageButtonTencentToggle
							.setBackgroundResource(R.drawable.binded);
					this.imageButtonTencentToggle.setTag("binded");
				}
			}
			break;
		case R.id.imageButtonRenrenToggle :
			if (!snsController.isAuthorized(StaticDef.REGISTRATION_RENREN)) {
				Toast.makeText(this, this.myResourcesManager.getString(R.string.not_authorized), Toast.LENGTH_SHORT).show();
				this.snsController.goOAuthForRenren();
			} else {
				String tag_renren = (String) this.imageButtonRenrenToggle
						.getTag();
				if ("binded".equals(tag_renren)) {
					this.imageButtonRenrenToggle
							.setBackgroundResource(R.drawable.unbind);
					this.imageButtonRenrenToggle.setTag("unbind");
				} else {
					this.imageButtonRenrenToggle
							.setBackgroundResource(R.drawable.binded);
					this.imageButtonRenrenToggle.setTag("binded");
				}
			}
			break;
		default :
			break;
		}
	}
	
	public void onBackPressed() {
		super.onBackPressed();
	    finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share_comment);

		// When no extras are present, picShare stays false and picFileName stays null, so only the
		// plain server comment path is available.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			picShare = b.getBoolean(PIC_SHARE);
			picFileName = b.getString(PIC_FILE_NAME);
			mPic = (Pic) b.get(FocusPictureActivity.PIC_TO_FOCUS);
		}

		oAuthHandler = new CustomOAuthV2Handler();
		// The OAuth handler passed here updates the toggle buttons when an authorization succeeds.
		snsController = new SNSController(this, myUserProfile, oAuthHandler);
		progressDialog = new ProgressDialog(this);

		imageButtonBack = (ImageButton) findViewById(R.id.imageButtonBack);
		imageButtonCommentNow = (ImageButton) findViewById(R.id.imageButtonCommentNow);
		imageButtonShareToOurServer = (ImageButton) findViewById(R.id.imageButtonShareToSns);
		imageButtonSinaToggle = (ImageButton) findViewById(R.id.imageButtonSinaToggle);
		imageButtonTencentToggle = (ImageButton) findViewById(R.id.imageButtonTencentToggle);
		imageButtonRenrenToggle = (ImageButton) findViewById(R.id.imageButtonRenrenToggle);
		editTextComment = (EditText) findViewById(R.id.editTextComment);
		textViewTextNum = (TextView) findViewById(R.id.textViewTextNum);
		titleBar = (TextView) findViewById(R.id.titleBar);

		editTextComment.addTextChangedListener(editTextchangedListener);

		imageButtonBack.setOnClickListener(this);
		imageButtonCommentNow.setOnClickListener(this);
		
		// Share mode enables the network toggles and presets server sharing to checked. Otherwise
		// the hint, network list and checkbox are hidden, and only back and send remain clickable.
		if (picShare) {
			imageButtonShareToOurServer.setBackgroundResource(R.drawable.selected);
			imageButtonShareToOurServer.setTag("checked");
			imageButtonShareToOurServer.setOnClickListener(this);
			imageButtonSinaToggle.setOnClickListener(this);
			imageButtonRenrenToggle.setOnClickListener(this);
			imageButtonTencentToggle.setOnClickListener(this);
			titleBar.setText(this.myResourcesManager.getString(R.string.share_comment_title2));
		} else {
			textViewHint = (TextView) findViewById(R.id.textViewHint);
			snsList = findViewById(R.id.snsList);
			textViewHint.setVisibility(View.GONE);
			snsList.setVisibility(View.GONE);
			imageButtonShareToOurServer.setVisibility(View.GONE);
			titleBar.setText(this.myResourcesManager.getString(R.string.share_comment_title1));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Authorization is read again on every resume, so a network authorized on another screen
		// appears bound on return. A network the user switched to "unbind" is set back to "binded"
		// here while it stays authorized.
		if (picShare) {
			// init authorization
			if (snsController
					.isAuthorized(StaticDef.REGISTRATION_SINA_WEIBO)) {
				imageButtonSinaToggle.setBackgroundResource(R.drawable.binded);
				imageButtonSinaToggle.setTag("binded");
			}
			
			if (snsController
					.isAuthorized(StaticDef.REGISTRATION_TENCENT_WEIBO)) {
				imageButtonTencentToggle.setBackgroundResource(R.drawable.binded);
				imageButtonTencentToggle.setTag("binded");
			}
			
			if (snsController.isAuthorized(StaticDef.REGISTRATION_RENREN)) {
				imageButtonRenrenToggle.setBackgroundResource(R.drawable.binded);
				imageButtonRenrenToggle.setTag("binded");
			}
		}
	}

	private TextWatcher editTextchangedListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Shows the current length against 140, e.g. "12/140"; the limit is only displayed,
			// not enforced here.
			int n = editTextComment.getText().toString().length();
			textViewTextNum.setText(new StringBuilder().append(n)
					.append("/140").toString());
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 2 with result code 2 continues Tencent authorization with the returned
		// intent; every other result is ignored.
		if (requestCode == 2) {
			if (resultCode == 2) {
				snsController.goOAuthForTencent(data);
			}
		}
	}

	/**
	 * start and end do nothing; handleResult marks the button of the network whose type string
	 * matches as bound.
	 */
	class CustomOAuthV2Handler extends OAuthV2Handler {

		@Override
		public void start() {

		}

		@Override
		public void end() {

		}

		@Override
		public void handleResult(String type) {
			if (StaticDef.REGISTRATION_SINA_WEIBO.equals(type)) {
				imageButtonSinaToggle.setBackgroundResource(R.drawable.binded);
				imageButtonSinaToggle.setTag("binded");
			} else if (StaticDef.REGISTRATION_TENCENT_WEIBO.equals(type)) {
				imageButtonTencentToggle.setBackgroundResource(R.drawable.binded);
				imageButtonTencentToggle.setTag("binded");
			} else if (StaticDef.REGISTRATION_RENREN.equals(type)) {
				imageButtonRenrenToggle.setBackgroundResource(R.drawable.binded);
				imageButtonRenrenToggle.setTag("binded");
			}
		}
	}

	class CustomShareCommentsHandler extends ShareCommentsHandler {
		@Override
		public void start() {
			showDialog();
		}

		@Override
		public void end() {
			snsTaskCount--;
			dismissDialog();
			if (snsTaskCount <= 0) {
				finish();
			}
		}

		@Override
		public void handleResult(String type, int code) {
		}
	}
	/**
	 * Posts the comment to the server off the UI thread, using a user profile freshly loaded from
	 * saved storage rather than the activity's field.
	 */
	class InsertCommentAsyncTask extends AsyncTask<Void,Void,Boolean> {
		private String picFileName;
		private String comments;
		public InsertCommentAsyncTask (String picFileName, String comments) {
			this.picFileName = picFileName;
			this.comments = comments;
		}
		protected void onPreExecute () {
			super.onPreExecute();
			showDialog();
		}
		
		protected Boolean doInBackground(Void... params) {
			Log.d( this.getClass().getSimpleName(), "doInBackground: " + Thread.currentThread().getName());
			MyUserProfile mup = new MyUserProfile();
			return new Seeker(mup.getMySavedUserProfile(ShareCommentActivity.this)).insertComment(picFileName, comments);
		}
	
		protected void onPostExecute (Boolean result) {
			// On success, a Comment built from the current edit text, the current time and
			// myUserProfile is put into the activity's own intent as extra "comment" and returned
			// with RESULT_OK.
			if ( result ) {
				Toast.makeText(ShareCommentActivity.this,
						myResourcesManager.getString(R.string.insert_comment_succeed),
						Toast.LENGTH_SHORT).show();
				Intent i = getIntent();
				Comment c = new Comment();
				c.setComment(editTextComment.getText().toString());
				c.setCreationDate(new Date());
				c.setUserProfile(myUserProfile);
				i.putExtra("comment", c);
				
				setResult(RESULT_OK, i);
				dismissDialog();
				snsTaskCount--;
				if (snsTaskCount <= 0) {
					finish();
				}				
			}
			else {
				Toast.makeText(ShareCommentActivity.this,
						myResourcesManager.getString(R.string.insert_comment_failed),
						Toast.LENGTH_SHORT).show();
				snsTaskCount--;
			}
			// Hides the dialog once the count has reached zero, also after a failure.
			dismissDialog();
		}	
	}
}
