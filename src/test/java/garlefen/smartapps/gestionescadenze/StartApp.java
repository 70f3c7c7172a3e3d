package garlefen.smartapps.gestionescadenze;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.webkit.WebView;

import com.android.vending.billing.UnpaidBillingService;

import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start, not a test: runs the app in Robolectric as a phone would, against the web
 * service stand-in on loopback and the unpaid billing stand-in, and prints what the app did.
 * mvn -B test -Dtest=StartApp [-Dmessages=FILE] [-Dintervaltime=SECONDS]
 */
public class StartApp extends AppTestBase
{
	@Test
	public void run() throws Exception
	{
		long lIntervalTime = Long.getLong("intervaltime", 2);
		WebServiceStandIn oServer = new WebServiceStandIn(Paths.get(System.getProperty("messages", "stubs/messages.txt")), lIntervalTime);
		oServer.start();
		try
		{
			prefs().edit().putString("ServerURL", oServer.getServerURL()).commit();
			bindBilling(new UnpaidBillingService());
			System.out.println("Web service stand-in at https://" + oServer.getServerURL());

			ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
			WebView oWebView = webView(activity);
			boolean bLoaded = waitFor(() -> shadowOf(oWebView).getLastLoadedUrl() != null, 30);
			System.out.println("Registered user: id " + Connection.idUser + ", code " + Connection.UserCod);
			System.out.println("WebView loaded: " + (bLoaded ? shadowOf(oWebView).getLastLoadedUrl() : "nothing"));

			// the first poll brings every message, the next finds none new
			waitFor(() -> false, 2 * lIntervalTime);
			List<Notification> listNotifications = notifications();
			System.out.println("Notifications: " + listNotifications.size());
			for (Notification oNotification : listNotifications)
			{
				System.out.println("  [" + activity.getResources().getResourceEntryName(oNotification.getSmallIcon().getResId()) + "] "
					+ oNotification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
					+ oNotification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | tap opens "
					+ shadowOf(oNotification.contentIntent).getSavedIntent().getDataString());
			}
		}
		finally
		{
			oServer.stop();		// AppTestBase clears ActivityMain.bThreadRun
		}
	}
}
