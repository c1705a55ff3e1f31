package com.garrorel.bookreader.managers;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import com.garrorel.bookreader.app.AppSetup;
import com.garrorel.bookreader.listeners.AsyncDownloadCallback;
import com.garrorel.bookreader.net.DownloadResult;
import com.garrorel.bookreader.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, String, DownloadResult> {
	public String lastProgress="0";
	String url;
	String id;
	String filePath;
	AsyncDownloadCallback callback;

	public DownloadTask(String id, String fileUrl, String filePath, AsyncDownloadCallback callback) {
		this.id = id;
		this.url = fileUrl;
		this.filePath = filePath;
		this.callback = callback;
		// Constructing the task executes it at once. The varargs params are unused, and the fields
		// carry the inputs.
		execute();
	}

	@Override
	protected DownloadResult doInBackground(String... params) {
		callback.onStartDownload(id);
		DownloadResult result = DownloadResult.UNKNOW_ERROR;
		try {
			URL fileUrl = new URL(url);
			if (AppSetup.get().autorisationLogin != null) {
				// Authenticator.setDefault is process-wide and affects every later URL connection,
				// not only this one.
				Authenticator.setDefault(new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(AppSetup.get().autorisationLogin, AppSetup.get().autorisationPass.toCharArray());
					}
				});
			}
			HttpURLConnection c = (HttpURLConnection) fileUrl.openConnection();
			c.setUseCaches(false);
			c.setConnectTimeout(5000);

			// Bytes go to a ".downloading" file that is renamed to filePath only when complete. A
			// partial file stays for resuming.
			String tempfile = filePath + ".downloading";

			File file = new File(tempfile);
			FileUtils.checkDir(tempfile);

			if (!file.exists()) {
				file.delete();
				file.createNewFile();
			}

			long loaded = file.length();

			// The existing length becomes the resume offset. For example, 3000 bytes on disk sends
			// "bytes=3000-".
			if (loaded > 0)
				try {
					c.setRequestProperty("Range", "bytes=" + loaded + "-");
				} catch (IllegalStateException e) {
					e.printStackTrace();
					file.delete();
					file.createNewFile();
					loaded = 0;
				}
			c.connect();
			InputStream is = c.getInputStream();

			StatFs freeSpace = new StatFs(Environment.getExternalStorageDirectory().getPath());
			double sdAvailSize = (double) freeSpace.getAvailableBlocks() * freeSpace.getBlockSize();

			// getContentLength is -1 when unknown, so this check then passes.
			if (sdAvailSize < c.getContentLength()) {
				is.close();
				c.disconnect();
				return DownloadResult.NOT_ENOUGH_SPACE;
			}

			int response = c.getResponseCode();
			// Only codes above 400 are rejected here. A 404 usually surfaces earlier as
			// FileNotFoundException from getInputStream.
			if (response > 400) { // error status
				is.close();
				c.disconnect();
				return DownloadResult.NOT_FOUND;
			}

			// A server that ignores the range answers 200 with the whole file, which then replaces
			// the partial one instead of following it.
			if (response == HttpURLConnection.HTTP_OK)
				loaded = 0;
			FileOutputStream fos = new FileOutputStream(file, loaded > 0);

			int bufSize = 1024;
			byte[] buffer = new byte[bufSize];
			int length = 0;
			// Content-Length covers only the remaining range. For example, 3000 on disk plus 7000
			// sent gives a total of 10000, and 8000 bytes progress is 80%. An unknown length (-1,
			// as in a chunked reply) leaves total below loaded.
			long total = c.getContentLength() + loaded;
			long progress = loaded;

			int per = 0;
			int newper = (int) ((float)progress / (float)total * 100f);
			publishProgress(String.valueOf(per));
			// Cancelling stops the loop but keeps the partial file for a later resume. The streams
			// and the connection are released when a read or write fails too.
			try {
				while ((length = is.read(buffer)) > 0 && !isCancelled()) {
					fos.write(buffer, 0, length);
					progress += length;
					newper = (int) ((float)progress / (float)total * 100f);
					if (per != newper) {
						per = newper;
						publishProgress(String.valueOf(per));
					}
				}
			} finally {
				fos.close();
				is.close();
				c.disconnect();
			}
			// An empty transfer with no prior bytes deletes the temp file.
			if (progress == 0) {
				file.delete();
				return DownloadResult.UNKNOW_ERROR;
			}

			// A byte count that differs from a known total leaves the result as UNKNOW_ERROR and
			// keeps the temp file. With an unknown length the end of the stream ends the file.
			if (!isCancelled() && (progress == total || total < loaded)) {
				file.renameTo(new File(filePath));
				result = DownloadResult.OK;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = DownloadResult.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			result = DownloadResult.NETWORK_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			result = DownloadResult.UNKNOW_ERROR;
		}

		return result;
	}
	
	@Override
	protected void onCancelled() {
		// Routes cancellation through onPostExecute so the callback always gets a completion.
		onPostExecute(DownloadResult.CANCELED);
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		lastProgress = values[0];
		callback.onDownloadProgress(id, values[0]);
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		callback.onDownloadComplete(id, result);
	}
	
}
