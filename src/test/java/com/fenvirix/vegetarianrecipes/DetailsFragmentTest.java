/*
 * Runs Robolectric tests that launch MainActivity for a recipe id and check the details screen
 * against a local recipe server script. One server process is started before the tests and stopped
 * after them, and each test passes its own ANDROID_ID so its state on the server stays apart. The
 * helpers build and start the activity, then idle the main looper until the loading ProgressDialog
 * is gone. Only then do the tests read views, dialogs, toasts, started intents or the local
 * database.
 */
package com.fenvirix.vegetarianrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailsFragmentTest {

	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ProcessBuilder("python3", "stubs/recipeserver.py").inheritIO().start();
		// Polls port 80 up to 100 times 50 ms apart, about five seconds; if it never opens, the
		// method just returns and the tests fail later on their own waits.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", 80)) {
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		// Blocks until the process exits, so the port is free before a restart.
		server.waitFor();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 200 times 50 ms apart, about ten seconds, idling the main looper each round
		// so results posted by background tasks get run; the final assert fails the test on
		// timeout.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void waitForLoad() throws InterruptedException {
		// Loading counts as done once the latest dialog is not a showing ProgressDialog, which
		// also holds before any dialog exists.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing()));
	}

	private static ActivityController<MainActivity> build(String id, String androidId) {
		// The fragment receives these extras as its arguments, so the recipe id travels under
		// "ids".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("ids", id);
		ActivityController<MainActivity> controller =
				Robolectric.buildActivity(MainActivity.class, intent);
		// The permission, device id and ANDROID_ID are set before the caller runs setup, so they
		// are in place when the fragment is created.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) controller.get().getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// The per-test ANDROID_ID reappears as the imei parameter in the favourite test's server
		// query.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, androidId);
		return controller;
	}

	private static MainActivity start(String id, String androidId) throws InterruptedException {
		ActivityController<MainActivity> controller = build(id, androidId);
		// Counting the shown dialogs first makes get(shown) the dialog this start opened, even
		// when one test starts the activity twice.
		int shown = ShadowDialog.getShownDialogs().size();
		MainActivity activity = controller.setup().get();
		assertEquals("Loading recipe details...",
				shadowOf((ProgressDialog) ShadowDialog.getShownDialogs().get(shown)).getMessage());
		waitForLoad();
		return activity;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static int drawable(View view) {
		// ImageViews are checked by their drawable and other views by their background;
		// getCreatedFromResId gives the resource that drawable was loaded from.
		return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground())
				.getCreatedFromResId();
	}

	@Test
	public void showsTheRecipeFromTheServer() throws Exception {
		View screen = start("1", "show").getWindow().getDecorView();
		assertEquals("4", text(screen, R.id.sertext));
		assertEquals("210", text(screen, R.id.caltext));
		assertEquals("SERVINGS", text(screen, R.id.sertext2));
		assertEquals("CALORIES", text(screen, R.id.caltext2));
		assertEquals("35 MINS", text(screen, R.id.textView1));
		assertEquals("Ingredients", text(screen, R.id.textView4));
		assertEquals("Directions for Preparation", text(screen, R.id.textView5));
		assertEquals("1 cup toor dal\n\n2 cups spinach\n\nChef's Choice  salt",
				text(screen, R.id.textView2));
		assertEquals("Boil the dal until soft.\n\nStir in the spinach and \"tadka\".\n\nServe hot.",
				text(screen, R.id.textView3));
		assertEquals(R.drawable.calory, drawable(screen.findViewById(R.id.imageView1)));
		assertEquals(R.drawable.serves, drawable(screen.findViewById(R.id.imageView2)));
		assertEquals(R.drawable.favr, drawable(screen.findViewById(R.id.Button1)));
	}

	@Test
	public void connectionErrorOffersExitAndRetry() throws Exception {
		// With the server down the load fails and the error dialog appears; its positive button
		// must finish the activity.
		stopServer();
		MainActivity exited = start("1", "error");
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("\n    Connection Error..!\n", shadowOf(error).getMessage());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(exited.isFinishing());

		// On the second run the server is restarted while the error dialog is up, so the negative
		// button's retry loads the recipe.
		MainActivity activity = start("1", "error");
		startServer();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitForLoad();
		assertEquals("210", text(activity.findViewById(android.R.id.content), R.id.caltext));
	}

	@Test
	public void leavingBeforeTheRecipeArrivesIsSafe() throws Exception {
		// The paused executor holds the AsyncTask's network work until runAll, so the activity is
		// destroyed while the request is still pending; the late result must then leave the
		// loading dialog dismissed without throwing.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityController<MainActivity> controller = build("1", "leave").setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		controller.pause().stop().destroy();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!loading.isShowing());
	}

	@Test
	public void favouriteIsKeptByTheServerForThisInstall() throws Exception {
		MainActivity activity = start("1", "favourite");
		activity.findViewById(R.id.Button1).performClick();
		// Waits for any progress dialog the click opened, then expects the icon to have switched
		// from favr to favrg.
		waitForLoad();
		assertEquals(R.drawable.favrg, drawable(activity.findViewById(R.id.Button1)));
		// Reads back the server's stored state for the same id and imei, expecting fav to be f.
		try (InputStream in = new URL("http://recipeserver.example/recipes/recipebook/detailsdisplay.php"
				+ "?id=1&imei=favourite").openStream()) {
			assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("\"fav\": \"f\""));
		}
	}

	@Test
	public void saveStoresTheRecipeOnThePhone() throws Exception {
		MainActivity activity = start("1", "save");
		activity.findViewById(R.id.btnstore).performClick();
		assertEquals("Recipe Saved", ShadowToast.getTextOfLatestToast());
		// The DatabaseHandler is closed together with the cursor by try-with-resources, since
		// SQLiteOpenHelper is AutoCloseable.
		try (DatabaseHandler db = new DatabaseHandler(activity);
				Cursor cursor = db.getReadableDatabase().rawQuery(
				"SELECT name, tduration, servings, calories, nutritionalfacts FROM recipes WHERE id = ?",
				new String[] {"1"})) {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			assertEquals("Spinach Dal", cursor.getString(0));
			assertEquals("35 mins", cursor.getString(1));
			assertEquals("4", cursor.getString(2));
			assertEquals("210", cursor.getString(3));
			// All eight nutritional values are stored as one string joined by <br>; the facts
			// dialog test reads the first as Total Fat and the eighth as Protein.
			assertEquals("6g<br>1g<br>0mg<br>420mg<br>30g<br>8g<br>3g<br>12g", cursor.getString(4));
		}
	}

	@Test
	public void nutritionalFactsDialogShowsTheFactsItHas() throws Exception {
		View facts = showFacts("1");
		assertEquals("Total Fat", text(facts, R.id.item1));
		assertEquals("6g", text(facts, R.id.titem1));
		assertEquals("Protein", text(facts, R.id.item8));
		assertEquals("12g", text(facts, R.id.titem8));

		// Recipe 3 supplies fewer values: its third shows, while the fourth slot is left empty
		// rather than failing.
		facts = showFacts("3");
		assertEquals("0mg", text(facts, R.id.titem3));
		assertEquals("", text(facts, R.id.titem4));
	}

	private static View showFacts(String id) throws InterruptedException {
		start(id, "facts").findViewById(R.id.nutfacts).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.getWindow().getDecorView();
	}

	@Test
	public void shareSendsTheRecipeAsText() throws Exception {
		MainActivity activity = start("1", "share");
		activity.findViewById(R.id.sharebutton).performClick();
		// Sharing starts a chooser that wraps an ACTION_SEND intent, and the recipe text travels
		// in that intent's EXTRA_TEXT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		String body = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body.startsWith("Spinach Dal\n"));
		assertTrue(body.contains("1 cup toor dal\n\n2 cups spinach"));
		assertTrue(body.contains("Stir in the spinach and \"tadka\"."));
	}

	@Test
	public void listShowsEachImageBesideItsName() throws Exception {
		// Recipe 2 yields a two-row list whose images Lazyimg fetches in the background, so the
		// wait below lasts until both rows have a drawable.
		MainActivity activity = start("2", "images");
		ListView list = activity.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		waitFor(() -> list.getChildCount() == 2
				&& ((ImageView) list.getChildAt(0).findViewById(R.id.image)).getDrawable() != null
				&& ((ImageView) list.getChildAt(1).findViewById(R.id.image)).getDrawable() != null);
		assertEquals("Vegetable Biryani", text(list.getChildAt(0), R.id.text));
		assertEquals("cucumber raita", text(list.getChildAt(1), R.id.text));
		for (int i = 0; i < 2; i++) {
			BitmapDrawable image = (BitmapDrawable) ((ImageView) list.getChildAt(i).findViewById(R.id.image)).getDrawable();
			// The width check shows that each row got a bitmap decoded from the served image.
			assertEquals(615, image.getBitmap().getWidth());
		}
	}
}
