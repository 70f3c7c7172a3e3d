/*
 * STAND-IN: the app's web service, which can't be had here. A small HTTPS server on loopback that
 * answers the two pages Connection posts to, webservices-asp/registration.asp and getdata.asp,
 * computing each answer from the request and from the messages it was given (one a line in a
 * text file: icon|title|text|url). Each message goes once to each registered user. Its key is
 * the JVM's default (javax.net.ssl.keyStore; the build makes one for 127.0.0.1).
 */
package garlefen.smartapps.gestionescadenze;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;

public class WebServiceStandIn
{
	private static final String PATH = "/smartapps";

	private final List<String[]> listMessages = new ArrayList<String[]>();	// icon, title, text, url; the id is the index + 1
	private final long lIntervalTime;
	private final Map<Long, String> mapUserCod = new HashMap<Long, String>();
	private final Map<Long, Set<Integer>> mapSent = new HashMap<Long, Set<Integer>>();
	private HttpsServer oServer;

	public WebServiceStandIn(Path pathMessages, long lIntervalTime) throws IOException
	{
		for (String sLine : Files.readAllLines(pathMessages, StandardCharsets.UTF_8))
		{
			if (!sLine.trim().isEmpty()) listMessages.add(sLine.split("\\|", 4));
		}
		this.lIntervalTime = lIntervalTime;
	}

	public void start() throws Exception
	{
		oServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		oServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		oServer.createContext(PATH + "/webservices-asp/registration.asp", this::Registration);
		oServer.createContext(PATH + "/webservices-asp/getdata.asp", this::GetData);
		oServer.start();
	}

	public void stop()
	{
		oServer.stop(0);
	}

	/** host:port/path, the form of Connection.ServerURL */
	public String getServerURL()
	{
		return "127.0.0.1:" + oServer.getAddress().getPort() + PATH;
	}

	private synchronized void Registration(HttpExchange oExchange) throws IOException
	{
		Map<String, String> mapParams = readParams(oExchange);
		String sBody = "<cod>0</cod>";
		if (!mapParams.getOrDefault("IdApp", "").isEmpty())
		{
			long idUser = mapUserCod.size() + 1;
			String sUserCod = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
			mapUserCod.put(idUser, sUserCod);
			mapSent.put(idUser, new HashSet<Integer>());
			sBody = "<cod>1</cod><iduser>" + idUser + "</iduser><usercod>" + sUserCod + "</usercod>" + settings();
		}
		reply(oExchange, sBody);
	}

	private synchronized void GetData(HttpExchange oExchange) throws IOException
	{
		Map<String, String> mapParams = readParams(oExchange);
		String sBody = "<cod>0</cod>";
		long idUser = 0;
		try { idUser = Long.parseLong(mapParams.getOrDefault("IdUser", "")); } catch (NumberFormatException e) { }
		String sUserCod = mapUserCod.get(idUser);
		if (sUserCod != null && sUserCod.equals(mapParams.get("UserCod")))
		{
			StringBuilder sbList = new StringBuilder();
			Set<Integer> setSent = mapSent.get(idUser);
			for (int i = 0; i < listMessages.size(); i++)
			{
				String[] aMessage = listMessages.get(i);
				if (!setSent.add(i + 1)) continue;
				sbList.append("<message id=\"").append(i + 1).append("\">")
					.append("<icon>").append(part(aMessage, 0)).append("</icon>")
					.append("<title>").append(ParserXML.ClearString(part(aMessage, 1))).append("</title>")
					.append("<text>").append(ParserXML.ClearString(part(aMessage, 2))).append("</text>")
					.append("<url>").append(part(aMessage, 3)).append("</url>")
					.append("</message>");
			}
			if (sbList.length() > 0) sBody = "<cod>2</cod>" + settings() + "<messagelist>" + sbList + "</messagelist>";
			else sBody = "<cod>1</cod>" + settings();
		}
		reply(oExchange, sBody);
	}

	private String settings()
	{
		return "<server-url>" + getServerURL() + "</server-url><intervaltime>" + lIntervalTime + "</intervaltime>";
	}

	private static String part(String[] aMessage, int i)
	{
		return i < aMessage.length ? aMessage[i].trim() : "";
	}

	private static Map<String, String> readParams(HttpExchange oExchange) throws IOException
	{
		Map<String, String> mapParams = new HashMap<String, String>();
		String sRequest = new String(oExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String sPair : sRequest.split("&"))
		{
			int i = sPair.indexOf('=');
			if (i > 0) mapParams.put(sPair.substring(0, i), URLDecoder.decode(sPair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return mapParams;
	}

	private static void reply(HttpExchange oExchange, String sBody) throws IOException
	{
		byte[] aBytes = ("<response>" + sBody + "</response>").getBytes(StandardCharsets.UTF_8);
		oExchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		oExchange.sendResponseHeaders(200, aBytes.length);
		try (OutputStream os = oExchange.getResponseBody()) { os.write(aBytes); }
	}
}
