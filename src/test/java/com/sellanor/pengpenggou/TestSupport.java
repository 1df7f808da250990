package com.sellanor.pengpenggou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sellanor.pengpenggou.models.DBProvider;
import com.sellanor.pengpenggou.models.MyUserProfile;

import gameserver.GameServer;

import java.net.BindException;
import java.net.URI;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the stand-in server, Alice, waiting for background work, screens and views. */
public class TestSupport {

	private static GameServer server;

	/**
	 * The stand-in game server on the port of StaticDef.URL_SERVER (system property
	 * pengpenggou.server), one per class loader, started on first use (again after a test stopped
	 * it) and reset to its seed data on every call. Call it in @Before.
	 */
	public static synchronized GameServer server() {
		if (server == null || !server.running()) {
			URI uri = URI.create(System.getProperty("pengpenggou.server", "http://127.0.0.1:8080/"));
			for (int attempt = 0; server == null || !server.running(); attempt++) {
				try {
					server = GameServer.start(uri.getPort());
				} catch (IllegalStateException e) {
					// another Robolectric sandbox's server holds the port: ask it to leave
					if (!(e.getCause() instanceof BindException) || attempt > 50) {
						throw e;
					}
					try {
						new URL(uri + "shutdown").openStream().close();
					} catch (Exception ignored) {
					}
					sleep(100);
				}
			}
		}
		server.reset();
		return server;
	}

	/**
	 * server(), and the app's database emptied: DBProvider is a process-wide singleton that
	 * outlives a test. Call it in @Before.
	 */
	public static GameServer reset() {
		GameServer fresh = server();
		DBProvider.getInstance(RuntimeEnvironment.getApplication()).reset();
		return fresh;
	}

	/** The server's Alice (u1), registered, as the app keeps her; more fields may be set and saved. */
	public static MyUserProfile signInAsAlice() {
		MyUserProfile alice = new MyUserProfile().getMySavedUserProfile(RuntimeEnvironment.getApplication());
		alice.openid = "u1";
		alice.token = "token-alice";
		alice.sns_registered = true;
		return alice.saveMyUserProfile(RuntimeEnvironment.getApplication());
	}

	/** Alice starts the app and lands on play. */
	public static PlayActivity startPlay() {
		signInAsAlice();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		return next(home, PlayActivity.class);
	}

	/** The intent of the activity the last one started, checking its class. */
	public static Intent nextIntent(Activity from, Class<? extends Activity> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Opens the activity the last one started, checking its class. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, nextIntent(from, type)).setup().get();
	}

	/** The activity the given one starts, once background work has started it. */
	public static Intent awaitNext(Activity activity) {
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The text of a TextView under root. */
	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text of a TextView of the activity. */
	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The row the list shows for position (header rows aside), built by its adapter. */
	public static View row(ListView list, int position) {
		return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
	}

	/** The adapter rows of a list, header and footer rows aside. */
	public static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** A string resource of the app. */
	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Runs the main looper until the condition holds, so AsyncTask results and posts arrive;
	 * fails after ten seconds.
	 */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			sleep(20);
		}
	}
}
