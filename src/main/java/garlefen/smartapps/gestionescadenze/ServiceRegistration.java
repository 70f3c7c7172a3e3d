package garlefen.smartapps.gestionescadenze;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

public class ServiceRegistration extends Service
{
    public ServiceRegistration() { }
  
	private Looper mServiceLooper;
	private HandlerRegistration mServiceHandler;
	 
	/**
	 * Runs on the service's background looper: registers the app once (Connection stores the new
	 * user), then stops the service. ActivityMain waits for Connection.idUser.
	 */
	public class HandlerRegistration extends Handler {
						
		public HandlerRegistration(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) { 
			Connection.Registration();
			stopSelf(msg.arg1);
		}
	}
	  
  @Override
  public void onCreate() {
	// The HTTP request may not run on the main thread.
	HandlerThread thread = new HandlerThread("ServiceRegistration", Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();
    mServiceLooper = thread.getLooper();
    mServiceHandler = new HandlerRegistration(mServiceLooper);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Message msg = mServiceHandler.obtainMessage();
    msg.arg1 = startId;
    mServiceHandler.sendMessage(msg);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
  
  @Override
  public void onDestroy() {
	mServiceLooper.quit();
  }
}
