package com.sellanor.pengpenggou.touch;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.sellanor.pengpenggou.R;
import com.sellanor.pengpenggou.config.BaseBaseActivity;
import com.sellanor.pengpenggou.config.StaticDef;

/**
 * Shows one picture, named by the "picFile" extra, on the whole screen in its high quality. A tap
 * closes it.
 */
public class ImageViewerActivity extends BaseBaseActivity implements View.OnClickListener {

	public static final String PIC_FILE = "picFile";

	private ImageView imageViewer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer);

		imageViewer = (ImageView) findViewById(R.id.imageViewer);
		imageViewer.setOnClickListener(this);

		String picFile = getIntent().getStringExtra(PIC_FILE);
		if (picFile != null) {
			imageLoader2.displayImage(picFile, imageViewer, StaticDef.QUALITY_HIGH);
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
