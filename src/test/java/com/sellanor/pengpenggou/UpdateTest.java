package com.sellanor.pengpenggou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sellanor.pengpenggou.config.MyPreferencesManager;
import com.sellanor.pengpenggou.update.AlertInstallActivity;
import com.sellanor.pengpenggou.update.DownloadUpdatesService;
import com.sellanor.pengpenggou.update.UpdateManager;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The main screen checks for updates; a newer version is downloaded, then offered. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private GameServer server;
	private Application app;
	private MyPreferencesManager prefs;

	/**
	 * TestSupport.server() restores the seed data on every call, so an offer made by one test
	 * never reaches the next.
	 */
	@Before
	public void setUp() {
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		prefs = new MyPreferencesManager(app);
		TestSupport.signInAsAlice();
	}

	@Test
	public void newerVersionIsDownloadedThenOfferedOnTheNextStart() throws Exception {
		byte[] apk = "apk version 2".getBytes("UTF-8");
		server.offerUpdate(2, apk);
		Robolectric.buildActivity(PlayActivity.class).setup();
		// Robolectric records started services instead of running them; peeking waits without
		// consuming the record, so the next line can still take it.
		TestSupport.await(() -> shadowOf(app).peekNextStartedService() != null);
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(DownloadUpdatesService.class.getName(), download.getComponent().getClassName());
		Robolectric.buildService(DownloadUpdatesService.class, download).create().startCommand(0, 1);
		// The wait ends when the flag turns false, and from then on the stored file must hold
		// exactly the offered bytes.
		TestSupport.await(() -> !prefs.isUpdatesInstalled());
		File file = new File(UpdateManager.getUpdatesStoredFile(), prefs.getUpdatesFile());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

		// "later" offers it again on the next start; "install" opens the package installer
		for (boolean install : new boolean[] {false, true}) {
			// Each pass builds a new play screen, as on a fresh start; after "later" the flag
			// stays false, so the second pass is offered the update again.
			PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
			Intent alert = shadowOf(play).getNextStartedActivity();
			assertEquals(AlertInstallActivity.class.getName(), alert.getComponent().getClassName());
			AlertInstallActivity activity = Robolectric.buildActivity(AlertInstallActivity.class, alert).setup().get();
			activity.findViewById(install ? R.id.install_button : R.id.alert_cancel_button).performClick();
			assertTrue(activity.isFinishing());
			assertEquals(install, prefs.isUpdatesInstalled());
		}
		// The installer intent is taken from the application's record of started activities, where
		// the previous pass's install click left it.
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(file), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// Only one check reached the server, so the two later starts offered the stored file
		// without asking again.
		assertEquals(1, server.requests("check_updates").size());
	}

	@Test
	public void noNewerVersionNothingHappens() {
		// the seed offers version code 1, the installed one
		Robolectric.buildActivity(PlayActivity.class).setup();
		// The task's log line is the only sign that it finished when no update applies, so the
		// wait keys on it.
		TestSupport.await(() -> ShadowLog.getLogsForTag("CheckForUpdatesTask").stream()
				.anyMatch(log -> log.msg.startsWith("Error in parsing updatesInfo or not new version")));
		// One more idle runs anything posted after that log line, so the assertions below see the
		// final state.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(prefs.isUpdatesInstalled());
	}
}
