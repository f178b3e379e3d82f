/*
 * A single object per test plays the device's part for services and the screen. It keeps one
 * instance per plain service class. run alternates idling the main looper with taking the next
 * started intent until none are left, so intents started by handlers are delivered too. The
 * constructor registers AudioService's binder before any screen exists, and launch builds the
 * screen only afterwards. idleFor advances the looper clock and then runs.
 */
package jss.aghanimaher.zain.app.ma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Does the Android host's part under Robolectric, as a device would: creates each service that an
 * intent names, hands a bound service's binder to the connection, and delivers started intents to
 * onStartCommand (a plain service, one instance) or onHandleIntent (an IntentService, a new
 * instance per intent, created and destroyed around it). Nothing more.
 */
public final class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public ActivityController<Audio224213> controller;
	public Audio224213 activity;
	/**
	 * One instance per service class for this host's lifetime. A new Host starts with none.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Incremented for each delivered intent, so the first startId is 1.
	 */
	private int startId;

	/** Robolectric hands one binder to every bindService: the screen binds only AudioService. */
	public Host() {
		Service service = service(AudioService.class);
		// The binder comes from the same instance that service() returns, so the screen and the
		// tests share one AudioService.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent(app, AudioService.class)));
	}

	/** Starts the screen as the launcher does, with its services. */
	public static Host launch() {
		Host host = new Host();
		// setup() takes the activity through create, start, resume and visible.
		host.controller = Robolectric.buildActivity(Audio224213.class).setup();
		host.activity = host.controller.get();
		// Delivers the intents the screen started while setting up.
		host.run();
		return host;
	}

	/** The running instance of a plain service, created on first use. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			// create() runs the service's onCreate before first use.
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	public void startService(Intent intent) {
		app.startService(intent);
		run();
	}

	/** Runs the main looper and delivers every started intent until nothing is left to do. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void run() {
		ShadowApplication shadowApp = shadowOf(app);
		while (true) {
			// The looper is idled before each take, because looper tasks may start services and a
			// delivered intent may post more work.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowApp.getNextStartedService();
			if (intent == null) {
				return;
			}
			try {
				// The intent must be explicit. Without a component, getComponent returns null and
				// this line throws.
				Class<?> type = Class.forName(intent.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(type)) {
					// A new controller per intent, destroyed right after, as a device does with an
					// IntentService.
					IntentServiceController controller = Robolectric.buildIntentService((Class) type, intent).create();
					controller.handleIntent();
					controller.destroy();
				} else {
					service((Class<? extends Service>) type).onStartCommand(intent, 0, ++startId);
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public void idleFor(long milliseconds) {
		// Runs the looper tasks that fall due within the span, then delivers any started intents.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
		run();
	}
}
