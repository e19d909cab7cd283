/*
 * Runs the app's first launch in Robolectric against the backend that ScreenTest provides. It
 * steps through LeadingActivity's guide pages and its countdown until that screen starts another
 * activity, opens that activity from the started intent, and prints the seeded stores to log in
 * with. A second LeadingActivity then shows the path a later start takes through StartActivity.
 * Every screen goes through show, which gathers the visible texts with collect and renders the
 * window into a numbered PNG. The fields shot and last carry state from one step to the next, so
 * the steps must run in this order.
 */
package com.norvilio.forrest_s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start, run here: the backend replacement on loopback and the launcher screen,
 * LeadingActivity, in Robolectric, up to the log-in screen. It prints what each screen shows and
 * draws it into target/app-start/. Its name is outside the test suite's patterns, so it runs
 * only when asked for: mvn -q test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ScreenTest {

	/**
	 * The path is relative to the working directory, so under mvn the pictures land in the
	 * project's target folder.
	 */
	private final File out = new File("target/app-start");
	/**
	 * Numbers the pictures. show increments it before use, so the first file is 01-…; the
	 * two-digit field keeps the files in name order up to 99.
	 */
	private int shot;

	@Test
	public void start() throws Exception {
		// The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream in
		// show throws.
		out.mkdirs();
		System.out.println("backend replacement: http://" + backend.address() + "/Forrest_H");

		// setupActivity runs the activity through create, start and resume, so its views exist and
		// can be looked up at once.
		Activity leading = Robolectric.setupActivity(LeadingActivity.class);
		ViewPager pager = (ViewPager) leading.findViewById(R.id.viewpager);
		// Each page is set without smooth scrolling. The main looper is then idled, so the page's
		// layout and posted work run before the page is drawn.
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page, false);
			shadowOf(Looper.getMainLooper()).idle();
			show(leading, "LeadingActivity, guide page " + (page + 1) + " of " + pager.getAdapter().getCount());
		}
		// The loop ends only once LeadingActivity has started another activity. Each pass advances
		// the looper clock by 200 ms and also sleeps 200 ms, so looper time and wall time both
		// move. peek leaves the intent queued, so getNextStartedActivity below can still take it.
		while (shadowOf(leading).peekNextStartedActivity() == null) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(200);
			TextView skip = (TextView) leading.findViewById(R.id.skip);
			// A picture is taken only when the skip label's text changes, so each countdown step
			// gives one PNG, not one per 200 ms pass.
			if (!skip.getText().toString().equals(last)) {
				last = skip.getText().toString();
				show(leading, "LeadingActivity, countdown");
			}
		}
		Intent next = shadowOf(leading).getNextStartedActivity();
		System.out.println("-> " + next.getComponent().getShortClassName());
		// LoginActivity is built from the very intent LeadingActivity started, so any extras it
		// put there reach the screen.
		Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		show(login, "LoginActivity");

		System.out.println("Seeded stores to log in with (phone / password / account type):");
		// getString and getInt throw JSONException when phone, password or accountType is missing;
		// optString prints an empty name instead.
		JSONArray stores = backend.data.getJSONArray("stores");
		for (int i = 0; i < stores.length(); i++) {
			JSONObject store = stores.getJSONObject(i);
			System.out.println("  " + store.getString("phone") + " / " + store.getString("password") + " / "
					+ store.getInt("accountType") + "  " + store.optString("storeName"));
		}

		System.out.println("A later start:");
		// The next intent is read right after setup with no idling. This start therefore has to
		// launch its successor during setup, or the call on next throws a NullPointerException.
		Activity later = Robolectric.setupActivity(LeadingActivity.class);
		next = shadowOf(later).getNextStartedActivity();
		System.out.println("-> " + next.getComponent().getShortClassName());
		Activity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
		show(start, "StartActivity");
		// Two seconds of looper time let StartActivity's delayed work run before its started
		// activity is read. That read throws if nothing was started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println("-> " + shadowOf(start).getNextStartedActivity().getComponent().getShortClassName());
	}

	/**
	 * Holds the skip text last drawn. It starts empty, so the first countdown text that is not
	 * empty triggers a picture.
	 */
	private String last = "";

	/** Prints the texts a screen shows and draws it into a PNG. */
	private void show(Activity activity, String title) throws Exception {
		// The decor view is the window's root, so the text scan and the picture cover the whole
		// window, not only the content view.
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		// When collect found no visible text, the line reads "(pictures only)".
		System.out.println("== " + title + ":" + (texts.length() == 0 ? " (pictures only)" : texts));
		// The root is measured and laid out at exactly 360×640 px before drawing, so the view
		// fills the bitmap of the same size, whatever display Robolectric reports.
		root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 360, 640);
		Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Example: the third picture, taken of LoginActivity, is written as 03-LoginActivity.png.
		File file = new File(out, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
		FileOutputStream stream = new FileOutputStream(file);
		// PNG is lossless, so the quality value 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("   drawn: " + file.getPath());
	}

	/**
	 * Walks the tree depth first, in child order. An invisible or gone view returns at once, so
	 * nothing inside it is read.
	 */
	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// EditText is tested first because it is also a TextView. A field shows its text in
		// brackets, or its hint when it is empty; a null hint appends "null".
		if (view instanceof EditText) {
			texts.append(" [").append(((EditText) view).getText().length() > 0
					? ((EditText) view).getText() : ((EditText) view).getHint()).append("]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// TextViews with empty text add nothing. Buttons are TextViews, so their labels are
			// listed too.
			texts.append(" «").append(((TextView) view).getText()).append("»");
		}
		// Only visible groups get this far, so children of hidden groups are never visited.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
