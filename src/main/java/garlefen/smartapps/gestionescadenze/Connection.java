package garlefen.smartapps.gestionescadenze;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class Connection 
{	
	public static String ServerURL = "www.appserver.example/smartapps"; 	// INDIRIZZO SERVER WEB 
	public static long IntervalTime = 300;									// TEMPO DI AGGIORNAMENTO PUSH
	
	private static boolean DEBUG = false;									// MODALITA DI DEBUG CONNESSIONE (SE TRUE SIMULO LA RISPOSTA DEL SERVER)
	
	
	// PARAMETRI GENERAL-SETTIGNS
	public static long idUser = 0;											// IDENTIFICATIVO UTENTE (RICEVUTO DAL SERVER WEB "registration.asp")
	public static String UserCod = "";										// USERCOD UTENTE (RICEVUTO DAL SERVER WEB "registration.asp")
	
	
	// REGISTRAZIONE APP <---> WEB-SERVER
	// RETURN ResultCod: CODICE DI RITORNO DEL SERVER
	//							 0 = errore / nessun aggiornamento
	//							 1 = registrazione eseguita, presi nuovi parametri
	public static Bundle Registration()
	{ 
		int iResultCod = 0;
		Bundle returnBundle = new Bundle(); 
		Connection.idUser = 0;
		Connection.UserCod = "";
		
		try
		{
			// CONNESSIONE AL SERVER WEB (INVIO NOME APP E RICEVO UN ID UNIVOCO)
			if (Connection.DEBUG)
			{
				// DEBUG MODE
				Thread.sleep(2000);    						
				idUser  = 1; 
				UserCod = "ABCD";
				iResultCod  = 1;       					    	
			}
			else
			{
				String sParams = "IdApp="+String.valueOf(ActivityMain.idApp); 		
			   	sParams += "&AppVersion="+ActivityMain.sVersionNum;
				String sResultBody = ParserXML.findTagContent(Send(Connection.ServerURL+"/webservices-asp","registration.asp",sParams),"<response>","");
		    	
	   			if (!sResultBody.equals("")) 
		    	{	
	   				// RECUPERO IL COD. LETTUO (0=ERRORE)
					iResultCod = Integer.valueOf(ParserXML.findTagContent(sResultBody,"<cod>","0"));
			    	if (iResultCod == 1)
			    	{
			    		// RECUPERO I DATI UTENTE
			    		try
			    		{
			    			idUser     = Long.valueOf(ParserXML.findTagContent(sResultBody,"<iduser>","0"));
			    		}
			    		catch (Exception e) {
			    			idUser = 0;
			    		}
			    			
			    		UserCod    = ParserXML.findTagContent(sResultBody,"<usercod>","");
			    		
			    		// RECUPERO I PARAMETRI DI CONNESSIONE DAL SERVER WEB
			    		String sServerURL = ParserXML.findTagContent(sResultBody,"<server-url>","");	    		
				   		try
				   		{
				   			IntervalTime = Long.valueOf(ParserXML.findTagContent(sResultBody,"<intervaltime>","300"));
				   		}	
				   		catch (Exception e)	{
				   			IntervalTime = 300;
				   		}
				   		
				   		// AGGIORNO I DATI SHARED-PREFERENCE
		        		SharedPreferences.Editor editorSharedPref = ActivityMain.sharedPref.edit();
		        		if (idUser>0 && !UserCod.isEmpty())
		        		{
		        			// AGGIORNO I DATI SHARED-PREFERENCE
		        			editorSharedPref.putLong("IdUser", idUser); 
		        			editorSharedPref.putString("UserCod", UserCod);
		        		}	
			    		if (!sServerURL.isEmpty()) editorSharedPref.putString("ServerURL", sServerURL);	
			    		if (IntervalTime>0) editorSharedPref.putLong("IntervalTime", IntervalTime);							
						editorSharedPref.commit();
			    	}
	   			}
			}						
		}
		catch (Exception e)	{
	    	iResultCod   = 0;       					// NESSUN AGGIORNAMENTO
		}

		// RITORNO IL BUNDLE
		returnBundle.putInt("ResultCod", iResultCod);
		return returnBundle;		  			
	}
	

	// RICEZIONE PUSH SERVER WEB <---> APP
	// RETURN ResultCod: CODICE DI RITORNO DEL SERVER
	//							 0 = errore / nessun aggiornamento
	//							 1 = presi nuovi parametri
	//                           2 = presi nuovi parametri e nuovi dati push
	public static Bundle GetData()
	{	
		// VARIABILI
		int iResultCod = 0;    						
		Bundle returnBundle = new Bundle(); 
		
		try
		{						
			// CONNESSIONE AL SERVER WEB (INVIO NOME APP+ID UNIVOCO)
			if (Connection.DEBUG)
			{
				// DEBUG MODE
				Thread.sleep(2000);    						
				iResultCod     = 1;				
			}
			else
			{
				String sParams = "IdUser="+String.valueOf(Connection.idUser);
				sParams += "&UserCod="+Connection.UserCod; 				
				sParams += "&IdApp="+String.valueOf(ActivityMain.idApp); 			
				sParams += "&AppVersion="+ActivityMain.sVersionNum;
				String sResultBody = ParserXML.findTagContent(Send(Connection.ServerURL+"/webservices-asp","getdata.asp",sParams),"<response>","");
			    
	 	    	if (!sResultBody.equals("")) 
		    	{
		    		iResultCod = Integer.valueOf(ParserXML.findTagContent(sResultBody,"<cod>","0"));    	
			    
			    	if (iResultCod==1 || iResultCod==2)
			    	{	
			    		// RECUPERO I PARAMETRI DI CONNESSIONE DAL SERVER WEB
			    		String sServerURL = ParserXML.findTagContent(sResultBody,"<server-url>","");	    		
				   		try {IntervalTime = Long.valueOf(ParserXML.findTagContent(sResultBody,"<intervaltime>","300"));} catch (Exception e) { IntervalTime = 300; }
				   		
				   		// AGGIORNO I DATI SHARED-PREFERENCE
		        		SharedPreferences.Editor editorSharedPref = ActivityMain.sharedPref.edit();
		        		
			    		if (!sServerURL.isEmpty()) editorSharedPref.putString("ServerURL", sServerURL);
			    		
						if (IntervalTime>0) editorSharedPref.putLong("IntervalTime", IntervalTime);							
						editorSharedPref.commit();
						
						// SE NECESSARIO AGGIUNGO LA LISTA MESSAGGI AL BUNDLE ("MessageList")
				    	if (iResultCod==2)
				    	{	
				    		// ESTRAGGO LA LISTA MESSAGGI DAL BODY DI RITORNO
				    		String sMessageList = ParserXML.findTagContent(sResultBody,"<messagelist>","");		
				    		if (!sMessageList.isEmpty()) returnBundle.putString("MessageList", sMessageList);
				    	}			    		
			    	}
		    	}	      	    	    
			}
		}
		catch (Exception e)	{iResultCod = 0;    	};		// NESSUNA MESSAGGIO NUOVO
		    						
		// RITORNO IL RISULTATO COMPLESSIVO
		returnBundle.putInt("ResultCod", iResultCod);
		return returnBundle;
	}

	
	
	// INVIO LA RICHIESTA HTTP POST (WEB-SERVICE)
	protected static String Send(String sWebAddress, String sWebService, String sParams)
	{		
        String sResponse;
        HttpURLConnection conn = null;
        try {
            URL url = new URL("https://"+sWebAddress+"/"+sWebService);

            //Connection
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */ );
            conn.setConnectTimeout(15000 /* milliseconds */ );
            conn.setRequestMethod("POST");
            conn.setRequestProperty("CharSet", "utf-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.connect();
            
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(sParams);
            writer.flush();
            writer.close();

            InputStream is = conn.getInputStream();

            //convert inputStream to string
            StringBuilder sb = new StringBuilder();
            // buffer di 1000000 caratteri
            BufferedReader r = new BufferedReader(new InputStreamReader(is),1000000);
            String line = r.readLine();
            
            while (line != null) {
                sb.append( line ); 
                line = r.readLine();
            }           
            is.close();
            sResponse = sb.toString();
            
            conn.disconnect();
        } 
        catch (Exception e) {sResponse = ""; if (conn != null) conn.disconnect(); }
            
        return sResponse;
	}
	
	// CODIFICA I CARATTERI SPECIALI DEL PARAMETRO IN INGRESSO
	protected static String ClearPost(String sInput)
	{
		String sTemp = sInput;
		
		sTemp = sTemp.replace("#","#23");
		sTemp = sTemp.replace("%","#25");
		
		sTemp = sTemp.replace(" ","#20");
		sTemp = sTemp.replace("&","#26");
		sTemp = sTemp.replace("=","#3D");
		sTemp = sTemp.replace("?","#3F");
		sTemp = sTemp.replace(".","#2E");
			
		sTemp = sTemp.replace("\\","#5C");
		sTemp = sTemp.replace("/","#2F");
		sTemp = sTemp.replace("'","#27");
		sTemp = sTemp.replace("\"","#22");
		
		sTemp = sTemp.replace("*","#2A");
			
		sTemp = sTemp.replace("<","#3C");
		sTemp = sTemp.replace(">","#3E");
		sTemp = sTemp.replace("\n","#0D");			
			
		sTemp = sTemp.replace("\u00e0","#C224;");
		sTemp = sTemp.replace("\u00e1","#C225;");
		sTemp = sTemp.replace("\u00e8","#C232;");
		sTemp = sTemp.replace("\u00e9","#C233;");
		sTemp = sTemp.replace("\u00ec","#C236;");
		sTemp = sTemp.replace("\u00ed","#C237;");
		sTemp = sTemp.replace("\u00f2","#C242;");
		sTemp = sTemp.replace("\u00f3","#C243;");
		sTemp = sTemp.replace("\u00f9","#C249;");
		sTemp = sTemp.replace("\u00fa","#C250;");
		
		sTemp = sTemp.replace("\u00c8","#C200;");
		sTemp = sTemp.replace("\u00c9","#C201;");
			
		return sTemp;
	}
	
	protected static String RecoveryPost(String sInput)
	{
		String sTemp = sInput;
		
		sTemp = sTemp.replace("#20"," "); 
		sTemp = sTemp.replace("#26","&"); 
		sTemp = sTemp.replace("#3D","=");  
		sTemp = sTemp.replace("#3F","?");
		sTemp = sTemp.replace("#2E",".");
			
		sTemp = sTemp.replace("#5C","\\");
		sTemp = sTemp.replace("#2F","/");
		sTemp = sTemp.replace("#27","'");
		sTemp = sTemp.replace("#22","\"");
			
		sTemp = sTemp.replace("#2A","*");
			
		sTemp = sTemp.replace("#3C","<");
		sTemp = sTemp.replace("#3E",">");
		sTemp = sTemp.replace("#0D","\n");
			
		sTemp = sTemp.replace("#C224;","\u00e0");
		sTemp = sTemp.replace("#C225;","\u00e1");
		sTemp = sTemp.replace("#C232;","\u00e8");
		sTemp = sTemp.replace("#C233;","\u00e9");
		sTemp = sTemp.replace("#C236;","\u00ec");
		sTemp = sTemp.replace("#C237;","\u00ed");
		sTemp = sTemp.replace("#C242;","\u00f2");
		sTemp = sTemp.replace("#C243;","\u00f3");
		sTemp = sTemp.replace("#C249;","\u00f9");
		sTemp = sTemp.replace("#C250;","\u00fa");
		
		sTemp = sTemp.replace("#C200;","\u00c8");
		sTemp = sTemp.replace("#C201;","\u00c9");
			
		sTemp = sTemp.replace("#25","%");
		sTemp = sTemp.replace("#23","#");
			
		return sTemp;
	}	
}
