/*
 * Robolectric tests of ActivityMain once a user is stored: the first page it loads, how its
 * WebView client routes links, in-app purchases through a billing binder, downloads, back
 * navigation, the progress display and the options menu. Each test builds the activity through
 * startWithStoredUser, so it starts from user 7 with code K. The billing tests call bindBilling
 * before the activity is built, then idle the main looper so that the bind is settled before a
 * purchase link is followed. openLink plays the part of a tap on a link by calling the WebView
 * client directly.
 */
package garlefen.smartapps.gestionescadenze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class ActivityMainTest extends AppTestBase
{
	static final String SERVER = "https://www.appserver.example/smartapps/";
	/**
	 * The id and c parameters are the user that startWithStoredUser stores.
	 */
	static final String MAIN_PAGE = SERVER + "app-main.asp?id=7&c=K&a=4";

	/**
	 * commit writes the preferences synchronously, so the user is already there when setup runs
	 * onCreate.
	 */
	static ActivityMain startWithStoredUser()
	{
		prefs().edit().putLong("IdUser", 7).putString("UserCod", "K").commit();
		return Robolectric.buildActivity(ActivityMain.class).setup().get();
	}

	/**
	 * A true result means the activity dealt with the URL itself. False means the page stays with
	 * the WebView.
	 */
	static boolean openLink(ActivityMain activity, String sUrl)
	{
		WebView oWebView = webView(activity);
		return shadowOf(oWebView).getWebViewClient().shouldOverrideUrlLoading(oWebView, sUrl);
	}

	@Test
	public void laterStartLoadsMainPageAndStartsGetData()
	{
		ActivityMain activity = startWithStoredUser();
		shadowOf(app()).getNextStartedService();		// the bind of the billing service, which Robolectric records as a start

		assertEquals(MAIN_PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
		assertEquals(new Intent(activity, ServiceGetData.class).getComponent(), shadowOf(app()).getNextStartedService().getComponent());
		// The polling flag is raised once ServiceGetData is started. AppTestBase clears it after
		// each test, so the service's loop ends.
		assertTrue(ActivityMain.bThreadRun);
	}

	@Test
	public void linksOpenOutsideStoreTheUserOrLoadInTheWebView()
	{
		ActivityMain activity = startWithStoredUser();
		// Each of these URLs must go out as ACTION_VIEW: tel and market schemes, a foreign host,
		// and a foreign host whose path merely contains the server host and webaccess.asp. The
		// last case shows that holding the server's address in its path is not enough to stay
		// inside.
		for (String sUrl : Arrays.asList("tel:0123456", "market://details?id=x", "http://www.other.example/page.html",
			"http://www.other.example/www.appserver.example/webaccess.asp?e=2&id=8&c=Y"))
		{
			assertTrue(sUrl, openLink(activity, sUrl));
			Intent oIntent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, oIntent.getAction());
			assertEquals(sUrl, oIntent.getDataString());
		}

		// webaccess.asp on the server itself stays in the app and replaces the stored user with
		// its query values, id=9 and c=Z. Both the Connection statics and the preferences change.
		assertFalse(openLink(activity, SERVER + "webaccess.asp?e=2&id=9&c=Z"));
		assertEquals(9, Connection.idUser);
		assertEquals("Z", Connection.UserCod);
		assertEquals(9, prefs().getLong("IdUser", 0));
		assertEquals("Z", prefs().getString("UserCod", ""));

		// Any other page on the server is loaded in the WebView and opens no outside activity.
		assertFalse(openLink(activity, SERVER + "news.asp?n=1"));
		assertEquals(SERVER + "news.asp?n=1", shadowOf(webView(activity)).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void purchaseWithoutBillingServiceShowsTheError()
	{
		ActivityMain activity = startWithStoredUser();
		// Runs the tasks pending on the main looper, so the activity has finished its bind attempt
		// before the purchase link arrives.
		shadowOf(Looper.getMainLooper()).idle();

		// With no billing binder registered, the activity still claims the link but shows
		// errorBilling in an AlertDialog.
		assertTrue(openLink(activity, SERVER + "buy-payment.asp?p=sku_year"));
		AlertDialog oDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(oDialog.isShowing());
		assertEquals(activity.getString(R.string.errorBilling), ((TextView) oDialog.findViewById(R.id.text1)).getText().toString());
	}

	@Test
	public void purchaseConsumesOwnedSkuBuysAndConfirms() throws Exception
	{
		// Must be bound before the activity is built, because the activity binds during setup.
		PaidBillingService oBilling = new PaidBillingService();
		bindBilling(oBilling);
		ActivityMain activity = startWithStoredUser();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(openLink(activity, SERVER + "buy-payment.asp?p=sku_year"));
		// The consume happens off the test thread, hence the latch with a 10 second limit.
		assertTrue(oBilling.consumed.await(10, TimeUnit.SECONDS));
		// token-old sits at index 1 of the data list, the same index as sku_year in the item list,
		// so the activity pairs SKU and token by position.
		assertEquals("token-old", oBilling.sConsumedToken);
		// The buy intent goes out through startIntentSenderForResult with request code 1, and its
		// result comes back to onActivityResult under that code.
		ShadowActivity.IntentSenderRequest oRequest = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(1, oRequest.requestCode);
		assertEquals("sku_year", oBilling.sBoughtSku);

		// A cancelled purchase returns to MAIN_PAGE. RESULT_OK instead loads buy-payment.asp with
		// the user's id and code.
		activity.onActivityResult(oRequest.requestCode, Activity.RESULT_CANCELED, null);
		assertEquals(MAIN_PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
		activity.onActivityResult(oRequest.requestCode, Activity.RESULT_OK, new Intent());
		assertEquals(SERVER + "buy-payment.asp?id=7&c=K&p=2", shadowOf(webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void purchaseFromUnpaidStandInConfirmsNothing()
	{
		// UnpaidBillingService answers getBuyIntent with code 4 and no BUY_INTENT. Nothing is
		// launched and no dialog appears, and the page stays on MAIN_PAGE.
		bindBilling(new UnpaidBillingService());
		ActivityMain activity = startWithStoredUser();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(openLink(activity, SERVER + "buy-payment.asp?p=sku_year"));
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(MAIN_PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void downloadIsEnqueuedUnderTheNameOfTheUrl()
	{
		ActivityMain activity = startWithStoredUser();
		// The arguments are the URL, user agent, an empty content disposition, MIME type and
		// length 10. The file name expected is the value of n, not download.asp.
		shadowOf(webView(activity)).getDownloadListener().onDownloadStart(SERVER + "download.asp?n=scadenze.pdf", "agent", "", "application/pdf", 10);

		DownloadManager oManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(oManager).getRequestCount());
		DownloadManager.Request oRequest = shadowOf(oManager).getRequest(0);
		assertEquals("scadenze.pdf", shadowOf(oRequest).getDestination().getLastPathSegment());
	}

	@Test
	public void backReturnsToMainPageThenCloses()
	{
		// With no stored user the activity is still waiting for registration and has loaded
		// nothing.
		ActivityMain waiting = Robolectric.buildActivity(ActivityMain.class).setup().get();
		waiting.onBackPressed();		// no page yet: the app closes
		assertTrue(waiting.isFinishing());

		ActivityMain activity = startWithStoredUser();
		// A second page on top of the main one: the first back returns to MAIN_PAGE, and only the
		// second finishes the activity.
		webView(activity).loadUrl(SERVER + "news.asp");

		activity.onBackPressed();
		assertEquals(MAIN_PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void progressHidesThePageUntilLoaded()
	{
		ActivityMain activity = startWithStoredUser();
		WebView oWebView = webView(activity);
		View oProgress = activity.findViewById(R.id.progressStatus);

		// Below 100 the WebView is made INVISIBLE, which keeps its layout, and progressStatus is
		// shown. At 100 the two swap.
		shadowOf(oWebView).getWebChromeClient().onProgressChanged(oWebView, 50);
		assertEquals(View.INVISIBLE, oWebView.getVisibility());
		assertEquals(View.VISIBLE, oProgress.getVisibility());

		shadowOf(oWebView).getWebChromeClient().onProgressChanged(oWebView, 100);
		assertEquals(View.VISIBLE, oWebView.getVisibility());
		assertEquals(View.INVISIBLE, oProgress.getVisibility());
	}

	@Test
	public void optionsMenuInflates()
	{
		ActivityMain activity = startWithStoredUser();
		// RoboMenu gives the activity a real Menu to inflate into. True means the menu is to be
		// displayed.
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
	}

	/** Billing that answers paid: it owns an unconsumed purchase of sku_year and sells it again. Only tests use it. */
	static class PaidBillingService extends IInAppBillingService.Stub
	{
		/**
		 * Counted down by consumePurchase so the test can wait for it. sConsumedToken is volatile
		 * because it is written on another thread.
		 */
		final CountDownLatch consumed = new CountDownLatch(1);
		volatile String sConsumedToken;
		String sBoughtSku;

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			Bundle oBundle = new Bundle();
			oBundle.putInt("RESPONSE_CODE", 0);
			// Two parallel lists: index 0 is sku_month with token-month, index 1 is sku_year with
			// token-old. RESPONSE_CODE 0 is the OK code, as UnpaidBillingService names it.
			oBundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList("sku_month", "sku_year")));
			oBundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList("{\"purchaseToken\":\"token-month\"}", "{\"purchaseToken\":\"token-old\"}")));
			return oBundle;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			sBoughtSku = sku;
			Bundle oBundle = new Bundle();
			oBundle.putInt("RESPONSE_CODE", 0);
			// FLAG_IMMUTABLE is given because recent Android versions reject a PendingIntent
			// created without a mutability flag.
			oBundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(app(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
			return oBundle;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			// Keeps only the latest token. A second call would overwrite it, but the latch has
			// already reached zero.
			sConsumedToken = purchaseToken;
			consumed.countDown();
			return 0;
		}
	}
}
