package com.zallavio.geoking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.android.vending.billing.BillingServiceStandIn;
import com.zallavio.geoking.application.GeoKing;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the program under Robolectric the way the device does: the launcher activity from the
 * manifest's MAIN/LAUNCHER intent, the main looper run until the server's replies are handled, and
 * each activity the screen starts opened in turn. Used by the start class and the tests.
 */
public class Program {
	/**
	 * Tasks handed to the pool and not yet finished; settle waits for this to reach zero. A task
	 * that never ends holds settle until its 30 s limit.
	 */
	private static final AtomicInteger inFlight = new AtomicInteger();
	/**
	 * This count only grows, so a test can compare it before and after some steps to prove that
	 * none of them sent a request.
	 */
	private static final AtomicInteger started = new AtomicInteger();
	/**
	 * Weak keys let a finished test's activities go without their controllers being kept. back and
	 * premium look up controllers here, so they only work on activities opened through open.
	 */
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<Activity, ActivityController<? extends Activity>>();

	/**
	 * Starts the activity that the manifest's MAIN/LAUNCHER intent names and settles it. The device's
	 * Play billing service is the stand-in, bound as the Play Store app would serve it.
	 */
	public static Activity launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()),
				Robolectric.setupService(BillingServiceStandIn.class).onBind(null));
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// resolveActivity returns null when nothing in the manifest matches, and then this line
		// throws NullPointerException.
		ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
		return open(intent.setClassName(info.packageName, info.name));
	}

	/** Opens a link as the device does: in the app's activity that the manifest says takes it. */
	public static Activity view(String url) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
		// A URL that no activity of the app takes makes this line throw NullPointerException.
		ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
		return open(intent.setClassName(info.packageName, info.name));
	}

	/** Signs up a new player through the registration form and returns the main menu it opens. */
	public static Activity signUp(String name) throws Exception {
		Activity screen = launch();
		click(screen, R.id.register_create_account);
		type(screen, R.id.registration_register_username, name);
		type(screen, R.id.registration_register_password, "secret1");
		click(screen, R.id.register_do_register_button);
		return next(screen);
	}

	/** Opens the activity an intent names, as the system would, and settles it. */
	public static Activity open(Intent intent) throws Exception {
		// Every AsyncTask the app starts then runs through background, where it is counted, so
		// settle can wait for it.
		ShadowPausedAsyncTask.overrideExecutor(Program::background);
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		// Kept so back and premium can drive this activity's lifecycle later.
		controllers.put(controller.get(), controller);
		settle();
		return controller.get();
	}

	/**
	 * Opens the activity the given one started last, or returns null if it started none. One started
	 * for a result knows its caller, as on the device.
	 */
	public static Activity next(Activity activity) throws Exception {
		// Peeked before getNextStartedActivity takes the intent off the list. Comparing the two by
		// identity makes sure the result request belongs to this very start.
		ShadowActivity.IntentForResult forResult = shadowOf(activity).peekNextStartedActivityForResult();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		Activity next = open(intent);
		// A negative request code starts an activity without asking for a result, as startActivity
		// does, so it gets no calling activity.
		if (forResult != null && forResult.intent == intent && forResult.requestCode >= 0) {
			shadowOf(next).setCallingActivity(activity.getComponentName());
		}
		return next;
	}

	/**
	 * Goes back from a finished activity to the one that started it, as the system does: the
	 * starter, stopped while the other showed, restarts, gets the result if it asked for one, and
	 * resumes; then settles.
	 */
	public static void back(Activity finished, Activity starter) throws InterruptedException {
		// The starter must have been opened through open; otherwise there is no controller and the
		// next line throws.
		ActivityController<? extends Activity> controller = controllers.get(starter);
		// Building the next activity left the starter resumed, so it goes through pause and stop
		// now, then restarts as on return.
		controller.pause().stop().restart();
		if (finished.getCallingActivity() != null) {
			// Only an activity that next opened for a result has a calling activity. The result
			// reaches the starter before it resumes, as on the device.
			shadowOf(starter).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		}
		controller.resume();
		settle();
	}

	/** Runs the app's background tasks (AsyncTask) on the device's pool, counting those in flight. */
	private static void background(Runnable task) {
		started.incrementAndGet();
		inFlight.incrementAndGet();
		AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
			try {
				task.run();
			} finally {
				// In finally, so a task that throws still counts down. Otherwise settle would spin
				// until its limit.
				inFlight.decrementAndGet();
			}
		});
	}

	/**
	 * Runs the main looper, its clock going on as the device's would, until no background task is
	 * in flight and nothing is left to run.
	 */
	public static void settle() throws InterruptedException {
		// After 30 s this returns without error, even with tasks still running.
		long end = System.currentTimeMillis() + 30000;
		int quiet = 0;
		// Three quiet passes in a row, each 40 ms of looper clock and 10 ms of real time, are
		// needed. In that time a result a task posts, or a task its result starts, is run before
		// returning.
		while (quiet < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			quiet = inFlight.get() == 0 ? quiet + 1 : 0;
			Thread.sleep(10);
		}
	}

	/** The number of background tasks (the app's server requests) started so far. */
	public static int tasks() {
		return started.get();
	}

	/**
	 * Lets the screen's view animations run for the given time, drawing a frame every 40 ms as the
	 * display would (the window has no surface here, see png); the clock keeps pace with real time,
	 * so the screen's own threads run along.
	 */
	public static void animate(Activity activity, long millis) throws InterruptedException {
		View root = activity.getWindow().getDecorView();
		// A view not yet laid out is 0 by 0, which createBitmap rejects, so the bitmap is at least
		// 1 by 1.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888));
		Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
		for (long end = SystemClock.uptimeMillis() + millis; SystemClock.uptimeMillis() < end;) {
			// Without a surface nothing sets the drawing time, and animations take it as the
			// frame's time.
			ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
			root.draw(canvas);
			// Each pass moves the clock on 40 ms: 3000 ms gives about 75 frames. The sleep keeps
			// real time in step for the screen's threads.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			Thread.sleep(40);
		}
	}

	/** Runs the main looper, as settle does, until the condition holds or 30 s have passed. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			settle();
			Thread.sleep(50);
		}
	}

	/** Clicks a view as the user would, then settles. */
	public static void click(Activity activity, int id) throws InterruptedException {
		activity.findViewById(id).performClick();
		settle();
	}

	/**
	 * Buys on the Play store with the screen's buy button, as a user who pays: the store's purchase
	 * screen answers with the purchase its intent carries.
	 */
	public static void pay(Activity screen, int buy) throws InterruptedException {
		// Approved before the click, since the click makes the purchase request.
		BillingServiceStandIn.approveNextPurchase();
		click(screen, buy);
		Intent store = shadowOf(screen).getNextStartedActivity();
		// The result goes to the request code of the last IntentSender the screen started, with
		// the store's started intent as its data.
		shadowOf(screen).callOnActivityResult(shadowOf(screen).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, store);
		settle();
	}

	/**
	 * Makes the named player premium as the test's own call: another device of theirs logs a
	 * premium purchase on the game server, with the checksum the game makes (the game's own
	 * purchase stops at its signature check here). The main menu learns it as it resumes.
	 */
	public static void premium(Activity menu, String name) throws Exception {
		String time = "" + System.currentTimeMillis();
		String order = "GPA." + time;
		// The receipt joins the same time, "{}" and order that are posted below as t, oj and o, so
		// the checksum in s matches them.
		String receipt = time + "{}" + order + GeoKing.SHA1(Base64.encodeToString("YOUR_BASE64_ENCODED_PUBLIC_KEY".getBytes(), Base64.NO_WRAP));
		otherDevice(name).post("log-purchase-android.php", "p", "geoking_premium", "t", time, "oj", "{}", "o", order,
				"s", GeoKing.SHA1(Base64.encodeToString(receipt.getBytes(), Base64.NO_WRAP)), "l", "Test");
		// Pausing and resuming the menu makes it learn the premium state on resume.
		controllers.get(menu).pause().resume();
		settle();
	}

	/** The account signUp made, signed in on another device of its player. */
	public static Server otherDevice(String name) throws Exception {
		Server device = new Server(name);
		device.post("login-account.php", "email", name, "password", "secret1");
		return device;
	}

	/**
	 * Plays a whole match between two devices through the game server: the first challenges the
	 * second, who accepts, and each plays its turns guessing every place the given degrees north
	 * of it (see Server.playTurn). Returns the match id.
	 */
	public static long playMatch(Server first, Server second, double north1, double north2) throws Exception {
		// The opponent is looked up by the second device's name, so it must have been made with
		// one.
		long match = first.post("create-opponent-match.php", "u", "" + first.post("get-user-id.php", "u", second.name).getLong("u")).getLong("match_id");
		second.post("accept-match.php", "m", "" + match);
		// This order plays three rounds, with the starter alternating: first plays round 1; second
		// plays it and starts round 2; first plays that and starts round 3; second plays round 3.
		for (Server player : new Server[] { first, second, second, first, first, second }) {
			player.playTurn(match, player == first ? north1 : north2);
		}
		return match;
	}

	/** Types text into a field. */
	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Clicks a button (DialogInterface.BUTTON_POSITIVE...) of the alert dialog shown last, then settles. */
	public static void answer(int button) throws InterruptedException {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle();
	}

	/** The message of the alert dialog shown last, or null. */
	public static String dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown yet or the last one is no longer showing.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	/** The texts the screen shows, one line each, in the order of the view tree. */
	public static String texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The texts a view shows, one line each, in the order of its tree. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// A hidden view is skipped with all its children. isShown is also false for a view not
		// attached to a window.
		if (!view.isShown()) {
			return;
		}
		// Empty texts give no line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/**
	 * Draws the activity's window into a PNG file. View animations start on the first frame drawn,
	 * so a first frame is drawn and the clock run on before the picture is taken; the window has no
	 * surface here, so each frame's drawing time is set as the system would.
	 */
	public static void png(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
		ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
		// This first frame starts the view animations.
		root.draw(new Canvas(bitmap));
		// Three seconds of clock let the started animations run to their end before the picture is
		// taken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
		// Cleared to transparent so the first frame does not show under the second.
		bitmap.eraseColor(0);
		root.draw(new Canvas(bitmap));
		// getParentFile is null for a bare file name, and then this line throws.
		file.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
	}
}
