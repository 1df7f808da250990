/*
 * Checks ImageLoader2 against the test server: a view gets the placeholder at once, then the
 * server's picture, which is kept so asking again for the same name is served without another
 * request. An unknown name keeps the placeholder and logs an error under the ImageHelper tag.
 * Pictures are recognised by the RGB of their centre pixel.
 */
package com.sellanor.pengpenggou;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sellanor.pengpenggou.cachepicture.ImageLoader2;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.utils.Utils;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Pictures through ImageLoader2, the placeholder until the server's picture arrives. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
	private GameServer server;
	private Application app;

	@Before
	public void setUp() {
		// Uses the running server without a reset.
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
	}

	private static int centre(Bitmap bitmap) {
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff;
	}

	private static int centre(ImageView view) {
		return centre(((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	private int placeholder() {
		return centre(BitmapFactory.decodeResource(app.getResources(), R.drawable.placeholder_pic));
	}

	@Test
	public void pictureReplacesPlaceholderAndIsKeptForReuse() {
		// a name no other test loads, so it is not kept from before
		String name = "picture_" + System.nanoTime() + ".png";
		synchronized (server) {
			server.images.add(name);
		}
		// The expected colour comes from the name's hash: its low 8 bits give the hue, with
		// saturation 0.5 and brightness 0.85, as the server's test pictures are drawn.
		int colour = java.awt.Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f) & 0xffffff;
		ImageView view = new ImageView(app);
		ImageLoader2.getSingleton(app).displayImage(name, view, StaticDef.QUALITY_MEDIUM);
		// Read right after displayImage, before the background load has finished.
		assertEquals(placeholder(), centre(view));
		TestSupport.await(() -> centre(view) == colour);
		// QUALITY_MEDIUM pictures arrive 80 pixels wide.
		assertEquals(80, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

		// asked again: at hand at once, no placeholder, no second request
		ImageView again = new ImageView(app);
		ImageLoader2.getSingleton(app).displayImage(name, again, StaticDef.QUALITY_MEDIUM);
		assertEquals(colour, centre(again));
		// One logged request under picture/1/ shows the second display came from the kept copy.
		assertEquals(1, server.requests("picture/1/" + name).size());
	}

	@Test
	public void unknownNameKeepsPlaceholderAndReachesOnError() {
		ImageView view = new ImageView(app);
		ImageLoader2.getSingleton(app).displayImage("nowhere.png", view, StaticDef.QUALITY_HIGH);
		// Built with Utils.getPicUrl for the same name and quality, so it matches the URL the
		// loader asked for.
		String error = "Cannot load " + Utils.getPicUrl("nowhere.png", StaticDef.QUALITY_HIGH);
		TestSupport.await(() -> ShadowLog.getLogsForTag("ImageHelper").stream().anyMatch(log -> log.msg.equals(error)));
		assertEquals(placeholder(), centre(view));
	}
}
