/*
 * Runs a background polling loop that fetches a message list from the server and posts one system
 * notification per valid message. onCreate starts a HandlerThread and its handler, and
 * onStartCommand queues a message to it. handleMessage then repeats fetch, parse and sleep until
 * ActivityMain.bThreadRun turns false or onDestroy clears mServiceLooper. Messages are extracted
 * with ParserXML and shown by showNotifyAPI26 on Android 8.0 and later, or by showNotify on older
 * versions; both advance the shared counter ActivityMain.iNumNotification for IDs.
 */
package garlefen.smartapps.gestionescadenze;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

@SuppressWarnings("deprecation")
public class ServiceGetData extends Service
{
    public ServiceGetData() { }
  
	/**
	 * Volatile because onDestroy sets it to null on the main thread while the loop on the handler
	 * thread reads it to know when to stop.
	 */
	private volatile Looper mServiceLooper;
	/**
	 * Created in onCreate, which the system calls before onStartCommand, so it is set before any
	 * start request arrives.
	 */
	private HandlerGetData mServiceHandler;
	 
	public class HandlerGetData extends Handler {
		/**
		 * The service itself, used for system services, resources and building notifications.
		 */
		private Context context;
						
		public HandlerGetData(Context context, Looper looper) {
			super(looper);
			this.context = context;
		}

		// Polls the server for messages while the app flag is set and shows each one as a notification
		@Override
		public void handleMessage(Message msg) { 
			
	    	// handleMessage does not return while the flag is set and the service lives, so later
	    	// start messages wait in the queue until the loop ends. Any exception in a pass is
	    	// swallowed, and the next pass follows the sleep.
	    	while (ActivityMain.bThreadRun && mServiceLooper != null){
			  try{
		           // With no connected network the pass does nothing and falls through to the
		           // sleep.
		           ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		           NetworkInfo info = cm.getActiveNetworkInfo();
		           if ((info != null) && (info.isConnected()))  {
				      Bundle oBundle = Connection.GetData();
				      if (oBundle.containsKey("MessageList")){
				    	  String sMessageList = oBundle.getString("MessageList"); 
				    	  // Starting at -1 makes the first search begin at 0. Each later search
				    	  // begins one past the previous "<message" hit, so each element is
				    	  // visited once, and the loop ends when none is left.
				    	  int iMessageIndex = -1;
				    	  do{
				    		  iMessageIndex = ParserXML.findTagIndex(sMessageList, "<message>", iMessageIndex + 1);
				    		  if (iMessageIndex >= 0){
				    			  long idMessage = 0; 
				    			  // A missing or non-numeric id makes Long.valueOf throw, which
				    			  // leaves idMessage at 0 so the message is skipped below, as are
				    			  // negative ids and empty bodies.
				    			  try{ idMessage = Long.valueOf(ParserXML.findTagParam(sMessageList, "<message>", "id", iMessageIndex)); }
				    			  catch (Exception e){}
				    			  // Reads from this message's own position, so the body ends at
				    			  // the first "</message>" after it.
				    			  String sMessageContent	= ParserXML.findTagContent(sMessageList, "<message>", "", iMessageIndex);
				    			  if ((idMessage > 0) && (!sMessageContent.isEmpty())){
				    				  String sIconMsg	= ParserXML.findTagContent(sMessageContent, "<icon>", "").trim();
				    				  String sTitleMsg	= ParserXML.findTagContent(sMessageContent, "<title>", "");
				    				  String sTextMsg	= ParserXML.findTagContent(sMessageContent, "<text>", "");
				    				  String sUrlMsg	= ParserXML.findTagContent(sMessageContent, "<url>", "").trim();
				    				  
				    				  // Only title and text are decoded; icon and URL are used as
				    				  // received. All four are trimmed.
				    				  sTitleMsg	= ParserXML.RecoveryString(sTitleMsg).trim();
				    				  sTextMsg	= ParserXML.RecoveryString(sTextMsg).trim();
				    				  
				    				  // From Android 8.0 a notification must belong to a channel,
				    				  // so the newer path creates one.
				    				  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				    					  showNotifyAPI26(sIconMsg, sTitleMsg, sTextMsg, sUrlMsg);
				    				  else
				    					  showNotify(sIconMsg, sTitleMsg, sTextMsg, sUrlMsg);
				    			  }
				    		  }
				    	  }
				    	  while (iMessageIndex >= 0);
				      }
		           }
			  }
			  catch (Exception ex){
			  }
			  // Multiplying by 1000L keeps the product in long while converting IntervalTime
			  // seconds to milliseconds.
			  try { Thread.sleep(Connection.IntervalTime * 1000L); }
			  catch (Exception e) { }
			}
		}
			  
		private void showNotify(String sIcon, String sTitle, String sText, String sURL){
			// getSystemService here is the enclosing service's method, reachable because
			// HandlerGetData is an inner class.
			NotificationManager oNotificationManager	= (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// Advanced before use so each notification gets a new ID; reusing an ID would replace
			// the earlier notification.
			ActivityMain.iNumNotification++;
			// The star icons are the default and are kept for empty or unknown icon names.
			Bitmap bmpLargeIcon							= BitmapFactory.decodeResource(this.context.getResources(),R.drawable.icon_notific_star);
			int iSmallIcon								= R.drawable.notification_star;
			if (sIcon.equals("bell")){
				iSmallIcon								= R.drawable.notification_bell_white;
				bmpLargeIcon							= BitmapFactory.decodeResource(this.context.getResources(),R.drawable.icon_notific_bell);
			}
			else if (sIcon.equals("chat")){
				iSmallIcon								= R.drawable.notification_chat;
				bmpLargeIcon							= BitmapFactory.decodeResource(this.context.getResources(),R.drawable.icon_notific_chat);
			}
			else if (sIcon.equals("light")){
				iSmallIcon								= R.drawable.notification_light;
				bmpLargeIcon							= BitmapFactory.decodeResource(this.context.getResources(),R.drawable.icon_notific_light);
			}
			else if (sIcon.equals("message")){
				iSmallIcon								= R.drawable.notification_message;
				bmpLargeIcon							= BitmapFactory.decodeResource(this.context.getResources(),R.drawable.icon_notific_message);
			}
			else if (sIcon.equals("play")){
				iSmallIcon								= R.drawable.notification_play;
				bmpLargeIcon							= BitmapFactory.decodeResource(this.context.getResources(),R.drawable.icon_notific_play);
			}
			else if (sIcon.equals("star")){
				iSmallIcon								= R.drawable.notification_star;
				bmpLargeIcon							= BitmapFactory.decodeResource(this.context.getResources(),R.drawable.icon_notific_star);
			}
			else if (sIcon.equals("warning")){
				iSmallIcon								= R.drawable.notification_warning;
			    bmpLargeIcon							= BitmapFactory.decodeResource(this.context.getResources(),R.drawable.icon_notific_warning);
			}
			// Before channels, each notification carries its own sound. Auto-cancel removes the
			// notification when it is tapped.
			NotificationCompat.Builder builderNotification			=
			new NotificationCompat.Builder(context)
				        .setSmallIcon(iSmallIcon)
				        .setLargeIcon(bmpLargeIcon)
				        .setContentTitle(sTitle)
				        .setContentText(sText)
				        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
				        .setAutoCancel(true);
				
			// Tapping opens the message URL with ACTION_VIEW. With request code 0 and flags 0, an
			// earlier PendingIntent for an equal intent (same action and data) is reused.
			Intent intentNotification									= new Intent(Intent.ACTION_VIEW);
			intentNotification.setData(Uri.parse(sURL));
			PendingIntent contentIntent									= PendingIntent.getActivity(context, 0, intentNotification, 0);
			builderNotification.setContentIntent(contentIntent);
			oNotificationManager.notify(ActivityMain.iNumNotification, builderNotification.build());
		}
			  
		@TargetApi(Build.VERSION_CODES.O)
		private void showNotifyAPI26(String sIcon, String sTitle, String sText, String sURL){
			NotificationManager oNotificationManager	= (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			ActivityMain.iNumNotification++;
			Bitmap bmpLargeIcon							= BitmapFactory.decodeResource(this.context.getResources(),R.drawable.icon_notific_star);
			int iSmallIcon								= R.drawable.notification_star;
			if (sIcon.equals("bell")){
				iSmallIcon								= R.drawable.notification_bell_white;
				bmpLargeIcon							= BitmapFactory.decodeResource(this.context.getResources(),R.drawable.icon_notific_bell);
			}
			else if (sIcon.equals("chat")){
				iSmallIcon								= R.drawable.notification_chat;
				bmpLargeIcon							= BitmapFactory.decodeResource(this.context.getResources(),R.drawable.icon_notific_chat);
			}
			else if (sIcon.equals("light")){
				iSmallIcon								= R.drawable.notification_light;
				bmpLargeIcon							= BitmapFactory.decodeResource(this.context.getResources(),R.drawable.icon_notific_light);
			}
			else if (sIcon.equals("message")){
				iSmallIcon								= R.drawable.notification_message;
				bmpLargeIcon							= BitmapFactory.decodeResource(this.context.getResources(),R.drawable.icon_notific_message);
			}
			else if (sIcon.equals("play")){
				iSmallIcon								= R.drawable.notification_play;
				bmpLargeIcon							= BitmapFactory.decodeResource(this.context.getResources(),R.drawable.icon_notific_play);
			}
			else if (sIcon.equals("star")){
				iSmallIcon								= R.drawable.notification_star;
				bmpLargeIcon							= BitmapFactory.decodeResource(this.context.getResources(),R.drawable.icon_notific_star);
			}
			else if (sIcon.equals("warning")){
				iSmallIcon								= R.drawable.notification_warning;
			    bmpLargeIcon							= BitmapFactory.decodeResource(this.context.getResources(),R.drawable.icon_notific_warning);
			}
			// On Android 8.0 and later, sound, lights and vibration are set on the channel, since
			// the channel rather than each notification controls them.
			AudioAttributes audioAttributes 					= new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
			NotificationChannel channelNotification				= new  NotificationChannel(ActivityMain.ChannelID, ActivityMain.ChannelName, NotificationManager.IMPORTANCE_HIGH); 
				channelNotification.enableLights(true);
			    channelNotification.enableVibration(true);
			    channelNotification.setLightColor(Color.WHITE);
    		    channelNotification.setImportance(NotificationManager.IMPORTANCE_HIGH);
				channelNotification.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);
				// VISIBILITY_PRIVATE hides the content on a secure lock screen.
				channelNotification.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
				// Called for every notification. Re-creating an existing channel ID is allowed,
				// but the system keeps the importance and sound from the first creation.
				oNotificationManager.createNotificationChannel(channelNotification);
			Notification.Builder builderNotification			= new Notification.Builder(this.context, ActivityMain.ChannelID)
						.setSmallIcon(iSmallIcon)
				        .setLargeIcon(bmpLargeIcon)
				        .setContentTitle(sTitle)
				        .setContentText(sText)
				        .setAutoCancel(true);
				
			Intent intentNotification									= new Intent(Intent.ACTION_VIEW);
			intentNotification.setData(Uri.parse(sURL));
			PendingIntent contentIntent									= PendingIntent.getActivity(context, 0, intentNotification, 0);
			builderNotification.setContentIntent(contentIntent);
			oNotificationManager.notify(ActivityMain.iNumNotification, builderNotification.build());
		}
			  
	}
	  
  @Override
  public void onCreate() {
	// The loop blocks and service callbacks run on the main thread, so the work gets its own
	// background thread.
	HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();
    mServiceLooper = thread.getLooper();
    mServiceHandler = new HandlerGetData(this,mServiceLooper);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // arg1 carries startId, which handleMessage does not read.
    Message msg = mServiceHandler.obtainMessage();
    msg.arg1 = startId;
    mServiceHandler.sendMessage(msg);

    // START_STICKY asks the system to recreate the service after killing it; the intent, which may
    // then be null, is not used.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returns null, so the service can only be started, not bound.
    return null;
  }
  
  @Override
  public void onDestroy() {
	  // Quitting drops queued start messages. The running loop ends only when it next checks
	  // mServiceLooper, after its current pass and sleep.
	  mServiceLooper.quit();
	  mServiceLooper = null;
  }
}
