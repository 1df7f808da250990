/*
 * Shows a two-button prompt that either declines the downloaded update or hands the stored APK to
 * the system installer. onCreate must run first, because it creates the preferences manager and
 * attaches both buttons to onClick. onClick reads the stored file name and checks that the file is
 * still in the updates directory. It then sets the installed flag and fires an ACTION_VIEW intent.
 * Every path through onClick ends the activity.
 */
package com.sellanor.pengpenggou.update;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.sellanor.pengpenggou.R;
import com.sellanor.pengpenggou.config.BaseBaseActivity;
import com.sellanor.pengpenggou.config.MyPreferencesManager;

import java.io.File;

public class AlertInstallActivity extends BaseBaseActivity implements View.OnClickListener{

    private Button cancelButton,installButton;
    private MyPreferencesManager myPreferencesManager;

    @Override
    public void onClick(View v) {
        // Cancelling only stores false for the installed flag, then falls through to finish().
        if(v.equals(cancelButton)) {
            myPreferencesManager.setUpdatesInstalled(false);
        }
        if(v.equals(installButton)) {
            Log.d(getClass().getSimpleName(),"Try to install new apk");

            String fileName = myPreferencesManager.getUpdatesFile();

            File file = new File(UpdateManager.getUpdatesStoredFile(), fileName);
            // A missing file closes the prompt without changing the installed flag, so nothing is
            // launched.
            if (!file.exists()) {
                finish();
                return;
            }
            // The flag is set before startActivity, so it reads true even if the user backs out of
            // the installer.
            myPreferencesManager.setUpdatesInstalled(true);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A file Uri with the APK MIME type is what routes the intent to the package
            // installer.
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myPreferencesManager = new MyPreferencesManager(this);

        setContentView(R.layout.alert_install);

        installButton = (Button) findViewById(R.id.install_button);
        installButton.setOnClickListener(this);
        cancelButton = (Button)findViewById(R.id.alert_cancel_button);
        cancelButton.setOnClickListener(this);
    }

}
