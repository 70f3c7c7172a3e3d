package garlefen.smartapps.gestionescadenze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Registration and messages, against the web service stand-in on loopback. */
public class ServerJobsTest extends AppTestBase
{
	/**
	 * Stays null in tests that start no WebServiceStandIn, hence the check in stopServer.
	 */
	private WebServiceStandIn oServer;

	@After
	public void stopServer()
	{
		if (oServer != null) oServer.stop();
	}

	private String startServer(String... aMessages) throws Exception
	{
		// One message per line as icon|title|text|url. With no arguments the file is empty, so no
		// messages are sent.
		Path pathMessages = Files.createTempFile("messages", ".txt");
		Files.write(pathMessages, List.of(aMessages), StandardCharsets.UTF_8);
		oServer = new WebServiceStandIn(pathMessages, 1);
		oServer.start();
		// Committed synchronously, so the address is in place before the activity is built.
		prefs().edit().putString("ServerURL", oServer.getServerURL()).commit();
		return oServer.getServerURL();
	}

	static String loadedUrl(ActivityMain activity)
	{
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	@Test
	public void firstStartRegistersThenLoadsMainPage() throws Exception
	{
		String sServerURL = startServer();
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

		// The first loaded URL marks the end of registration. The id is 1 because
		// WebServiceStandIn numbers users from 1, and the code has 8 characters from its UUID
		// prefix. ServerURL and IntervalTime 1 come back in the reply's settings and are stored.
		assertTrue(waitFor(() -> loadedUrl(activity) != null, 20));
		String sUserCod = prefs().getString("UserCod", "");
		assertEquals(1, prefs().getLong("IdUser", 0));
		assertEquals(8, sUserCod.length());
		assertEquals(sServerURL, prefs().getString("ServerURL", ""));
		assertEquals(1, prefs().getLong("IntervalTime", 0));
		assertEquals("https://" + sServerURL + "/app-main.asp?id=1&c=" + sUserCod + "&a=4", loadedUrl(activity));
	}

	@Test
	public void firstStartWithServerDownKeepsWaiting() throws Exception
	{
		int iClosedPort;
		// Binding port 0 gets a free port, which is closed again so connections to it are refused.
		try (ServerSocket oSocket = new ServerSocket(0)) { iClosedPort = oSocket.getLocalPort(); }
		prefs().edit().putString("ServerURL", "127.0.0.1:" + iClosedPort + "/smartapps").commit();
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

		// Expected to be false: within 4 seconds nothing loads and no user is stored.
		assertFalse(waitFor(() -> loadedUrl(activity) != null, 4));
		assertEquals(0, Connection.idUser);
		assertFalse(prefs().contains("IdUser"));
	}

	@Test
	public void messagesBecomeNotifications() throws Exception
	{
		// The first message holds an accented letter, angle brackets and an ampersand. These pass
		// through ClearString on the server and must reach the notification unchanged. The test
		// expects bell to give notification_bell_white and comet to give notification_star.
		startServer("bell|Novit\u00e0 in arrivo|Leggi <qui> & rispondi|http://www.other.example/a?x=1",
			"comet|Titolo|Testo|http://www.other.example/b");
		Robolectric.buildActivity(ActivityMain.class).setup();

		assertTrue(waitFor(() -> notifications().size() == 2, 20));
		NotificationManager oManager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The test expects notification ids 1 and 2, in the order of the messages.
		assertNotification(shadowOf(oManager).getNotification(1), R.drawable.notification_bell_white, "Novit\u00e0 in arrivo", "Leggi <qui> & rispondi", "http://www.other.example/a?x=1");
		assertNotification(shadowOf(oManager).getNotification(2), R.drawable.notification_star, "Titolo", "Testo", "http://www.other.example/b");
	}

	@Test
	public void messagesWithoutIdOrContentAreSkipped() throws Exception
	{
		// A fixed answer that the stand-in never gives, sent once: id 0, and a message with no content
		AtomicReference<String> sReply = new AtomicReference<String>("<response><cod>2</cod><intervaltime>1</intervaltime><messagelist>"
			+ "<message id=\"0\"><icon>bell</icon><title>Zero</title><text>x</text><url>http://a.example/</url></message>"
			+ "<message id=\"5\"></message>"
			+ "<message id=\"6\"><icon>play</icon><title>Sei</title><text>y</text><url>http://b.example/</url></message>"
			+ "</messagelist></response>");
		// Listens on a free loopback port with the JVM's default SSLContext. The handler below
		// answers every path alike.
		HttpsServer oFixture = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		oFixture.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		oFixture.createContext("/", oExchange -> {
			// getAndSet hands out the fixed answer on the first request only. Every later poll
			// gets cod 1 with no list, so the messages arrive once.
			byte[] aReply = sReply.getAndSet("<response><cod>1</cod><intervaltime>1</intervaltime></response>").getBytes(StandardCharsets.UTF_8);
			oExchange.sendResponseHeaders(200, aReply.length);
			oExchange.getResponseBody().write(aReply);
			oExchange.close();
		});
		oFixture.start();
		try
		{
			// A user is already stored, so the activity goes straight to polling this server.
			prefs().edit().putLong("IdUser", 7).putString("UserCod", "K").putString("ServerURL", "127.0.0.1:" + oFixture.getAddress().getPort() + "/smartapps").commit();
			Robolectric.buildActivity(ActivityMain.class).setup();

			assertTrue(waitFor(() -> !notifications().isEmpty(), 20));
			// The message with id 0 and the empty message 5 are skipped. Only id 6 becomes a
			// notification.
			assertEquals(1, notifications().size());
			assertNotification(notifications().get(0), R.drawable.notification_play, "Sei", "y", "http://b.example/");
		}
		finally
		{
			oFixture.stop(0);
		}
	}

	/**
	 * Checks the small icon's resource, the title and text extras, and that a tap sends
	 * ACTION_VIEW for the message's URL.
	 */
	static void assertNotification(Notification oNotification, int iSmallIcon, String sTitle, String sText, String sUrl)
	{
		assertEquals(iSmallIcon, oNotification.getSmallIcon().getResId());
		assertEquals(sTitle, oNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(sText, oNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent oIntent = shadowOf(oNotification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, oIntent.getAction());
		assertEquals(sUrl, oIntent.getDataString());
	}
}
