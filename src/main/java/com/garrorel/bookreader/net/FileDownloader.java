/*
 * Downloads one URL to a local file synchronously on the caller's thread and reports a
 * DownloadResult to the listener. HTTP error codes, lack of storage space, an empty body, I/O
 * failures and other exceptions each map to their own result, and the listener receives the
 * filename together with whichever result was reached.
 */
package com.garrorel.bookreader.net;

import android.os.Environment;
import android.os.StatFs;

import com.garrorel.bookreader.app.AppSetup;
import com.garrorel.bookreader.listeners.RequestCompleteListener;
import com.garrorel.bookreader.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

public class FileDownloader
{
	
	public static void download(final String url, final String filename, final RequestCompleteListener listener)
	{
		
		DownloadResult result;
		try
		{
			URL fileUrl = new URL(url);
			if (AppSetup.get().autorisationLogin != null)
			{
				// Installs a process-wide default authenticator, which then answers credential
				// challenges for every later connection. It reads the login and password from
				// AppSetup at each challenge.
				Authenticator.setDefault (new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(AppSetup.get().autorisationLogin, AppSetup.get().autorisationPass.toCharArray());
					}
				});
			}
			
			HttpURLConnection conn = (HttpURLConnection)fileUrl.openConnection();
			
			conn.setUseCaches(false);
			conn.setConnectTimeout(5000);
			conn.setDoInput(true);
			
			int state = conn.getResponseCode();
			
			// Codes from 400 map to NOT_FOUND; every other code goes on to read the body.
			if (state >= 400)
			{
				conn.disconnect();
				result = DownloadResult.NOT_FOUND;
			}
			else 
			{
			   conn.connect();
			   InputStream is = conn.getInputStream();
			   
			   // Free space is measured on external storage as available blocks times block size.
			   // For example, 1000 blocks of 4096 bytes give 4,096,000 bytes, which is less than a
			   // 5,000,000-byte body, so the result is NOT_ENOUGH_SPACE. When the server sends no
			   // length, getContentLength returns -1 and the check passes.
			   StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			   double sdAvailSize = (double)stat.getAvailableBlocks() *(double)stat.getBlockSize();
			   
			   if (sdAvailSize >= conn.getContentLength())
			   {
				   FileUtils.checkDir(filename);
				   File outputFile = new File(filename);
				   // The file is opened without append, so an existing file is overwritten.
				   FileOutputStream fos = new FileOutputStream(outputFile, false);
				   
				   byte[] buffer = new byte[1024];
				   int bufferLength = 0;
				   int downloaded = 0;
				   // The streams and the connection are released when a read or write fails too.
				   try
				   {
					   while ((bufferLength = is.read(buffer)) > 0)
					   {
						   fos.write(buffer, 0, bufferLength);
						   downloaded += bufferLength;
					   }
				   }
				   finally
				   {
					   fos.close();
					   is.close();				   
					   conn.disconnect();
				   }
				   
				   // an empty download counts as a failure
				   if (downloaded == 0)
				   {
					   outputFile.delete();
					   result = DownloadResult.UNKNOW_ERROR;
				   }
				   else
					   result = DownloadResult.OK;
			   }
			   else
			   {
				   is.close();				   
				   conn.disconnect();
				   result = DownloadResult.NOT_ENOUGH_SPACE;
			   }
			}
		}
		catch (IOException e)
		{
			// IOException covers connection and timeout failures as well as errors while writing
			// the file, so all of them report NETWORK_ERROR.
			result = DownloadResult.NETWORK_ERROR;
			e.printStackTrace();
		}
		catch (Exception e)
		{
			result = DownloadResult.UNKNOW_ERROR;
			e.printStackTrace();
		}
		
		if (listener != null)
			listener.onRequestComplete(filename, result);
	}

}
