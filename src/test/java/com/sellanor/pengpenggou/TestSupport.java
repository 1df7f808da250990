package com.sellanor.pengpenggou;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import gameserver.GameServer;

import java.net.BindException;
import java.net.URI;
import java.net.URL;
import java.util.function.BooleanSupplier;

/** What the tests share: the stand-in server, waiting for background work. */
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
