package com.sellanor.pengpenggou.touch;

import android.app.Activity;

/** SKELETON: to be written (issue 6). */
public class ImageViewerActivity extends Activity {
}
