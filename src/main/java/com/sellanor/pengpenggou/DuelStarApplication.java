/*
 * Application subclass that creates a single LocationManager and starts it when the process
 * starts; it also carries an ACRA ReportsCrashes annotation.
 */
package com.sellanor.pengpenggou;

import android.app.Application;

import com.sellanor.pengpenggou.config.LocationManager;

import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class DuelStarApplication extends Application
{

    private LocationManager locationManager = null;

    @Override
    public void onCreate()
    {

        super.onCreate();

        locationManager = new LocationManager(this);
        locationManager.start();
    }

}
