/*
 * Shows the saved user's level. On each resume it reloads the profile from storage, animates a
 * progress image against a fixed ceiling of 1000, and fills the text views with the current level,
 * the raw index and the value from getMinLevelIndex. onCreate has to run first, because it binds
 * the views that onResume and satrtDisplayUserLevel write to.
 */
package com.sellanor.pengpenggou;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellanor.pengpenggou.config.BaseActivity;

public class DisplayUserLevelActivity extends BaseActivity {

    private ImageView imageViewLevelProgress;
    private TextView textViewUserLevel, textViewCurrentLevel, textViewLevelIndex,
            textViewUpExp, textViewPlayExp, textViewUploadExp;


    public void onClickGoBack(View v){
        finish();
    }


    /**
     * Scales the progress bar horizontally from full width to userLevelIndex/userLevelCeiling,
     * leaving the height unchanged. For example, index 250 and ceiling 1000 give a final width
     * factor of 0.25.
     */
    public void satrtDisplayUserLevel(float userLevelIndex, float userLevelCeiling) {

        // The bar is made visible only when a value is ready to animate.
        imageViewLevelProgress.setVisibility(View.VISIBLE);

        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, userLevelIndex / userLevelCeiling, 1.0f, 1.0f);

        scaleAnimation.setDuration(600);
        // Fill-after keeps the shrunk width once the 600 ms animation ends; without it the image
        // would snap back to full width.
        scaleAnimation.setFillAfter(true);
        imageViewLevelProgress.startAnimation(scaleAnimation);
        // The level label is derived from the truncated index, so 250.7 is looked up as 250.
        textViewUserLevel.setText("LV" + myUserProfile.getLevel((int) userLevelIndex));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The Back key closes the screen and returns false, so the event never reaches the
        // superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
            return false;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.display_user_level);

        // Replaces the inherited profile field with the copy stored on the device.
        myUserProfile = myUserProfile.getMySavedUserProfile(this);
        imageViewLevelProgress = (ImageView) findViewById(R.id.imageViewLevelProgress);
        textViewUserLevel = (TextView) findViewById(R.id.textViewUserLevel);
        textViewCurrentLevel = (TextView)findViewById(R.id.textViewCurrentLevel);
        textViewLevelIndex = (TextView)findViewById(R.id.textViewLevelIndex);
        textViewUpExp = (TextView)findViewById(R.id.textViewUpExp);
        textViewPlayExp = (TextView)findViewById(R.id.textViewPlayExp);
        textViewUploadExp = (TextView)findViewById(R.id.textViewUploadExp);



    }

    @Override
    public void onResume() {
        super.onResume();
        // The profile is reloaded on every resume, so changes saved by other screens show up when
        // the user returns here.
        myUserProfile = myUserProfile.getMySavedUserProfile(this);

        // With a ceiling of 1000, an index of 1000 keeps the bar at full width and an index of 500
        // halves it.
        satrtDisplayUserLevel(myUserProfile.levelIndex, 1000.0f);

        textViewCurrentLevel.setText(String.valueOf(myUserProfile.getLevel(myUserProfile.levelIndex)));
        textViewLevelIndex.setText(String.valueOf(myUserProfile.levelIndex));
        textViewUpExp.setText(String.valueOf(myUserProfile.getMinLevelIndex(this, myUserProfile.levelIndex)));
        textViewPlayExp.setText(String.valueOf(myUserProfile.levelIndex));

    }
}
