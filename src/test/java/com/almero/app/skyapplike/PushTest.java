/*
 * Covers the two ways a push reaches the app: broadcasts from the c2dm app, and messages the push
 * agent or the boot client fetch from the server Host runs. Each ends in the PushArrivedDialog
 * activity with a new-push notification, or, for a friends change, in a service start. Messages
 * are queued in Host.ptns() for the device id, and pending drops to zero once one has been
 * fetched. The last two tests replace that server with one-shot TLS servers to see how the clients
 * treat token replies and certificates.
 */
package com.almero.app.skyapplike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import com.almero.app.skyapplike.push.PushArrivedDialog;
import com.almero.app.skyapplike.pushagent.AlarmReceiver;
import com.almero.app.skyapplike.pushagent.AuthKeyStorage;
import com.almero.app.skyapplike.pushagent.BootSvc;
import com.almero.app.skyapplike.pushagent.PTNSNClient;
import com.almero.app.skyapplike.pushagent.PUSHAgent;
import com.almero.app.skyapplike.widget.WidgetDatabase;

import host.Host;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.time.Duration;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Pushes from the C2DM app and from the push agent.
 */
public class PushTest extends AppTest {
	/**
	 * The sender's names and image, the receiver's name and the text; c2dmPush nests this string
	 * as "msg" inside the "noti" JSON.
	 */
	private static final String RECOMMEND = "{\"from\":{\"nick_name\":\"joon\",\"name\":\"Joon\",\"usr_img\":\"\"},"
			+ "\"to\":{\"name\":\"Mina\"},\"msg\":\"Try Star Runner\"}";

	/**
	 * Builds the broadcast the c2dm app sends, whose "noti" extra is a JSON object with the push
	 * type and its message.
	 */
	private Intent c2dmPush(String type, String msg) throws Exception {
		return new Intent("almero.c2dm.intent.action.C2DM_PUSH_RECEIVED")
				.putExtra("noti", new org.json.JSONObject().put("type", type).put("msg", msg).toString());
	}

	private NotificationManager notifications() {
		return app.getSystemService(NotificationManager.class);
	}

	/** The dialog the push opened, with its notification. */
	private Dialog pushDialog() throws Exception {
		// Takes the activity the push started and requires the new-push notification to be showing
		// before returning the latest dialog.
		PushArrivedDialog screen = Host.nextActivity();
		assertNotNull(screen);
		assertNotNull(shadowOf(notifications()).getNotification(PushArrivedDialog.NOTIFICATION_ID_NEW_PUSH));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void c2dmPushOpensItsDialogAndPage() throws Exception {
		Prefs.setWidgetInstalled(app, true);
		app.sendBroadcast(c2dmPush("2", RECOMMEND));
		Host.waitFor(() -> true);

		Dialog dialog = pushDialog();
		// Type "2" gives the push_dlg_title2 title and stores the sender's name, "Joon", in the
		// notice's INFO2 column.
		assertEquals(app.getString(R.string.push_dlg_title2), shadowOf(dialog).getTitle());
		Cursor notice = WidgetDatabase.get(app).lookupNotice();
		assertTrue(notice.moveToFirst());
		assertEquals("Joon", notice.getString(WidgetDatabase.INDEX_INFO2));
		notice.close();

		((Button) dialog.findViewById(R.id.simple_login_posi)).performClick();
		// The positive button opens the main screen on conAppRecommend and cancels the
		// notification.
		Intent page = nextStarted();
		assertEquals(SkyAppCrossActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("conAppRecommend", page.getStringExtra(SkyAppCrossActivity.EXTRA_REQUESTED_PAGE));
		assertNull(shadowOf(notifications()).getNotification(PushArrivedDialog.NOTIFICATION_ID_NEW_PUSH));
	}

	@Test
	public void friendsChangedRefreshesTheFriendsInstead() throws Exception {
		Prefs.setWidgetInstalled(app, true);
		// Type "4" starts the friend refresh service and opens no screen.
		app.sendBroadcast(c2dmPush("4", RECOMMEND));
		Host.waitFor(() -> true);

		assertNull(nextStarted());
		assertEquals("com.almero.app.skyapplike.widget.ACTION_START_REFRESH_FRIENDS",
				shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void pushThatIsNotJsonClosesItsScreen() throws Exception {
		// The screen still opens for a payload that is not JSON, then finishes itself without a
		// notification.
		app.sendBroadcast(new Intent("almero.c2dm.intent.action.C2DM_PUSH_RECEIVED").putExtra("noti", "not json"));
		Host.waitFor(() -> true);

		PushArrivedDialog screen = Host.nextActivity();
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(notifications()).getNotification(PushArrivedDialog.NOTIFICATION_ID_NEW_PUSH));
	}

	@Test
	public void registrationResult() throws Exception {
		// A result of -1 shows a toast and leaves "c2dm" unset; a result of 1 stores 200 under
		// "c2dm" in c2dm_registration.
		app.sendBroadcast(new Intent("almero.c2dm.intent.action.C2DM_RESULT")
				.putExtra("almero.c2dm.intent.extra.action.C2DM_RESULT", -1));
		Host.waitFor(() -> true);
		assertNotNull(ShadowToast.getLatestToast());
		assertEquals(0, app.getSharedPreferences("c2dm_registration", Context.MODE_PRIVATE).getInt("c2dm", 0));

		app.sendBroadcast(new Intent("almero.c2dm.intent.action.C2DM_RESULT")
				.putExtra("almero.c2dm.intent.extra.action.C2DM_RESULT", 1));
		Host.waitFor(() -> true);
		assertEquals(200, app.getSharedPreferences("c2dm_registration", Context.MODE_PRIVATE).getInt("c2dm", 0));

		// registered, the launch no longer asks to register
		shadowOf(app).clearBroadcastIntents();
		// With 200 stored, Intro sends no registration broadcast, unlike
		// IntroTest.upToDateGoesStraightOn.
		Robolectric.buildActivity(Intro.class).setup();
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void agentFetchesAQueuedMessageAfterLogin() throws Exception {
		Host.ptns().queue(Host.DEVICE_ID, "2", RECOMMEND);
		SkyAppCrossActivity screen = mainScreen(new Intent());
		// Clears the services the launch started, so runServices below runs only those from
		// setUserNo.
		shadowOf(app).clearStartedServices();

		// Logging in schedules the repeating alarm at the push interval; running the started
		// services lets the agent get a key and fetch the queued message.
		screen.nativeCall.setUserNo("1001");
		Host.waitFor(() -> true);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		assertEquals(Prefs.getPushInterval(app), alarm.interval);
		assertTrue(Host.runServices() > 0);
		Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

		assertNotNull(AuthKeyStorage.getKey(app));
		assertEquals(app.getString(R.string.push_dlg_title2), shadowOf(pushDialog()).getTitle());
		// The fetch has taken the queued message off the server.
		assertEquals(0, Host.ptns().pending(Host.DEVICE_ID));

		// the next alarm finds nothing to show
		assertTrue(Host.fireAlarm(AlarmReceiver.class.getName()));
		Host.waitFor(() -> true);
		assertNull(nextStarted());
	}

	@Test
	public void alarmSkipsPollingInAirplaneModeOrOffline() throws Exception {
		Host.ptns().queue(Host.DEVICE_ID, "2", RECOMMEND);
		AlarmReceiver alarm = new AlarmReceiver();

		// Each offline state is set, polled and cleared in turn, airplane mode and then a
		// disconnected Wi-Fi; the message stays queued until the network is back.
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		alarm.onReceive(app, new Intent());
		assertEquals(1, Host.ptns().pending(Host.DEVICE_ID));
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);

		Host.network(ConnectivityManager.TYPE_WIFI, false);
		alarm.onReceive(app, new Intent());
		assertEquals(1, Host.ptns().pending(Host.DEVICE_ID));

		Host.network(ConnectivityManager.TYPE_WIFI, true);
		alarm.onReceive(app, new Intent());
		assertEquals(0, Host.ptns().pending(Host.DEVICE_ID));
	}

	@Test
	public void bootStartsTheClientThatForwardsAQueuedMessage() throws Exception {
		Host.ptns().queue(Host.DEVICE_ID, "3", RECOMMEND);
		// Boot only starts BootSvc; creating the service starts the client that polls.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.waitFor(() -> true);

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BootSvc.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(BootSvc.class, started).create();
		// the client's sockets stay off the main thread
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

		// Type "3" gives the push_dlg_title3 title.
		assertEquals(0, Host.ptns().pending(Host.DEVICE_ID));
		assertEquals(app.getString(R.string.push_dlg_title3), shadowOf(pushDialog()).getTitle());
	}

	/** A token server with the certificate of keyStoreFile that answers one request with reply. */
	private void tokenServerReplying(String keyStoreFile, String reply) throws Exception {
		// Host's server is stopped first; this one takes the loopback port the clients connect to.
		Host.stopPtns();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(keyStoreFile), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		// The JDK's SunJSSE provider, in line with ConscryptMode OFF on the base class.
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		// A backlog of 1 and closing the listener after the first accept mean it answers a single
		// connection only.
		ServerSocket server = ssl.getServerSocketFactory().createServerSocket(17391, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket socket = server.accept()) {
				server.close();
				// Reads up to 256 bytes of the request and ignores them; the reply is the same
				// whatever was asked.
				socket.getInputStream().read(new byte[256]);
				OutputStream out = socket.getOutputStream();
				out.write(reply.getBytes());
				out.flush();
			} catch (Exception e) {
				// the client hung up
			}
		}).start();
	}

	@Test
	public void badTokenRepliesSaveNoKey() throws Exception {
		String keyStore = System.getProperty("ptns.keystore");
		// Replies take the form length:checksum:key. One with 12345 as its checksum is refused
		// with -3, one without a key field with -2, and with no server at all the call fails with
		// -6; none of them stores a key.
		tokenServerReplying(keyStore, "8:12345:QUJDREVGR0g=\n");
		assertEquals(-3, new PUSHAgent(app).getToken());
		assertNull(AuthKeyStorage.getKey(app));

		tokenServerReplying(keyStore, "8:12345\n");
		assertEquals(-2, new PUSHAgent(app).getToken());
		assertNull(AuthKeyStorage.getKey(app));

		// no server: a failure, for the agent and for the boot client
		Host.stopPtns();
		assertEquals(-6, new PUSHAgent(app).getToken());
		assertNull(AuthKeyStorage.getKey(app));
		// The boot client is given a BootSvc that is built but never created.
		PTNSNClient client = new PTNSNClient(Robolectric.buildService(BootSvc.class).get());
		assertEquals(-6, client.getToken());
	}

	@Test
	public void bootClientRefusesAnUntrustedTokenServer() throws Exception {
		// A well-formed reply: the key's length, the CRC32 of its bytes as an unsigned decimal and
		// the key, ending in a newline; this key has 12 characters, so the reply begins "12:".
		String key = "QUJDREVGR0g=";
		CRC32 crc = new CRC32();
		crc.update(key.getBytes());
		String reply = key.length() + ":" + crc.getValue() + ":" + key + "\n";
		PTNSNClient client = new PTNSNClient(Robolectric.buildService(BootSvc.class).get());
		tokenServerReplying(System.getProperty("ptns.keystore"), reply);
		// Against the trusted certificate the client accepts the reply and returns 0.
		assertEquals(0, client.getToken());

		// The same reply from a server using ptns-untrusted.p12, in the same directory, fails the
		// handshake and gives -6, the same code as no server.
		tokenServerReplying(new File(System.getProperty("ptns.keystore")).getParent() + "/ptns-untrusted.p12", reply);
		assertEquals(-6, client.getToken());
	}
}
