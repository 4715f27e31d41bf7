/*
 * Robolectric tests of the download path that starts from a notification tap. The tap starts
 * PusherService, which either gives an existing APK to the installer or downloads one from the
 * TestServer while posting progress. A failed download removes both its file and its progress
 * notice. Each test gets a fresh server, which is stopped afterwards.
 */
package com.telveza.internal;

import static com.telveza.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.telveza.TestServer;
import com.telveza.internal.action.ActionLeader;
import com.telveza.internal.action.VerDownloadDialogImpl;
import com.telveza.internal.push.PusherService;
import com.telveza.internal.push.WalkPushMessage;
import com.telveza.internal.push.WalkPushNotifyHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final TestServer server;
	/** The build's own resources.ap_ is a real APK. */
	private final byte[] apkBytes = Files.readAllBytes(Paths.get("target/resources.ap_"));

	public DownloadTest() throws Exception {
		server = new TestServer();
		server.files.put("/app.apk", apkBytes);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds a message whose downloadUrl points at this test's server; a distinct package name
	 * keeps each test's APK file separate in the shared download folder.
	 */
	private WalkPushMessage message(String packageName, String path) {
		WalkPushMessage message = new WalkPushMessage();
		message.title = "Puzzle";
		message.content = "Daily puzzles";
		message.packageName = packageName;
		message.downloadUrl = server.url(path);
		message.picUrl = "";
		return message;
	}

	private File apk(WalkPushMessage message) {
		return new File(DexConstants.getDownloadPath(app, "dialog"), message.getFileName() + ".apk");
	}

	private Notification progress() {
		// Null until something posts under NOTIFY_ID_PROGRESS, and null again once that notice is
		// cancelled.
		return shadowOf(manager).getNotification(WalkPushNotifyHelper.NOTIFY_ID_PROGRESS);
	}

	/** Taps the mobile-network warning, whose PendingIntent starts PusherService with the message. */
	private void tap(WalkPushMessage message) throws Exception {
		new WalkPushNotifyHelper(app).showMoblieWarning(message);
		// Sends the warning's PendingIntent as a tap would; Robolectric only records the service
		// start, so the next lines create and start the service by hand.
		shadowOf(manager).getNotification(WalkPushNotifyHelper.NOTIFY_ID_3G_WARNING).contentIntent.send();
		Intent started = shadowOf(app).getNextStartedService();
		// startCommand runs onStartCommand with the recorded intent, and that starts the download
		// thread.
		Robolectric.buildService(PusherService.class, started).create().startCommand(0, 1);
	}

	@Test
	public void tapDownloadsWithProgressThenTapRunsActionAgain() throws Exception {
		WalkPushMessage message = message("com.example.download", "/app.apk");
		tap(message);
		// The content intent appears on the final progress notice, after the copy finishes; the
		// wait gives the worker thread time to get there.
		assertTrue(waitFor(() -> progress() != null && progress().contentIntent != null));
		// The finished notice leads back to a service, so tapping it runs the action again.
		assertTrue(shadowOf(progress().contentIntent).isServiceIntent());
		// The sizes match only when the whole body was written.
		assertTrue(Files.readAllBytes(apk(message).toPath()).length == apkBytes.length);
	}

	@Test
	public void tapWithValidApkInstallsItAndDialogReadsInstall() throws Exception {
		WalkPushMessage message = message("com.example.install", "/app.apk");
		// A valid APK is in place before the tap, so download takes the install branch.
		Files.write(apk(message).toPath(), apkBytes);
		tap(message);
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(apk(message)), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// An empty request log shows that nothing was downloaded.
		assertTrue(server.requests.isEmpty());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActionLeader.getInstance().showDialog(activity, new VerDownloadDialogImpl(), message);
		// With the APK present, the dialog's view 65537 reads Install rather than Download.
		assertEquals("Install", ((TextView) ShadowDialog.getLatestDialog().findViewById(65537)).getText().toString());
	}

	@Test
	public void failedDownloadLeavesNoApkAndNoProgress() throws Exception {
		WalkPushMessage message = message("com.example.missing", "/missing.apk");
		// A progress notice is posted first, so the test can see the failed download remove it.
		new WalkPushNotifyHelper(app).notifyProgress(message, 100, 0);
		tap(message);
		// The server answers 404, so getInputStream throws, and the catch block cancels the notice
		// and deletes the file.
		assertTrue(waitFor(() -> progress() == null));
		assertFalse(apk(message).exists());
	}
}
