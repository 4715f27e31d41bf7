/*
 * Robolectric tests drive WalkPushNotifyHelper and read back what it posts through the shadowed
 * NotificationManager, checking icon, title, layout, progress and the service intent behind each
 * tap. The constructor points the app's WALK_STAT_URL metadata at a local TestServer, so stat
 * reports show up in server.requests. waitFor polls for work that finishes off the test thread,
 * and idleMainLooper runs broadcasts and other work queued on the main thread. Which messages were
 * shown stays recorded for the whole run, so each test uses its own title.
 */
package com.telveza.internal.push;

import static com.telveza.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telveza.R;
import com.telveza.TestServer;
import com.telveza.internal.DexConstants;
import com.telveza.internal.DownloadPacksController;
import com.telveza.internal.PushReceiverProxy;
import com.telveza.util.WalkFileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WalkPushNotifyHelperTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final WalkPushNotifyHelper helper = new WalkPushNotifyHelper(app);
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final TestServer server;

	public WalkPushNotifyHelperTest() throws Exception {
		server = new TestServer();
		// This runs in the constructor, so the URL is in place before any test body calls
		// showNotification. JUnit builds a new instance per test, so every test gets a fresh
		// server.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("WALK_STAT_URL", server.url("/stat"));
	}

	@After
	public void tearDown() {
		// Each test instance owns one server, and it is stopped here after the test.
		server.stop();
	}

	/** Messages stay known for the whole run, so each test gives its own title. */
	private static WalkPushMessage message(String title) {
		WalkPushMessage message = new WalkPushMessage();
		message.title = title;
		message.content = "content";
		message.appName = "Demo";
		// The package is derived from the title, so "text" gives com.example.text. Only the
		// upgrade case in messageIsShownOnlyOnce replaces it.
		message.packageName = "com.example." + title;
		return message;
	}

	private Notification posted(int id) {
		// Returns null when nothing is posted under that id, which the assertNull checks rely on.
		return shadowOf(manager).getNotification(id);
	}

	@Test
	public void textNotificationShowsReportsAndAnnounces() throws Exception {
		WalkPushMessage message = message("text");
		helper.showNotification(message);

		Notification notification = posted(WalkPushNotifyHelper.NOTIFY_ID_NORMAL);
		assertEquals(R.drawable.ic_launcher, notification.icon);
		assertEquals("text", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		ShadowPendingIntent tap = shadowOf(notification.contentIntent);
		assertTrue(tap.isServiceIntent());
		assertEquals(PusherService.class.getName(), tap.getSavedIntent().getComponent().getClassName());
		WalkPushMessage carried = (WalkPushMessage) tap.getSavedIntent().getSerializableExtra(WalkPushMessage.TAG);
		// The extra is compared by description, not by identity.
		assertEquals(message.getMessageDesc(), carried.getMessageDesc());

		// The expected desc "textcontent" is the title "text" followed by the content "content".
		// The package query is the host app's package, not com.example.text.
		assertTrue(waitFor(() -> server.requests.contains("/stat?package=com.telveza&desc=textcontent")));
		// Runs queued main-thread work before the message list is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(DownloadPacksController.getInstance(app).getOtherMessageList().contains("textcontent"));
		String shared = new String(Files.readAllBytes(new File(DexConstants.ROOT, "shared_data.properties").toPath()));
		// Only checks that the key was written to the properties file under DexConstants.ROOT, not
		// its value.
		assertTrue(shared.contains("time_show_notification="));
	}

	@Test
	public void pictureNotificationLoadsIconAndBigPicture() throws Exception {
		server.files.put("/icon.png", TestServer.png(96, 96));
		server.files.put("/pic.png", TestServer.png(600, 300));
		WalkPushMessage message = message("picture");
		message.iconUrl = server.url("/icon.png");
		message.picUrl = server.url("/pic.png");
		helper.showNotification(message);

		// The icon and picture are fetched from the server, so the notification appears only after
		// a wait.
		assertTrue(waitFor(() -> posted(WalkPushNotifyHelper.NOTIFY_ID_NORMAL) != null));
		Notification notification = posted(WalkPushNotifyHelper.NOTIFY_ID_NORMAL);
		assertEquals(R.layout.layout_walk_notify_view, notification.bigContentView.getLayoutId());
		assertEquals("picture", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(server.requests.contains("/icon.png"));
	}

	@Test
	public void messageIsShownOnlyOnce() throws Exception {
		// Another app announced it: not shown, unless it is the host app's own upgrade.
		WalkPushMessage announced = message("announced");
		app.sendBroadcast(PushReceiverProxy.getTalkingIntentDemo(app, "com.walkfree.downloadpush.sdk.receiveonemessage",
				"extra_message_content", announced.getMessageDesc()));
		// Delivers the broadcast so it is recorded before showNotification runs.
		ShadowLooper.idleMainLooper();
		helper.showNotification(announced);
		assertNull(posted(WalkPushNotifyHelper.NOTIFY_ID_NORMAL));

		// Same title gives the same desc, "announcedcontent", but the package is the host app's
		// own, so the announcement does not block it.
		WalkPushMessage upgrade = message("announced");
		upgrade.packageName = app.getPackageName();
		helper.showNotification(upgrade);
		assertNotNull(posted(WalkPushNotifyHelper.NOTIFY_ID_NORMAL));

		// Shown today: not shown again.
		assertTrue(waitFor(() -> WalkFileUtils.isMessageShown(app, upgrade.getMessageDesc())));
		manager.cancelAll();
		helper.showNotification(upgrade);
		assertNull(posted(WalkPushNotifyHelper.NOTIFY_ID_NORMAL));
	}

	@Test
	public void appSwitchNotifyStartsServiceWithType11() {
		helper.showAppSwitchNotify(message("switch"));
		Intent tap = shadowOf(posted(WalkPushNotifyHelper.NOTIFY_ID_NORMAL).contentIntent).getSavedIntent();
		assertEquals(PusherService.class.getName(), tap.getComponent().getClassName());
		// Default 0 tells a missing extra apart from 11.
		assertEquals(11, tap.getIntExtra("start_service_type", 0));
		assertNotNull(tap.getSerializableExtra(WalkPushMessage.TAG));
	}

	@Test
	public void mobileWarningStartsServiceWithType10() {
		helper.showMoblieWarning(message("mobile"));
		Intent tap = shadowOf(posted(WalkPushNotifyHelper.NOTIFY_ID_3G_WARNING).contentIntent).getSavedIntent();
		assertEquals(PusherService.class.getName(), tap.getComponent().getClassName());
		assertEquals(10, tap.getIntExtra("start_service_type", 0));
	}

	@Test
	public void progressThenTapWhenDownloadOverThenCancel() {
		WalkPushMessage message = message("progress");
		helper.notifyProgress(message, 100, 40);
		Notification notification = posted(WalkPushNotifyHelper.NOTIFY_ID_PROGRESS);
		assertEquals(40, notification.extras.getInt(Notification.EXTRA_PROGRESS));
		// While the download is not over, the progress notification has no tap action.
		assertNull(notification.contentIntent);

		message.downloadOver = true;
		// With downloadOver set, the same id is reposted with a service tap intent.
		helper.notifyProgress(message, 100, 100);
		assertTrue(shadowOf(posted(WalkPushNotifyHelper.NOTIFY_ID_PROGRESS).contentIntent).isServiceIntent());

		helper.cancelNotification(WalkPushNotifyHelper.NOTIFY_ID_PROGRESS);
		assertNull(posted(WalkPushNotifyHelper.NOTIFY_ID_PROGRESS));
	}

	@Test
	public void screenUnlockShowsLastNotificationAgain() {
		helper.showNotification(message("watched"));
		manager.cancelAll();
		// Posting and then cancelling leaves the helper's last message remembered. The unlock
		// broadcast should repost it under NOTIFY_ID_NORMAL with the same title.
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		ShadowLooper.idleMainLooper();
		assertEquals("watched", posted(WalkPushNotifyHelper.NOTIFY_ID_NORMAL).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}
}
