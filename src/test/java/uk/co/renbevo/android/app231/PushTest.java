/*
 * Robolectric tests of push: registration and subscription at start, polling the local server for
 * messages, and how polls are timed after bad replies, network changes and destruction.
 * AppPushService is driven through a ServiceController, and network changes are faked with
 * connectivity broadcasts. The tests read what is scheduled on the paused main looper.
 * AppPushNotificationAsyncTask.URL is a static that the tests read and clear to see which poll the
 * service built.
 */
package uk.co.renbevo.android.app231;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Context m_context = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager m_notifications = shadowOf((NotificationManager)m_context.getSystemService(Context.NOTIFICATION_SERVICE));

	// starts the push service as Android does
	private static ServiceController<AppPushService> startService() {

		// Calls create, then onStartCommand with flags 0 and start id 1, as the system does for
		// startService.
		return Robolectric.buildService(AppPushService.class, new Intent(RuntimeEnvironment.getApplication(), AppPushService.class)).create().startCommand(0, 1);
	}

	// a network connects, as Android tells it
	private void connect() {

		// Sends a connected Wi-Fi NetworkInfo in the connectivity broadcast.
		final NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		m_context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
	}

	@Test
	public void startRegistersTheDownloadAndSubscribes() throws Exception {

		Host.start(null);

		final stubs.AppServer server = Host.server();
		// ScreenSplash registers on a background thread, so the test waits until the server has
		// recorded a registration query for app 231.
		Host.await(() -> server.m_registrations.stream().anyMatch(query -> query.contains("IsRegisterOnly=true&Platform=2") && query.contains("&AppID=231&DeviceToken=")));
		assertEquals(AppPushService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		new AppServices(m_context).subscribeNotifications(false);
		// Unsubscribing stops the service that subscribing started.
		assertEquals(AppPushService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void pollShowsEachMessageAndAsksForTheNextOneWithTheIdSaved() throws Exception {

		Host.start(null);
		final ServiceController<AppPushService> service = startService();
		connect();

		// both messages notified and shown on the screen in front
		Host.await(() -> m_notifications.getNotification(2) != null);
		// Two messages for app 231 end up as notifications 1 and 2, and the second is also shown
		// as a dialog on the resumed screen.
		assertEquals("Welcome to the winter fair!", shadowOf(m_notifications.getNotification(1)).getContentText().toString());
		assertEquals("The fair opens at ten.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(AppPushNotificationAsyncTask.URL.endsWith("/231/2"));

		// tapping the notification opens the splash screen with the message
		final Intent intent = shadowOf(m_notifications.getNotification(1).contentIntent).getSavedIntent();
		assertEquals(ScreenSplash.class.getName(), intent.getComponent().getClassName());
		assertEquals("Welcome to the winter fair!", intent.getStringExtra("Message"));
		assertEquals("The fair opens at ten.", shadowOf(m_notifications.getNotification(2).contentIntent).getSavedIntent().getStringExtra("Message"));

		// the saved id is read back at the next start
		service.destroy();
		// Cleared so the next assertion passes only if the restarted service rebuilds the URL from
		// the saved id.
		AppPushNotificationAsyncTask.URL = null;
		startService();
		assertTrue(AppPushNotificationAsyncTask.URL.endsWith("/231/2"));
	}

	@Test
	public void replyThatIsNotJsonWaitsFifteenMinutes() throws Exception {

		Host.server();
		// The server has no messages for this app id, so the last id stays 0.
		Application.Current = new Application(999);
		final AppPushService service = startService().get();
		connect();
		shadowOf(Looper.getMainLooper()).idle();

		// The non-JSON reply is handed to the service directly rather than fetched.
		service.receiveNotification("<html>busy</html>");

		assertEquals(0, m_notifications.size());
		assertTrue(AppPushNotificationAsyncTask.URL.endsWith("/999/0"));
		// The only task left on the main looper is the next poll, fifteen minutes ahead.
		assertEquals(Duration.ofMinutes(15), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().minusMillis(android.os.SystemClock.uptimeMillis()));
		service.onDestroy();
	}

	@Test
	public void reconnectingPollsAtOnceAndDropsTheWaitingPoll() throws Exception {

		// a push server that can't be reached
		final java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		System.setProperty("push.server", "http://127.0.0.1:" + closed.getLocalPort());

		try {

			Application.Current = new Application(231);
			startService();
			connect();
			// Waits until the first failed poll has scheduled its retry for later.
			Host.await(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > android.os.SystemClock.uptimeMillis());

			// five minutes on, the network drops and comes back: the new poll fails too and waits its fifteen minutes alone
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
			// The reconnect must poll at once and cancel the retry left from the first failure.
			// The task left must then be the new fifteen-minute wait, not the old one, which would
			// be due in ten minutes.
			m_context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			connect();
			Host.await(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > android.os.SystemClock.uptimeMillis());
			assertEquals(Duration.ofMinutes(15), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().minusMillis(android.os.SystemClock.uptimeMillis()));

		} finally {

			// Restores the property for other tests; Host.server also starts the server if this
			// test ran first.
			System.setProperty("push.server", Host.server().address());
		}
	}

	@Test
	public void noPollingAfterTheServiceIsDestroyed() throws Exception {

		Host.server();
		Application.Current = new Application(231);
		final ServiceController<AppPushService> service = startService();
		connect();
		shadowOf(Looper.getMainLooper()).idle();

		// the poll under way ends the polling, and the service no longer hears of the network
		service.destroy();
		// The connectivity receiver is unregistered on destroy.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
		Host.await(() -> m_notifications.getNotification(1) != null);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		// Message 1 comes from the poll already under way. After a further second and another
		// looper run, the absence of notification 2 shows that no poll followed destruction.
		assertNull(m_notifications.getNotification(2));
	}
}
