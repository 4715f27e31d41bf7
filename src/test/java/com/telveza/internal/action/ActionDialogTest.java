/*
 * Robolectric tests of the push dialogs and of the positive action, on a 1080 × 1920 screen at
 * density 3. They cover the download dialog's size, texts, rating stars and picture, and the
 * single-picture dialog that waits for its picture, scales it, and shows at once from the cache.
 * They also cover the three ways a positive tap can go. A fresh TestServer serves the pictures in
 * each test.
 */
package com.telveza.internal.action;

import static com.telveza.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telveza.TestServer;
import com.telveza.internal.push.PusherService;
import com.telveza.internal.push.WalkPushMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** A 1080 x 1920 screen at 3x, the one the dialogs' comments speak of. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ActionDialogTest {
	/**
	 * The dialogs need an activity as their context, because an application context cannot host a
	 * dialog window.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final TestServer server;

	public ActionDialogTest() throws Exception {
		server = new TestServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * An empty path leaves picUrl empty instead of pointing it at the server.
	 */
	private WalkPushMessage message(String picPath) {
		WalkPushMessage message = new WalkPushMessage();
		message.title = "Puzzle";
		message.content = "Daily puzzles";
		message.packageName = "com.example.puzzle";
		message.picUrl = picPath.isEmpty() ? "" : server.url(picPath);
		return message;
	}

	private static View content(Dialog dialog) {
		// android.R.id.content is the dialog's content frame, and its first child is the view that
		// the IActionDialog built.
		return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static int centre(Bitmap bitmap) {
		// One centre pixel is enough to tell which asset a star shows, without comparing whole
		// bitmaps.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void downloadDialogShowsRatingPictureAndRunsAction() throws Exception {
		server.files.put("/pic.png", TestServer.png(300, 150));
		WalkPushMessage message = message("/pic.png");
		message.ratingValue = 3.5f;
		// The download dialog is shown at once; it does not wait for its picture.
		ActionLeader.getInstance().showDialog(activity, new VerDownloadDialogImpl(), message);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The content spans the screen width less 96 px, and its height is 1023 px at this
		// density.
		assertEquals(1080 - 96, content(dialog).getLayoutParams().width);
		assertEquals(1023, content(dialog).getLayoutParams().height);
		assertEquals("Puzzle", ((TextView) dialog.findViewById(65540)).getText().toString());
		// The content text is expected to end with a newline.
		assertEquals("Daily puzzles\n", ((TextView) dialog.findViewById(65539)).getText().toString());
		ViewGroup rating = (ViewGroup) dialog.findViewById(65543);
		// For a rating of 3.5 the row holds the free image, then star_01 three times, star_half
		// once and star_02 once, which makes five stars.
		String[] assets = {"free", "star_01", "star_01", "star_01", "star_half", "star_02"};
		for (int i = 0; i < assets.length; i++) {
			// The xhdpi asset folder is the reference even on this xxhdpi screen.
			Bitmap expected = DialogMaterialGetter.getBitmapFromFileName(activity, "material/dialog/xhdpi/sdk_ic_" + assets[i] + ".png");
			Bitmap shown = ((BitmapDrawable) ((ImageView) rating.getChildAt(i)).getDrawable()).getBitmap();
			assertEquals(assets[i], centre(expected), centre(shown));
		}
		ImageView picture = dialog.findViewById(65542);
		// The picture arrives through Volley, so the test waits until the drawable is set.
		assertTrue(waitFor(() -> picture.getDrawable() != null));

		TextView button = dialog.findViewById(65537);
		assertEquals("Download", button.getText().toString());
		// The tap dismisses the dialog and starts PusherService, because downloadway is 0.
		button.performClick();
		assertFalse(dialog.isShowing());
		assertEquals(PusherService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void singlePicDialogShowsScaledPictureOnceLoaded() throws Exception {
		server.files.put("/pic.png", TestServer.png(600, 400));
		// A 600 × 400 picture is served, and the dialog stays hidden until it loads.
		ActionLeader.getInstance().showDialog(activity, new SinglePicDialog(), message("/pic.png"));
		// Nothing is shown yet, because the picture has not arrived.
		assertNull(ShadowDialog.getLatestDialog());

		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// 900 × 600 is the picture at 1.5 times its size, keeping its 3:2 ratio.
		assertEquals(900, content(dialog).getLayoutParams().width);
		assertEquals(600, content(dialog).getLayoutParams().height);
		// Tapping the picture itself runs the positive action.
		content(dialog).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(PusherService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void singlePicDialogFromCacheShowsAtOnceClampedToScreenWidth() throws Exception {
		server.files.put("/wide.png", TestServer.png(1200, 450));
		// The first show loads the picture and so fills the shared cache.
		ActionLeader.getInstance().showDialog(activity, new SinglePicDialog(), message("/wide.png"));
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		ShadowDialog.getLatestDialog().dismiss();

		// The second show finds the picture in VolleyImageLoader's cache and shows the dialog
		// within the same call, with no wait.
		ActionLeader.getInstance().showDialog(activity, new SinglePicDialog(), message("/wide.png"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// At 1.5 times, 1200 × 450 would be 1800 px wide, past the 1080 px screen, so the width
		// stops at 1080 and the height keeps the ratio: 450 × 1080 / 1200 = 405.
		assertEquals(1080, content(dialog).getLayoutParams().width);
		assertEquals(405, content(dialog).getLayoutParams().height);
	}

	@Test
	public void singlePicDialogWithoutPictureDoesNotShow() throws Exception {
		// With an empty picUrl there is no request and no dialog.
		ActionLeader.getInstance().showDialog(activity, new SinglePicDialog(), message(""));
		ActionLeader.getInstance().showDialog(activity, new SinglePicDialog(), message("/missing.png"));
		// The missing picture is requested and gets a 404.
		assertTrue(waitFor(() -> server.requests.contains("/missing.png")));
		// The sleep and a full second of main-looper time give the error a chance to be delivered
		// before the check that no dialog appeared.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void positiveClickOpensBrowserMarketOrService() {
		WalkPushMessage message = message("");
		message.downloadUrl = "https://example.com/puzzle.apk";
		// Way 2 opens downloadUrl as an activity.
		message.downloadway = 2;
		ActionLeader.getInstance().onPositiveClicked(activity, message);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/puzzle.apk", browser.getDataString());

		// The same message is reused, so only downloadway decides the branch.
		message.downloadway = 3;
		ActionLeader.getInstance().onPositiveClicked(activity, message);
		assertEquals("market://details?id=com.example.puzzle", shadowOf(activity).getNextStartedActivity().getDataString());

		// Way 0 falls through to the service branch, which carries the message as a serialized
		// extra.
		message.downloadway = 0;
		ActionLeader.getInstance().onPositiveClicked(activity, message);
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(PusherService.class.getName(), service.getComponent().getClassName());
		assertEquals("com.example.puzzle", ((WalkPushMessage) service.getSerializableExtra(WalkPushMessage.TAG)).packageName);
		// The service branch started no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
