/*
 * Runs the app's single screen: a WebView that shows server pages, plus Play in-app billing
 * reached through a bound service. onCreate copies the saved user id, user code, server host and
 * interval from shared preferences into Connection's static fields. It then either loads the main
 * page at once or starts ServiceRegistration and polls once a second until Connection.idUser
 * becomes non-zero. The WebViewClient routes each navigation: app schemes and other hosts go to
 * external activities, webaccess pages may store new credentials, and buy-payment pages start a
 * purchase whose result comes back in onActivityResult. Static fields such as MyContext and
 * sharedPref are shared with other classes; Connection writes through sharedPref.
 */
package garlefen.smartapps.gestionescadenze;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONObject;

public class ActivityMain extends Activity
{	
	/**
	 * Sent as the "a=" parameter of the main page URL and as IdApp in Connection's requests.
	 */
	public static int idApp  = 4;													// NUMERO DI IDENTIFICAZIONE DELL'APPLICAZIONE
	public static String ChannelID = "garlefen.scadenze";							// IDENTIFICATIVO DELL'APPLICAZIONE
	public static String ChannelName = "DevStudio - Scadenze";						// NOME DELL'APPLICAZIONE
	public static int iNumNotification = 0;											// NUMERO ASSOCIATO ALLA NOTIFICA (POSSO EMETTERE PIU NOTIFICHE MEDIANTE NUMERI DIVERSI)
	/**
	 * Filled from the package versionName in onCreate and left empty if that lookup throws;
	 * Connection sends it as AppVersion.
	 */
	public static String sVersionNum = "";
	
	public static boolean bThreadRun = false;										// INDICA SE L'APP E' ATTIVA
	/**
	 * Application context rather than the activity, so other classes can build intents without
	 * holding the screen.
	 */
	public static Context MyContext;
	/**
	 * Connection.Registration and GetData edit preferences through this field, so onCreate must
	 * assign it before either runs.
	 */
	public static SharedPreferences sharedPref;
	
	/* THREAD */
	public static Handler  handlerLoadWebPage;
	/**
	 * Re-posts itself every second until a user id exists, then loads the main page and starts
	 * data retrieval.
	 */
	public static Runnable runnableLoadWebPag;	
	
	/* WEB VIEW */
	private WebView webView;	
	private View progressStatus;
	
	/* THREAD CONSUME-PURCHASE */
	private ConsumePurchaseTask taskConsumePurchase = null; 
  
    /* BILLING */	
    private static final int BILLING_RESULTCODE = 1;    					// CODICE INTENT PER LA RICHIESTA DI ACQUISTO (BILLING)
    private IInAppBillingService mService; 									// COMPONENTE GOOGLE BILLING PER I PAGAMENTI
    private String sPayParams = "";											// CODICE PRODOTTO (SKU) LETTO DAL PARAMETRO "p=" DELL'URL
    /**
     * mService stays null until binding completes and becomes null again on disconnect; a purchase
     * attempted meanwhile throws inside StartBilling and shows the billing error dialog.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {				// CONNESSIONE AL SERVIZIO D'ACQUISTO (BILLING)
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };
	
			
	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		MyContext = this.getApplicationContext();
		
		// LETTURA SHARED PREFERENCE
		sharedPref = getSharedPreferences(ActivityMain.ChannelID, Context.MODE_PRIVATE);
		// Zero means no registration has been stored yet, and that value picks the branch at the
		// end of onCreate.
		Connection.idUser = sharedPref.getLong("IdUser", 0);
		Connection.UserCod = sharedPref.getString("UserCod", "");		
		String urlServer = sharedPref.getString("ServerURL", "");
		long IntervalTime = sharedPref.getLong("IntervalTime", 0);
		// Saved values replace Connection's defaults only when present; an empty URL or a
		// non-positive interval keeps the defaults, for example 300 for the interval.
		if (!urlServer.isEmpty()) Connection.ServerURL = urlServer;
		if (IntervalTime > 0) Connection.IntervalTime = IntervalTime;
		
		
		// VERSIONE APPLICAZIONE
		try {
		    PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);	// AppVersion
			ActivityMain.sVersionNum = pInfo.versionName;												// AppVersionNum
		} 
		catch (Exception e) {}
		
		
		// WEB-VIEW SETTINGS
		webView = findViewById(R.id.webView);
		progressStatus = findViewById(R.id.progressStatus);
		// JavaScript is enabled for the server pages; wide viewport with overview mode fits those
		// pages to the screen width.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setDisplayZoomControls(false);  	
        webView.getSettings().setSupportZoom(false);
		webView.getSettings().setLoadWithOverviewMode(true);		
		webView.getSettings().setUseWideViewPort(true);		
		WebSettings settings = webView.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
			
				
		// WEB-VIEW EVENTI
		webView.setWebViewClient(new WebViewClient() {

			// Returning true means the activity has handled the URL and the WebView loads nothing;
			// false lets the WebView load it. Any exception returns true, so that URL is dropped.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)			
			{
				Intent appIntent;
				boolean bReturn = false;
				try
				{
					// APERTURA DI ALTRI LINK ESTERNI
					if (url.startsWith("market://")||url.startsWith("whatsapp://")||url.startsWith("tel:")||url.startsWith("mailto:"))
					{		
						appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));; 
						startActivity(appIntent);
						bReturn = true;
					}
					else
					{					
						// Any host other than the fixed host literal opens outside through
						// ACTION_VIEW; a URL with no host gives null, which also fails the
						// comparison and goes outside.
						if (!"www.appserver.example".equals(Uri.parse(url).getHost()))
						{
							// PAGINE ESTERNE (APERTURA DEI LINK CON EVENTUALE REINDIRIZZAMENTO SU BROWSER ANDROID)
							appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));; 
							startActivity(appIntent);
							bReturn = true;
						}
						else if (url.indexOf("webaccess.asp") >= 0)
						{	
							// WEBACCESS
							if (url.indexOf("e=2")>=0 || url.indexOf("e=3")>=0)
							{
								// NECESSARIO REGISTRARLO SUI DATI LOCALI
								String idUserNEW = "";
								// Each value runs from just after its key to the next "&" or to
								// the end. Example: "webaccess.asp?e=2&id=57&c=XY" gives idUserNEW
								// "57" and UserCodNEW "XY".
								int i = url.indexOf("id=");
								if (i >= 0) {
									int j = url.indexOf("&", i);
									if (j < 0) j = url.length();
									idUserNEW = url.substring(i+3, j);
								}
								
								String UserCodNEW = "";
								i = url.indexOf("c=");
								if (i >= 0) {
									int j = url.indexOf("&", i);
									if (j < 0) j = url.length();
									UserCodNEW =  url.substring(i+2, j);
								}
								
								if (!idUserNEW.isEmpty() && !UserCodNEW.isEmpty())
								{
									// A non-numeric id makes Long.valueOf throw before any field
									// changes, so the previous credentials stay in memory and in
									// preferences.
									try
									{
										Connection.idUser = Long.valueOf(idUserNEW);
										Connection.UserCod = UserCodNEW;
										SharedPreferences.Editor editorSharedPref = sharedPref.edit();
										editorSharedPref.putLong("IdUser",  Long.valueOf(idUserNEW)); 
										editorSharedPref.putString("UserCod", UserCodNEW);			
										editorSharedPref.commit();
									}
									catch (Exception e) {}
								}
							}
							// Returning false lets the webaccess page load in the WebView after
							// any credentials are saved.
							bReturn = false;
						}
						else if (url.indexOf("buy-payment.asp") >= 0)
						{	
							// BUY-PAYMENT
							int i = url.indexOf("p=");
							if (i >= 0) {
								int j = url.indexOf("&", i);
								if (j < 0) j = url.length();
								sPayParams = url.substring(i+2, j);
								StartBilling();
							}
							// Returns true even when no "p=" is found, so the buy-payment page
							// itself is never shown from a link.
							bReturn = true;
						}
						else
						{
							// Any other page on the fixed host stays inside the WebView.
							view.loadUrl(url);
							bReturn = false;
						}
					}; 
				}
				catch (Exception e) { bReturn = true; };
				return bReturn;					
			}
		});		
		
		// PAGINE ESTERNE CROME-CLIENT (NECESSARIO PER LA GESTIONE JS PROGRESS BAR)
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // The WebView is hidden while a page is below 100 percent and shown again when it
                // finishes, so each navigation swaps it for the progress view.
                if (newProgress < 100) {
                	ShowProgressBar(true);
                } else {
                	ShowProgressBar(false);
                }
            }
        });
        
        // DOWNLOAD LISTENER
        webView.setDownloadListener(new DownloadListener() {                
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {

                  // Each download is handed to the system DownloadManager, which saves it in the
                  // public Downloads folder under the name from downloadFileName and shows a
                  // notification once it completes.
                  DownloadManager.Request request = new DownloadManager.Request(
                  Uri.parse(url));
                  request.addRequestHeader("User-Agent", userAgent);
                  request.setMimeType(mimeType);

                  request.allowScanningByMediaScanner();
                  request.setNotificationVisibility(
                          DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                  request.setDestinationInExternalPublicDir(
                          Environment.DIRECTORY_DOWNLOADS,
                          downloadFileName(url, contentDisposition, mimeType));
                                          
                  DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                  dm.enqueue(request);
            }
        });
        
        
		// BILLING SETTINGS
	    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	    serviceIntent.setPackage("com.android.vending");
	    bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
	     

		// THREAD LOAD-WEBPAG (ATTENDE L'IDENTIFICAZIONE)
		handlerLoadWebPage = new Handler();
	    runnableLoadWebPag = new Runnable() {
	      @Override
	      public void run() {
	    	// While no user id exists, this keeps checking every 1000 ms until onDestroy removes
	    	// it.
	    	if (Connection.idUser==0) 
	    	{
	            handlerLoadWebPage.postDelayed(runnableLoadWebPag, 1000);
	    	}
	    	else 
	    	{
		    	webView.loadUrl("https://"+Connection.ServerURL+"/app-main.asp?id="+String.valueOf(Connection.idUser)+"&c="+Connection.UserCod+"&a="+String.valueOf(ActivityMain.idApp));  
                
				// LANCIO IL REC. DATI
				Intent intentGetData = new Intent(ActivityMain.MyContext, ServiceGetData.class);
		    	startService(intentGetData);	        
	    	};
	      }
	    };
		
		// ATTIVO PROGRESS-BAR
		ShowProgressBar(true);
		
		// APP-ATTIVA
		ActivityMain.bThreadRun = true;
		
		// REGISTRAZIONE (RECUPERO IDUSER)
		if (Connection.idUser==0) {
			// The first check comes 2000 ms after registration starts and later checks every 1000
			// ms.
			Intent intentRegistration = new Intent(this, ServiceRegistration.class);
	        startService(intentRegistration);	
	        handlerLoadWebPage.postDelayed(runnableLoadWebPag, 2000);
		} 
		else  {    	
	    	webView.loadUrl("https://"+Connection.ServerURL+"/app-main.asp?id="+String.valueOf(Connection.idUser)+"&c="+Connection.UserCod+"&a="+String.valueOf(ActivityMain.idApp));
	        
			// LANCIO IL REC. DATI
			Intent intentGetData = new Intent(this, ServiceGetData.class);
	    	startService(intentGetData);	
		}
	}
	
	

	@Override
	protected void onStart() {		
		super.onStart(); 	
	}
	
	@Override
	protected void onStop() {	
		super.onStop(); 
	} 	
	
	@Override
	protected void onDestroy() {
		super.onDestroy(); 
		// Removes any pending poll so the runnable cannot run against a destroyed activity.
		handlerLoadWebPage.removeCallbacks(runnableLoadWebPag);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// INFLATE DEL MENU ACTION-BAR (AGGIUNGO GLI ITEM SE PRESENTI)
		getMenuInflater().inflate(R.menu.activity_main, menu);			
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// GESTIONE EVENTI PULSANTIERA ACTION-BAR
		switch (item.getItemId())
		{
			default:
			    return super.onOptionsItemSelected(item);
		} 
	}
	
	@Override
	public void onBackPressed()
	{
		// From any page other than the main one, Back reloads the main page; on the main page, or
		// before any URL exists, it closes the activity as usual.
		if (webView.getUrl() != null && !webView.getUrl().contains("app-main.asp"))
		{
			// WEB-VIEW: PAGINA APP-MAIN
			webView.loadUrl("https://"+Connection.ServerURL+"/app-main.asp?id="+String.valueOf(Connection.idUser)+"&c="+Connection.UserCod+"&a="+String.valueOf(ActivityMain.idApp));
		}
		else
		{
			// FINE PROGRAMMA
   		    super.onBackPressed();
		}   	
	}
	
	
	
	
	
	
	private static String downloadFileName(String url, String contentDisposition, String mimeType)
	{
		String name = url.substring(url.indexOf("n=")+2, url.length());
		name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		// An empty name, "." or ".." is not usable as a file name, so the name is guessed from the
		// URL, the disposition header and the MIME type.
		if (name.isEmpty() || name.equals(".") || name.equals(".."))
			name = URLUtil.guessFileName(url, contentDisposition, mimeType);
		return name;
	}
	
	void ShowProgressBar(boolean v)
	{	
		if (v)
		{
			// Attivo la ProgressBar
    		webView.setVisibility(View.INVISIBLE);
            progressStatus.setVisibility(View.VISIBLE);
		}
		else
		{
			// Disattivo la ProgressBar
    	    webView.setVisibility(View.VISIBLE);
    	    progressStatus.setVisibility(View.INVISIBLE);
		}
	}
	
	
	/**
	 * Does nothing for an empty SKU. Otherwise it first consumes any purchase of the same SKU
	 * still owned, on a background task it does not wait for, then asks for a buy intent and
	 * launches it. The outcome arrives in onActivityResult under BILLING_RESULTCODE.
	 */
	public void StartBilling()
	{	
		String MySKU = this.sPayParams;
		if (!MySKU.isEmpty())
		{		
			boolean bCanContinue = true;
			PendingIntent pendingIntent = null;
			try
			{	    		
	    		// CERCO EVENTUALI ACQUISTI NON CONSUMATI
		    	Bundle ownedItems = mService.getPurchases(3, this.getPackageName(), "inapp", null);
				int response = ownedItems.getInt("RESPONSE_CODE");
				// A code of 0 is the billing API's OK; any other value shows the error dialog and
				// stops before a buy intent is requested.
				if (response == 0) 
				{
					// INEFETTO POSSO EFFETTUARE IL CICLO DEGLI ELEMENTI DI ACQUISTO NELLA CLASSE BUNDLE
					ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");					
					ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

					// The SKU list and the purchase data list are parallel, so index i describes
					// the same purchase in both.
					for (int i = 0; i < purchaseDataList.size(); ++i) 
					{
						// I DATI DI ACQUISTO SONO ANCORA SUI DATABASE GOOGLE
						String sku = ownedSkus.get(i);
						String purchaseData = purchaseDataList.get(i);

						// SE COINCIDE CON LA RICHIESTA LO CONSUMO (VUOL DIRE CHE E' RIMASTO UN VECCHIO ACQUISTO NON CANCELLATO)
						if (sku.equals(MySKU))
						{
							// LO CONSUMO CON UNA CHIAMATA ASINCRONA
					    	String purchaseToken = ""; 
					    	try {
					    		JSONObject jo = new JSONObject(purchaseData);
					    		purchaseToken = jo.getString("purchaseToken");
					    	}
							catch (Exception e)	{};
					    	
					    	// Malformed JSON or a missing purchaseToken leaves the token empty,
					    	// and that purchase is skipped.
					    	if (!purchaseToken.equals(""))
					    	{
					    		taskConsumePurchase = new ConsumePurchaseTask();
					    		taskConsumePurchase.purchaseToken = purchaseToken;
					    		taskConsumePurchase.execute((Void) null);					    	
					    	}					    	
						}
					}
				} 
				else 
				{
					// ERRORE
					bCanContinue = false;
					MyAlert(getString(R.string.strERROR), R.drawable.icon_error, getString(R.string.errorBilling));
				}

				if (bCanContinue == false) return;
				
	    		// NUOVA RICHIESTA DI ACQUISTO
	    	    String sDeveloperPayload = ""; 
	    		Bundle buyIntentBundle = mService.getBuyIntent(3, this.getPackageName(), MySKU, "inapp", sDeveloperPayload);
	    		pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				 
			}
			catch (Exception e)	{
				MyAlert(getString(R.string.strERROR), R.drawable.icon_error, getString(R.string.errorBilling));
				return;
            }
            	
			try
			{
				startIntentSenderForResult(pendingIntent.getIntentSender(), BILLING_RESULTCODE, new Intent(), 0, 0, 0);			
			}
			catch (Exception e)	{};
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
   		if (requestCode == BILLING_RESULTCODE) 
   		{ 
      		int responseCode = (data != null) ? data.getIntExtra("RESPONSE_CODE", 0) : 0;
      		// Procedura di acquisto (BILLING)
			if (resultCode == RESULT_OK && Connection.idUser>0)
   			{   				
				// Invio una richiesta di conferma al server
				webView.loadUrl("https://"+Connection.ServerURL+"/buy-payment.asp?id="+String.valueOf(Connection.idUser)+"&c="+Connection.UserCod+"&p=2");
   			}
    	}
    } 
	
	
	/**
	 * Consumes one purchase token off the UI thread, since the billing binder call blocks;
	 * StartBilling sets purchaseToken before execute.
	 */
	public class ConsumePurchaseTask extends AsyncTask<Void, Void, Boolean> {
		
		public String purchaseToken = "";
		
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			boolean bReturn = false;
			try
			{				
				// CONSUMO L'ACQUISTO 
				int response = mService.consumePurchase(3, getPackageName(), purchaseToken);
				// Counts as success whenever consumePurchase returns without an exception; the
				// response code is not checked.
				bReturn = true;;
			}
			catch (Exception e)	{};
			return bReturn;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			
			// Clears the field on completion or cancellation, so only a running task is
			// referenced.
			taskConsumePurchase = null;
			if (success) {
			} else {
			}
		}

		@Override
		protected void onCancelled() {
			taskConsumePurchase = null;
		}
	}

	
	/**
	 * Shows a one-button dialog using the dialog_simple layout with the message in text1; OK just
	 * cancels it. It needs the activity as its context, so call it on the UI thread.
	 */
	@SuppressLint("InflateParams") public void MyAlert(String sTitle, int idIcon, String sMessage) 
	{
		AlertDialog MyAlert = new AlertDialog.Builder(this).create(); 
		View MyView = MyAlert.getLayoutInflater().inflate(R.layout.dialog_simple, null);		
        TextView text1 = MyView.findViewById(R.id.text1);
  
		MyAlert.setTitle(sTitle);
		MyAlert.setIcon(idIcon);
		text1.setText(sMessage);
		MyAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		MyAlert.setView(MyView);
		MyAlert.show();				
	}
	
	/**
	 * Same dialog as MyAlert, but it takes a Spanned so that styled text keeps its formatting.
	 */
	@SuppressLint("InflateParams") public void MyAlertHTML(String sTitle, int idIcon, Spanned sMessage) 
	{
		AlertDialog MyAlert = new AlertDialog.Builder(this).create(); 
		View MyView = MyAlert.getLayoutInflater().inflate(R.layout.dialog_simple, null);		
        TextView text1 = MyView.findViewById(R.id.text1);
  
		MyAlert.setTitle(sTitle);
		MyAlert.setIcon(idIcon);
		text1.setText(sMessage);
		MyAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		MyAlert.setView(MyView);
		MyAlert.show();				
	}
	
}
