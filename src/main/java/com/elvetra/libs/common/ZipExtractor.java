/*
 * Extracts every entry of a zip file into a destination directory and reports whether all of them
 * were written. extract runs unzip, which opens the archive and passes each entry to extractEntry.
 * extractEntry first uses isWithin to check that the entry's resolved path stays inside the
 * destination, then creates a directory or copies the file data. The useAlternateCopy flag chooses
 * Commons IO copyLarge over copy.
 */
package com.elvetra.libs.common;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipExtractor {
	final String destDir, zipPath;
	Context context;

	static final String TAG = ZipExtractor.class.getName();
	
	boolean useAlternateCopy = false;
		
	public ZipExtractor(Context context, String zipPath, String destDir) {
		this.destDir = destDir;
		this.zipPath = zipPath;
		this.context = context;
	}

	private boolean unzip(String zipFile, String location) {
		boolean result = false;

		if (zipFile != null) {
			ZipFile zip = null;
			File zfile = new File(zipFile);


			try {
				zip = new ZipFile(zfile);
			} catch (Exception e) {
				// An archive that is missing or can't be read returns false before any entry is
				// touched.
				return false;
			}
			Enumeration entries = zip.entries();
			

			result = true;

			while (entries.hasMoreElements()) {
				ZipEntry ze = (ZipEntry) entries.nextElement();
				// Because && short-circuits, once one entry fails the remaining entries are
				// skipped and false is returned.
				result = result && extractEntry(zip, ze, location); 
			}
			try {
				zip.close();
			} catch (Exception e) {
			}
			System.gc();
		}

		return result;
	}


	private static boolean isWithin(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// Canonical paths resolve ".." and symlinks: with base /out, an entry named ../x gives
			// /x, which lacks the /out/ prefix and is rejected. The separator is appended so that
			// /outer does not count as inside /out.
			if (targetPath.equals(basePath)) {
				return true;
			}
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private boolean extractEntry(ZipFile zip, ZipEntry ze, String location) {
		boolean result=false;
		if (!isWithin(new File(location, ""), new File(location, ze.getName()))) {
			return false;
		}
		if (ze.isDirectory()) {
			File dir = new File(location, ze.getName());
			
			if(!dir.exists())result = dir.mkdirs();
			else result=true;
		} else {
			final File file = new File(location, ze.getName());

			if (!file.getParentFile().exists()) {

				file.getParentFile().mkdirs();
			}
			
			boolean copyok = true;
			
			BufferedInputStream bs = null; 
			try{
				bs = new BufferedInputStream(zip.getInputStream(ze),65536);
			}catch (Exception e) {
				// If the entry stream can't be opened, bs stays null, the copy below also fails,
				// and the output file is deleted.
				copyok=false;
			}
			BufferedOutputStream bout = null;
			
			try{
				bout = new BufferedOutputStream(new FileOutputStream(file),65536);
				if(useAlternateCopy){
					org.apache.commons.io.IOUtils.copyLarge(bs, bout);
				}else{
					org.apache.commons.io.IOUtils.copy(bs,bout);
				}
					bout.flush();
			} catch (Exception e) {
				copyok = false;
			}
			
			if(bout!=null)
				try {
					bout.close();
				} catch (Exception e1) {
			}
			
			if(bs!=null)
				try {
					bs.close();
				} catch (Exception e1) {
			}
			// remove partially written files
			if(!copyok){
				file.delete();
			}
			result = file.exists();
			
		}
		if(result)return true;
		else return false;
	}

	public boolean extract() {
		return unzip(zipPath, destDir);
	}
}
