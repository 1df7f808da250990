package com.sellanor.pengpenggou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host would: the stand-in server, then the launcher activity under
 * Robolectric, printing what each screen shows. Steps come from -Dsteps, separated by ";":
 * "wait MS", "tap ID", "type ID TEXT", "back", "menu". Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private final Deque<Activity> activities = new ArrayDeque<Activity>();

	@Test
	public void start() {
		System.out.println("server: " + TestSupport.server().url());
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		open(launcher);
		print("start");
		for (String step : System.getProperty("steps", "wait 2000").split(";")) {
			String[] words = step.trim().split(" ", 3);
			Activity top = activities.peek();
			switch (words[0]) {
			case "wait":
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
				break;
			case "tap":
				find(words[1]).performClick();
				break;
			case "type":
				((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
				break;
			case "back":
				top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				break;
			case "menu":
				top.openOptionsMenu();
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + step);
			}
			settle();
			print(step.trim());
		}
	}

	private void open(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			activities.push(Robolectric.buildActivity(type, intent).setup().get());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		settle();
	}

	/** Lets background work finish, opens what the screen started and drops finished screens. */
	private void settle() {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Activity top = activities.peek();
			Intent next = shadowOf(top).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				open(next);
				return;
			}
			while (activities.size() > 1 && activities.peek().isFinishing()) {
				activities.pop();
			}
			sleep();
		}
	}

	/** The view with that id on the screen's topmost window that has one. */
	private View find(String idName) {
		Activity top = activities.peek();
		int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
		List<View> windows = windows(top);
		for (int i = windows.size() - 1; i >= 0; i--) {
			View view = windows.get(i).findViewById(id);
			if (view != null) {
				return view;
			}
		}
		throw new IllegalArgumentException("no view " + idName + " on " + top.getClass().getSimpleName());
	}

	/** Prints the screen's windows: the activity, then its dialogs and pop-ups, then the latest toast. */
	private void print(String step) {
		Activity top = activities.peek();
		System.out.println("== " + step + " -> " + top.getClass().getSimpleName());
		for (View window : windows(top)) {
			print(window, "  ");
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static List<View> windows(Activity activity) {
		List<View> windows = new ArrayList<View>();
		for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (window == activity.getWindow().getDecorView() || belongsTo(window.getContext(), activity)) {
				windows.add(window);
			}
		}
		return windows;
	}

	private static boolean belongsTo(Context context, Activity activity) {
		while (context instanceof ContextWrapper && context != activity) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context == activity;
	}

	private void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f
				? view.getResources().getResourceEntryName(view.getId()) : "";
		String shows = "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			shows = "\"" + ((TextView) view).getText() + "\"";
		} else if (view instanceof ImageView) {
			shows = colour(((ImageView) view).getDrawable());
		}
		if (shows.isEmpty() && view.getBackground() != null && !(view instanceof ViewGroup)) {
			shows = colour(view.getBackground());
		}
		if (!id.isEmpty() || !shows.isEmpty()) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + " " + shows);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}

	private static String colour(Drawable drawable) {
		if (drawable instanceof ColorDrawable) {
			return String.format("[colour #%06x]", ((ColorDrawable) drawable).getColor() & 0xffffff);
		}
		Drawable current = drawable == null ? null : drawable.getCurrent();
		if (current instanceof BitmapDrawable && ((BitmapDrawable) current).getBitmap() != null) {
			Bitmap bitmap = ((BitmapDrawable) current).getBitmap();
			return String.format("[picture %dx%d #%06x]", bitmap.getWidth(), bitmap.getHeight(),
					bitmap.getPixel(1, 1) & 0xffffff);
		}
		return drawable == null ? "" : "[" + drawable.getClass().getSimpleName() + "]";
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
