package garlefen.smartapps.gestionescadenze;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Robolectric as the app's host: resets the app's statics and does the system's part for the services it starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	@Before
	public void resetStatics()
	{
		Connection.idUser = 0;
		Connection.UserCod = "";
		Connection.ServerURL = "www.appserver.example/smartapps";
		Connection.IntervalTime = 300;
		ActivityMain.bThreadRun = false;
		ActivityMain.iNumNotification = 0;
	}

	@After
	public void stopPolling() throws InterruptedException
	{
		// ServiceGetData polls until the flag is cleared and its sleep ends
		ActivityMain.bThreadRun = false;
		long lEnd = System.currentTimeMillis() + 10000;
		while (polling() && System.currentTimeMillis() < lEnd) Thread.sleep(50);
	}

	private static boolean polling()
	{
		for (StackTraceElement[] aStack : Thread.getAllStackTraces().values())
		{
			for (StackTraceElement oFrame : aStack)
			{
				if (oFrame.getClassName().equals(ServiceGetData.HandlerGetData.class.getName())) return true;
			}
		}
		return false;
	}

	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs()
	{
		return app().getSharedPreferences(ActivityMain.ChannelID, Context.MODE_PRIVATE);
	}

	static WebView webView(ActivityMain activity)
	{
		return activity.findViewById(R.id.webView);
	}

	/** Binds oBilling where the Play Store's billing service would be, before the activity binds it. */
	static void bindBilling(IBinder oBilling)
	{
		Intent oBind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(oBind, new ComponentName("com.android.vending", "Billing"), oBilling);
	}

	static List<Notification> notifications()
	{
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Creates and starts each service that the app asked for, as Android would. */
	static void startServices() throws ClassNotFoundException
	{
		Intent oIntent;
		while ((oIntent = shadowOf(app()).getNextStartedService()) != null)
		{
			if (oIntent.getComponent() == null) continue;		// the bind of the billing service
			Class<? extends Service> cService = Class.forName(oIntent.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(cService, oIntent).create().startCommand(0, 1);
		}
	}

	/** Runs the main looper and the app's services until bDone holds, for at most lSeconds of real time. */
	static boolean waitFor(BooleanSupplier bDone, long lSeconds) throws Exception
	{
		long lEnd = System.currentTimeMillis() + lSeconds * 1000;
		while (System.currentTimeMillis() < lEnd)
		{
			startServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			if (bDone.getAsBoolean()) return true;
			Thread.sleep(100);
		}
		return bDone.getAsBoolean();
	}
}
