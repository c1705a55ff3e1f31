/*
 * Static helpers that read and write text files, copy and delete files, read text from zip entries
 * and app assets, and split off file extensions. The readers decode UTF-8 line by line and rebuild
 * the text with a '\n' after every line. The variants that return a BufferedReader leave the
 * stream open, and the caller must close it.
 */
package com.garrorel.bookreader.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {
	
	/**
	 * Replaces the file at path with data, because FileOutputStream truncates. The writer has no
	 * explicit charset, so the platform default encodes the text. Closing the writer in finally
	 * also closes the underlying stream.
	 */
	public static final void writeFile(String data, String path) throws Exception {
		FileOutputStream fOut = null;
		OutputStreamWriter osw = null;

		try {
			fOut = new FileOutputStream(path);
			osw = new OutputStreamWriter(fOut);
			osw.write(data);
			osw.flush();
		} finally {
			if (osw != null) {
				osw.close();
			}
			if (fOut != null) {
				fOut.close();
			}
		}
	}

	/**
	 * Runs exactly the same steps as writeFile.
	 */
	public static final void writeOutputStream(String data, String path) throws Exception {
		FileOutputStream fOut = null;
		OutputStreamWriter osw = null;

		try {
			fOut = new FileOutputStream(path);
			osw = new OutputStreamWriter(fOut);
			osw.write(data);
			osw.flush();
		} finally {
			if (osw != null) {
				osw.close();
			}
			if (fOut != null) {
				fOut.close();
			}
		}
	}

	/**
	 * For a non-directory path, creates the parent directories, so "/a/b/book.epub" creates
	 * "/a/b". The result is mkdirs' answer: true only when something was created.
	 */
	public static final boolean checkDir(String path) {
		File f = new File(path);
		if(f.isDirectory()){
			return f.mkdirs();
		}else{
			String parent = f.getParent();
			f = new File(parent);
			return f.mkdirs();
		}
	}

	public static final boolean checkFile(String path) {
		File f = new File(path);
		return f.exists();
	}
	
	/**
	 * True only when the file exists and was modified less than date milliseconds ago. With date
	 * 3600000, a file changed 10 minutes ago gives 600000 < 3600000, so the result is true.
	 */
	public static final boolean checkFileWithDate(String path, long date) {
		File f = new File(path);
		if (!f.exists()) return false;
		return (System.currentTimeMillis() - f.lastModified()) < date;
	}

	/**
	 * Deletes depth-first: files go directly, subdirectories through recursion, and the emptied
	 * directory last. A missing path returns false.
	 */
	public static final boolean deleteFile(String path) {
		File f = new File(path);
		if(f.isDirectory()){
			String [] children = f.list();
			for (int i=0; i<children.length; i++) {
				File temp = new File(path,children[i]);
				if (temp.isDirectory()) {
					deleteFile(temp.getAbsolutePath());
				}
				else {
					temp.delete();
				}
			}

			return f.delete();
		}else{
			return f.exists() ? f.delete() : false;
		}
	}

	/**
	 * A missing file yields "" rather than an exception. Every line, including one ended by
	 * "\r\n", gets a single '\n', so non-empty text always ends with '\n'.
	 */
	public static final String readFile(String path) throws Exception {
		if (!FileUtils.checkFile(path)) {
			return "";
		}

		BufferedReader br = null;
		StringBuilder data = new StringBuilder();

		String UTF8 = "utf8";
		int BUFFER_SIZE = 1024;

		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(path),UTF8), BUFFER_SIZE);

			for (String str; (str = br.readLine()) != null;) {
				data.append(str).append('\n');
			}
		} finally {
			if (br != null) {
				br.close();
			}
		}

		return data.toString();

	}

	/**
	 * Unlike readFile, a missing file throws here.
	 */
	public static final BufferedReader readerFile(String path) throws Exception{

		if (!FileUtils.checkFile(path))
			throw new RuntimeException("file not found");

		String UTF8 = "utf8";
		int BUFFER_SIZE = 1024;
		return new BufferedReader(
				new InputStreamReader(new FileInputStream(path),UTF8), BUFFER_SIZE);

	}
	
	public static final void copyFile(String srFile, String dtFile) throws IOException{
		InputStream in = new FileInputStream(srFile);
		OutputStream out = null;
		// Both streams are closed when opening the destination, a read or a write fails too.
		try {
			out = new FileOutputStream(dtFile);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			if (out != null)
				out.close();
		}
	}
	
	/**
	 * Reads a whole zip entry as UTF-8, rebuilding lines the same way readFile does.
	 */
	public static final String readZipTextFile(ZipFile file, String path) throws IOException {
		ZipEntry entry = file.getEntry(path);
		InputStream in = file.getInputStream(entry);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8") );
		StringBuilder builder = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			builder.append(line).append('\n');
		}
		in.close();
		return builder.toString();
	}
	
	public static final BufferedReader readerZipTextFile(ZipFile file, String path) throws IOException {
		ZipEntry entry = file.getEntry(path);
		InputStream in = file.getInputStream(entry);
		return new BufferedReader(new InputStreamReader(in, "UTF-8") );
	}
	
	/**
	 * Returns the asset's text, or null when opening or reading fails; the exception is only
	 * printed.
	 */
	public static final String readAsset(Context ctx, String name) {

		try {
			InputStreamReader is = new InputStreamReader(ctx.getAssets().open(name), "UTF-8");
			BufferedReader reader = new BufferedReader(is);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			reader.close();

			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}
	
	/**
	 * Returns the text after the last dot: "book.fb2.zip" gives "zip", and a name with no dot
	 * comes back whole.
	 */
	public static String getFileExt(String file){

		String[] filenameArray = file.split("\\.");
		return filenameArray[filenameArray.length - 1];

	}
	

}
