/*
 * A lazily created singleton that fetches catalog data. requestCatalogList and requestCatalogZip
 * each start their own thread and call the listener from it, so listeners run off the calling
 * thread. The zip path uses FileDownloader to write a fixed file and hands the listener a reader
 * for the catalog entry. getContent performs GET or form POST requests and returns the body as
 * text, and readAsset loads bundled text files.
 */
package com.garrorel.bookreader.net;

import android.content.Context;
import android.provider.Settings;

import com.bugsense.trace.BugSenseHandler;
import com.garrorel.bookreader.app.AppSetup;
import com.garrorel.bookreader.app.Dependence;
import com.garrorel.bookreader.app.MyApp;
import com.garrorel.bookreader.listeners.RequestCompleteListener;
import com.garrorel.bookreader.listeners.RequestZipCompleteListener;
import com.garrorel.bookreader.utils.FileUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.zip.ZipFile;

public class ServerApi
{
	private static final String TAG = "BooksServer";
	
	private void log(String log)
	{
	}
	
	private static ServerApi instance;
	private Context context;
	private String deviceId;
	
	/**
	 * Synchronized so that threads racing on the first call still share one instance. The
	 * constructor uses the context from MyApp right away, so that context must be available by the
	 * first call.
	 */
	public static synchronized ServerApi getInstance()
	{
		if (instance == null)
		{
			instance = new ServerApi();
		}
		return instance;
	}
	
	private ServerApi()
	{
		context = MyApp.getContext();
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	
	public void requestCatalogList(final RequestCompleteListener listener)
	{
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				// Reads a bundled asset instead of the network and always reports OK; a failed
				// read arrives only as null content.
				listener.onRequestComplete(readAsset("catalog_list.xml"), DownloadResult.OK);
			}
		});
		thr.start();
	}
	
	public void requestCatalogZip(final String fileUrl, final RequestZipCompleteListener listener)
	{
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				// Every request writes to the same last.zip path, so each one overwrites the
				// previous download.
				FileDownloader.download(fileUrl, Dependence.DATA_BASE_DIR+"last.zip", 
						new RequestCompleteListener(){

					@Override
					public void onRequestComplete(String filename, DownloadResult result) {
						// A failed download is reported as it is, so a last.zip left by an earlier
						// request is not read. A zip that can't be opened or read is reported as
						// an error.
						ZipFile zipUpdate = null;
						BufferedReader reader = null;
						if (result == DownloadResult.OK)
						try{
							zipUpdate = new ZipFile(Dependence.DATA_BASE_DIR+"last.zip");
							
				            // Only the CATALOG_FILE entry is read.
				            reader = FileUtils.readerZipTextFile(zipUpdate, Dependence.CATALOG_FILE);
				        }catch(Exception e){
				            e.printStackTrace();
				            BugSenseHandler.log("requestCatalog", e);
				            result = DownloadResult.UNKNOW_ERROR;
				        }
						// The listener runs before the zip is closed, and it receives a null
						// reader on any failure.
						listener.onRequestComplete(reader, result);
						try {
							if (zipUpdate != null)
								zipUpdate.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
				});
			}
		});
		thr.start();
	}
	
	/**
	 * Runs the request synchronously. It both passes the body to the listener and returns it, and
	 * the body is null on any failure.
	 */
	private String getContent(String url, String postData, RequestCompleteListener listener)
	{
		String content = null;
		DownloadResult result;
		try
		{
			URL connectionUrl = new URL(url);
			if (AppSetup.get().autorisationLogin != null)
			{
				Authenticator.setDefault (new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(AppSetup.get().autorisationLogin, AppSetup.get().autorisationPass.toCharArray());
					}
				});
			}
			HttpURLConnection conn = (HttpURLConnection) connectionUrl.openConnection();
			conn.setUseCaches(false);
			conn.setDoInput(true);			
			conn.setDoOutput(true);
			conn.addRequestProperty("Accept", "application/xml");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setConnectTimeout(10000);
			
			if (postData != null)
			{
				log("post " + postData);
				
				// The length counts UTF-8 bytes, not characters: "a=ü" is three characters but
				// four bytes.
				conn.setRequestProperty("Content-Length", Integer.toString(postData.getBytes("UTF-8").length));
				conn.setRequestMethod("POST");
				
				DataOutputStream wr = new DataOutputStream( conn.getOutputStream());
				wr.write(postData.getBytes("UTF-8"));
				wr.flush();            
				wr.close();
			}
			
			
			int state = conn.getResponseCode();
			// Codes above 400 give NOT_FOUND. A 400 itself goes on to getInputStream, which throws
			// for it, so that request ends as NETWORK_ERROR.
			if (state > 400)
			{
				log("Download error code " + state);
				result = DownloadResult.NOT_FOUND;
			}
			else 
			{
			   conn.connect();
			   
			   log("Response coge: " + conn.getResponseCode());
			   
			   InputStream is = conn.getInputStream();
			   if (is != null)
			   {
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					// readLine drops line terminators and each line gets back a "\n", so the text
					// always ends with a newline and "\r\n" endings become "\n".
					while ((line = reader.readLine()) != null)
					{
						sb.append(line).append("\n");
					}
					content = sb.toString();	
			   }
			   is.close();
			   result = DownloadResult.OK;
			}
			
			conn.disconnect();
		}
		catch (IOException e)
		{
			result = DownloadResult.NETWORK_ERROR;
			e.printStackTrace();
		}
		catch (Exception e)
		{
			result = DownloadResult.UNKNOW_ERROR;
			e.printStackTrace();
		}
		
		log("Content: " + content);
		if (listener != null)
			listener.onRequestComplete(content, result);
		
		return content;
	}
	
	
	/**
	 * Returns the asset's text in the same line form that getContent builds, or null if the asset
	 * is missing or cannot be read.
	 */
	public String readAsset(String filename)
	{
		try{
			InputStreamReader is = new InputStreamReader( context.getAssets().open(filename), "UTF-8");
	
	        BufferedReader reader = new BufferedReader(is);
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        while ((line = reader.readLine()) != null)
	        {
	            sb.append(line).append("\n");
	        }
	        reader.close();
	
	        return sb.toString();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
}
