package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import contacts.ContactsProviderStub;
import ptns.PtnsServer;
import store.StoreServer;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays the host's part under Robolectric, for the start and the tests: the phone the app runs
 * on (device id, SIM, number, Wi-Fi, contacts, the C2DM app, /data/data/PACKAGE on the app's
 * data dir), the store and push server stand-ins, and the system's part of starting the
 * activities and services the app asks for.
 */
public class Host {
	/**
	 * Fixed values the phone reports, so every run sees the same identity.
	 */
	public static final String PACKAGE = "com.almero.app.skyapplike";
	public static final String DEVICE_ID = "356938035643809";
	public static final String LINE_NUMBER = "01012345678";

	/**
	 * Shared by all tests in one run; the synchronized accessors create and drop them.
	 */
	private static StoreServer store;
	private static PtnsServer ptns;
	/**
	 * Set again each time phone() runs, and public so tests can reach the provider.
	 */
	public static ContactsProviderStub contacts;

	/**
	 * The store stand-in, on the port of the setting skyapplike.store.url; one per run.
	 */
	public static synchronized StoreServer store() throws Exception {
		if (store == null) {
			// The greedy ".*:" strips everything up to the last colon, so a value ending in
			// ":8080" yields 8080. A path after the port would make parseInt throw.
			int port = Integer.parseInt(System.getProperty("skyapplike.store.url").replaceAll(".*:", ""));
			store = StoreServer.start(port, new File("stubs/store"));
		}
		return store;
	}

	/**
	 * Takes the store stand-in down, as when the server can't be reached; store() brings it back.
	 */
	public static synchronized void stopStore() {
		if (store != null) {
			// Clearing the field makes the next store() call start a new server.
			store.stop();
			store = null;
		}
	}

	/**
	 * The push stand-in, on the ports of assets/pushagent.properties; one per run.
	 */
	public static synchronized PtnsServer ptns() throws Exception {
		if (ptns == null) {
			// Fixed ports, which must match the ones the app reads from its properties file.
			ptns = new PtnsServer(17390, 17391);
		}
		return ptns;
	}

	/**
	 * Takes the push stand-in down; ptns() brings it back with empty queues.
	 */
	public static synchronized void stopPtns() throws Exception {
		if (ptns != null) {
			ptns.stop();
			ptns = null;
		}
	}

	/**
	 * Sets up the phone: device id, a ready SIM with a number, Wi-Fi, background sync, the C2DM
	 * app, an empty contacts provider, and the app's paths on its data dir.
	 */
	public static Application phone() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(DEVICE_ID);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setLine1Number(LINE_NUMBER);
		shadowOf(tm).setNetworkOperator("45005");
		// Wi-Fi is connected, so Util.isMobileNetworkConnected reports false until a test calls
		// network with TYPE_MOBILE.
		network(ConnectivityManager.TYPE_WIFI, true);
		ContentResolver.setMasterSyncAutomatically(true);
		install("com.almero.app.c2dm");
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
		contacts = Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsProviderStub.AUTHORITY);
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

		// the code reads /data/data/PACKAGE/{files,cache} as on a phone
		app.getFilesDir();
		app.getCacheDir();
		Path link = Paths.get("/data/data/" + PACKAGE);
		Files.createDirectories(link.getParent());
		// Removing an old link first lets a rerun link again, since createSymbolicLink fails when
		// the path already exists.
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, app.getDataDir().toPath());

		// the phone's own check of a server's name against its certificate
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
			try {
				// Only the first peer certificate, the server's own, is checked.
				X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
				for (List<?> name : cert.getSubjectAlternativeNames()) {
					// Accepts the server when the host resolves to an address equal to the value
					// (entry 1 of each pair) of one of its subject alternative names. A DNS-name
					// entry matches only if it spells out that address.
					if (InetAddress.getByName(host).getHostAddress().equals(name.get(1))) {
						return true;
					}
				}
			} catch (Exception e) {
				// A missing name list, a failed lookup or any other error rejects the server.
				return false;
			}
			return false;
		});
		return app;
	}

	/**
	 * Replaces the active network with one of the given type, connected or not. The app sees the
	 * change on its next ConnectivityManager query.
	 */
	public static void network(int type, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
	}

	public static PackageInfo install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.sourceDir = "/data/app/" + packageName + ".apk";
		return install(info);
	}

	/**
	 * Installs a package on the phone, with an icon of its own as the phone's launcher had.
	 */
	public static PackageInfo install(PackageInfo info) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).installPackage(info);
		// Each installed package gets a blank 8 by 8 bitmap as its icon, so code that loads app
		// icons always gets one.
		shadowOf(app.getPackageManager()).setUnbadgedApplicationIcon(info.packageName,
				new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		return info;
	}

	/**
	 * Runs the main looper, its clock going on with the wall clock, and lets background threads
	 * work until done holds, for up to ten seconds.
	 */
	public static boolean waitFor(BooleanSupplier done) {
		// The deadline is checked only after done, so done is always tried at least once.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each round advances the main looper's clock by 20 ms and runs what falls due, then
			// sleeps 20 ms of real time so worker threads can run. Ten seconds is about 250
			// rounds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/**
	 * Fires the first scheduled alarm whose intent has this action or names this class, as the
	 * phone's alarm clock would, and delivers what it sent; false when there is none.
	 */
	public static boolean fireAlarm(String actionOrClass) {
		ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
		// Alarms are tried in the order the shadow lists them, and only the first match fires.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// Compares the action, or the full class name of an explicit component, so a class
			// name given without its package never matches.
			if (actionOrClass.equals(intent.getAction())
					|| intent.getComponent() != null && actionOrClass.equals(intent.getComponent().getClassName())) {
				alarms.fireAlarm(alarm);
				// Idling the main looper delivers the broadcast or start that the alarm sent.
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
		}
		return false;
	}

	/**
	 * Launches the activity the app asked for last, as the system would; null when none.
	 */
	public static <T extends Activity> T nextActivity() throws Exception {
		// Taking the intent removes it from the queue, so a second call does not launch the same
		// activity again.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : launch(intent);
	}

	/**
	 * Launches the activity an intent names, as the system would.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) throws Exception {
		ComponentName component = intent.getComponent();
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
		// setup drives the activity through create, start, resume and visible, as a launch from
		// the system would.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		return (T) controller.get();
	}

	/**
	 * Runs each service the app started, as the system would: created, started and destroyed once
	 * it stops itself. Gives how many ran.
	 */
	@SuppressWarnings("unchecked")
	public static int runServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int count = 0;
		Intent intent;
		// Drains the queue, including services started by services that ran earlier in this loop.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ComponentName component = intent.getComponent();
			if (component == null) {
				ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
				// An implicit intent that no service answers is dropped and not counted.
				if (info == null) {
					continue;
				}
				component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			}
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
			// startCommand(0, 1) passes start id 1, so a service calling stopSelf(startId) with it
			// is taken as stopped.
			ServiceController<? extends Service> controller = Robolectric.buildService(cls, new Intent(intent)).create()
					.startCommand(0, 1);
			Service service = controller.get();
			// Waits up to ten seconds for the service to stop itself, and destroys it either way.
			waitFor(() -> shadowOf(service).isStoppedBySelf());
			controller.destroy();
			count++;
		}
		return count;
	}

	/**
	 * What the screen shows on top: the title and message of the latest dialog the activity
	 * shows, or null.
	 */
	public static String dialog(Activity screen) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog dialog = dialogs.get(i);
			Context owner = dialog.getContext();
			// Unwraps context wrappers until reaching the activity, so a dialog built on a themed
			// wrapper still counts as the screen's own.
			while (owner != screen && owner instanceof ContextWrapper) {
				owner = ((ContextWrapper) owner).getBaseContext();
			}
			if (owner != screen || !dialog.isShowing()) {
				continue;
			}
			if (dialog instanceof ProgressDialog) {
				return "progress: " + shadowOf((ProgressDialog) dialog).getMessage();
			}
			TextView message = dialog.findViewById(android.R.id.message);
			// For example "dialog: Error / No network"; without a message view, only the title
			// follows.
			return "dialog: " + shadowOf(dialog).getTitle() + (message == null ? "" : " / " + message.getText());
		}
		return null;
	}
}
