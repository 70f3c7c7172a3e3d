package garlefen.smartapps.gestionescadenze;

import android.app.IntentService;
import android.content.Intent;

/**
 * Registers the app once on IntentService's worker thread, as the HTTP request may not run on the
 * main thread (Connection stores the new user); the service then stops itself. ActivityMain waits
 * for Connection.idUser.
 */
@SuppressWarnings("deprecation")
public class ServiceRegistration extends IntentService
{
	public ServiceRegistration() {
		super("ServiceRegistration");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Connection.Registration();
	}
}
