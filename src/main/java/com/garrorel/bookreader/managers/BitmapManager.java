/*
 * Keeps decoded images in a static map keyed by local file path, shared by all callers since every
 * member used here is static. Lookups go cache, then file, then, in the three-argument getBitmap,
 * a download queued on DownloadManager whose listener reports when the file is saved; a later call
 * then returns the bitmap. The map holds at most CACHE_SIZE entries.
 */
package com.garrorel.bookreader.managers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;

import com.garrorel.bookreader.listeners.RequestCompleteListener;
import com.garrorel.bookreader.utils.FileUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BitmapManager {
	static boolean inDebug = false;
	static String tag = "BitmapManager";
	public static void log(String text) {
		if(inDebug) {
		}
	}
	private static BitmapManager instance;
	public static synchronized BitmapManager getInstance() {
		if(instance == null)
			instance = new BitmapManager();
		return instance;
	}
	
	private static int CACHE_SIZE = 40;
	private static HashMap<String, Bitmap> hardCache = new HashMap<String, Bitmap>();
	private static HashMap<String, SoftReference<Bitmap>> softCache = new HashMap<String, SoftReference<Bitmap>>();

	private static DownloadManager downloadManager = new DownloadManager();
	
	/**
	 * Returns null when the path is neither cached nor on disk. With showOnlyCached false, an
	 * uncached file is decoded and returned without being cached; with true, it is decoded into
	 * the cache and read back from it.
	 */
	public static Bitmap getBitmap(String imageLocalPath, boolean showOnlyCached) {
		Bitmap bitmap = getFromCache(imageLocalPath);
		if(bitmap == null) {
			log("cache return null " + imageLocalPath);
			if(FileUtils.checkFile(imageLocalPath)) {
				if(!showOnlyCached) {
					return BitmapFactory.decodeFile(imageLocalPath);
				} else {
					putToCache(imageLocalPath, BitmapFactory.decodeFile(imageLocalPath));
				}
			}
		}
		return getFromCache(imageLocalPath);
	}
	
	/**
	 * from cache -> from file -> download
	 * @param url
	 * @param imagePath
	 * @return
	 */
	public static Bitmap getBitmap(String url, String imagePath, RequestCompleteListener downloadCompleteListener) {
		// Returns null while the file is missing. Each such call queues the url again, and
		// DownloadManager turns that into moving the existing request to the top.
		Bitmap b = getFromCache(imagePath);
		if(b == null) {
			log("cache return null " + imagePath);
			if(FileUtils.checkFile(imagePath)) {
				putToCache(imagePath, BitmapFactory.decodeFile(imagePath));
			} else {
				downloadManager.addToDownloadQueue(url, imagePath, downloadCompleteListener);
			}
		}
		return getFromCache(imagePath);
	}
	
	private static Bitmap getFromCache(String path) {
		Bitmap b = null;

		if(!hardCache.containsKey(path)) {
			log("not found in cache " + path);
		} else {
			b = hardCache.get(path);
		}
		return b;
	}
		
	private static void putToCache(String path, Bitmap b) {
		// At 40 entries one is removed before the put, so the size stays at 40. The removed key is
		// the HashMap's first in iteration order, not the oldest entry.
		if(hardCache.size() > CACHE_SIZE - 1) {
			hardCache.remove(hardCache.keySet().toArray()[0]);
		}
		hardCache.put(path, b);
		log("putToCache, cache size=" + hardCache.size());
	}
	
	public static void loadToCache(String imagePath){
		if(FileUtils.checkFile(imagePath))
			putToCache(imagePath, BitmapFactory.decodeFile(imagePath));
		log("loadToCache, cache size=" + hardCache.size());
	}
	
	private static void checkCache()
	{
		// Removal waits until after the loop, because changing the map while iterating its keySet
		// throws ConcurrentModificationException.
		List<String> forRemove=new ArrayList<String>();
		for(String key:hardCache.keySet()) 
		{
			if(hardCache.get(key)==null)forRemove.add(key);
		}
		for(String key:forRemove) hardCache.remove(key);
		
		log("checkCache, cache size=" + hardCache.size()+" TotalMem="+Runtime.getRuntime().maxMemory()+ " FreeMem="+Runtime.getRuntime().freeMemory()+" "+Debug.getNativeHeapSize());
	}
	
	public static boolean isFull()
	{
		return hardCache.size() == CACHE_SIZE;
	}
	
	public static void clear() {
		hardCache.clear();
	}	
}
