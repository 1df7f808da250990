package com.sellanor.pengpenggou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host would: the stand-in server, then the launcher activity under
 * Robolectric, printing what each screen shows. A screen that another covers is paused and
 * stopped, and resumed when it shows again; a screen started for a result hands it back when it
 * finishes; a started service runs. Steps come from -Dsteps, separated by ";": "wait MS", "tap ID"
 * (or "tap TEXT" for a view with no id; a tap on a part of a clickable row clicks the row), "item
 * ID POSITION" (a row of a list), "type ID TEXT", "pick RRGGBB" (the gallery, camera or cropper
 * the screen asked answers with a picture of that colour), "back", "menu". Not part of the test
 * run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();
	/** The latest request for a result that the screen sent outside the app. */
	private IntentForResult outside;

	@Test
	public void start() {
		System.out.println("server: " + TestSupport.server().url());
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		open(launcher, -1);
		print("start");
		for (String step : System.getProperty("steps", "wait 2000").split(";")) {
			String[] words = step.trim().split(" ", 3);
			Activity top = screens.peek().get();
			switch (words[0]) {
			case "wait":
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
				break;
			case "tap":
				View view = find(step.trim().substring(4));
				while (!view.isClickable() && view.getParent() instanceof View) {
					view = (View) view.getParent();
				}
				view.performClick();
				break;
			case "item":
				((AdapterView<?>) find(words[1])).performItemClick(null, Integer.parseInt(words[2]), 0);
				break;
			case "type":
				((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
				break;
			case "back":
				top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				break;
			case "pick":
				Uri output = outside.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				Bitmap photo = Bitmap.createBitmap(650, 500, Bitmap.Config.ARGB_8888);
				photo.eraseColor(0xff000000 | Integer.parseInt(words[1], 16));
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
				shadowOf(top.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(jpeg.toByteArray()));
				shadowOf(top).receiveResult(outside.intent, Activity.RESULT_OK, new Intent().setData(output));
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

	private void open(Intent intent, int requestCode) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent);
			if (!screens.isEmpty()) {
				if (requestCode >= 0) {
					shadowOf(screen.get()).setCallingActivity(screens.peek().get().getComponentName());
				}
				screens.peek().pause().stop();
			}
			screens.push(screen.setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		settle();
	}

	/**
	 * Lets background work finish, opens what the screen started, drops finished screens (with
	 * their results) and resumes the one that shows again.
	 */
	private void settle() {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			IntentForResult next = shadowOf(screens.peek().get()).getNextStartedActivityForResult();
			if (next != null && next.intent.getComponent() != null) {
				open(next.intent, next.requestCode);
				return;
			} else if (next != null && next.requestCode >= 0) {
				outside = next;
			}
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (service != null) {
				run(service);
			}
			if (screens.size() > 1 && screens.peek().get().isFinishing()) {
				Activity done = screens.pop().pause().stop().destroy().get();
				while (screens.size() > 1 && screens.peek().get().isFinishing()) {
					screens.pop().destroy();
				}
				if (done.getCallingActivity() != null) {
					shadowOf(screens.peek().get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
							shadowOf(done).getResultIntent());
				}
				if (!screens.peek().get().isFinishing()) {
					screens.peek().restart().resume();
				}
			}
			sleep();
		}
	}

	/** Runs a started service of the app, as the host does. */
	private void run(Intent intent) {
		ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		try {
			Class<? extends Service> type = Class.forName(found.serviceInfo.name).asSubclass(Service.class);
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			} else {
				Robolectric.buildService(type, intent).create().startCommand(0, 1);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The view with that id on the screen's topmost window that has one; a view with no id is
	 * found by its text or description.
	 */
	private View find(String idName) {
		Activity top = screens.peek().get();
		int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
		List<View> windows = windows(top);
		for (int i = windows.size() - 1; i >= 0; i--) {
			ArrayList<View> found = new ArrayList<View>();
			windows.get(i).findViewsWithText(found, idName,
					View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
			View view = id != 0 ? windows.get(i).findViewById(id) : found.isEmpty() ? null : found.get(0);
			if (view != null) {
				return view;
			}
		}
		throw new IllegalArgumentException("no view " + idName + " on " + top.getClass().getSimpleName());
	}

	/** Prints the screen's windows: the activity, then its dialogs and pop-ups, then the latest toast. */
	private void print(String step) {
		Activity top = screens.peek().get();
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
