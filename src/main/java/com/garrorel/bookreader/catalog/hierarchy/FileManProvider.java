/*
 * Browses the device file system from the root, listing readable, non-hidden directories and files
 * with an epub extension. For a directory, browseTo makes it current and refills the list from it;
 * for a file, it hands the absolute path to the click listener. select and levelUp both go through
 * browseTo.
 */
package com.garrorel.bookreader.catalog.hierarchy;

import com.garrorel.bookreader.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;

public class FileManProvider extends SimpleProvider{
	static boolean inDebug = true;
	static String tag = "FileManProvider";
	
	private File currentDirectory = new File("/");
	private FileFilter fileFilter;
	private String filter;

	public FileManProvider(ItemClickListener clickListener, String filter) {
		super(clickListener);
		this.filter = filter; 
		fileFilter = new FileFilter() {			
			@Override
			public boolean accept(File pathname) {
				return pathname.canRead() && !pathname.isHidden() && ((pathname.isDirectory()) || (fileSupport(FileUtils.getFileExt(pathname.getAbsolutePath()))));				
			}
		};
		browseTo(new File("/"));
	}
	
	public static void log(String msg){
		if (inDebug){
		}
	}

	@Override
	public boolean levelUp() {
		log("levelUp");
		boolean res;
		// getParent is null only at the root, so levelUp reports false there.
		if (currentDirectory.getParent()!=null){
			browseTo(currentDirectory.getParentFile());
			res = true;
		}
		else {
			res = false;
		}
		return res;
		
	}

	@Override
	public void select(int position) {
		String selectedFileString = list.get(position).value;
		log("select " + selectedFileString);
		if (selectedFileString.equals(".."))		  {
			levelUp();
		}
		else		  {
			File clickedFile = new File(selectedFileString);
			if (clickedFile != null)	{
				browseTo(clickedFile);
			}
		}		
	}
	
    private void browseTo(File aDirectory){
      if (aDirectory.isDirectory()){ 
    	  currentDirectory = aDirectory;
    	  fill(aDirectory.listFiles(fileFilter));
      }
      else {
    	  clickListener.onClick(aDirectory.getAbsolutePath());
      }
    }
    
    private void fill(File[] files){
    	// listFiles returns null when the directory cannot be listed, and the previous entries
    	// then stay in the list.
    	if (files != null){
			list.clear();			
			for (File file : files){
				StringBuilder label = new StringBuilder();
				if (file.isDirectory()){
					// The leading slash marks directories and, because '/' sorts before digits and
					// letters, puts them ahead of most files.
					label.append("/");
					label.append(file.getName());
				}						       
				else{
					label.append(file.getName());
				}
				// isBook is true only for files, and every entry here is marked as a file entry.
				list.add(new CatalogElement(label.toString(), file.getAbsolutePath(), !file.isDirectory(), true));				
			}
			Collections.sort(list);
    	}
		else {
			log("files is null");
		}
    }
    
	private boolean fileSupport(String ext){	
		return ext.equalsIgnoreCase("epub");
	}

	@Override
	public String getPath() {
		return currentDirectory.getAbsolutePath();
	}
}
