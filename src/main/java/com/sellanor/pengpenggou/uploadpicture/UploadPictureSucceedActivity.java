/*
 * Shows the details of a successfully uploaded picture. It reads the Pic from its launching intent
 * and displays the comment and category id, each after a localized label. setupData must run
 * before setupView, because the view text is built from the fields it fills.
 */
package com.sellanor.pengpenggou.uploadpicture;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.sellanor.pengpenggou.R;
import com.sellanor.pengpenggou.config.BaseBaseActivity;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.models.Pic;

public class UploadPictureSucceedActivity extends BaseBaseActivity {
	private Pic pic;
	private String picComment;
	private String categoryId;
	private TextView picCommentView;
	private TextView categoryIdView;
	private Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_picture_succeed);
		setupData();
		setupView();
	}

	private void setupData() {
		intent = getIntent();
		// The Pic is taken from the intent built by the upload service's success notification.
		pic = intent.getParcelableExtra(StaticDef.PIC_DATA);
		picComment = pic.getPicComment();
		categoryId = String.valueOf(pic.getPicCategoryId());
	}

	private void setupView() {
		picCommentView = (TextView) findViewById(R.id.succeed_pic_comment);
		categoryIdView = (TextView) findViewById(R.id.succeed_category_id);
		
		picCommentView.setText(myResourcesManager
				.getString(R.string.succeed_pic_comment) + picComment);
		// A category id of 5 is shown as the label text followed by "5".
		categoryIdView.setText(myResourcesManager
				.getString(R.string.succeed_category_id) + categoryId);
	}

}
