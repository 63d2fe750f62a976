/*
 * Static helpers on java.io.File that build absolute paths under the app's internal files
 * directory or external storage, cut paths at their last "/", and check, size, move, list or
 * delete files. Path builders feed the string helpers: getTmpDirectory resolves a path through
 * getFilePathOrNull and then trims it with getParentPath. Several methods declare IOException, but
 * moveFile is the one that raises it here.
 */
package com.tencent.tp.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {
	/**
	 * Resolves "tmp" under the files directory and then drops the last segment, so the result is
	 * the files directory itself, e.g. ".../files/tmp" becomes ".../files".
	 */
	public static String getTmpDirectory(Context context) {
		String path;
		path = FileUtil.getFilePathOrNull(context,"tmp");
		if (path != null) {
			return FileUtil.getParentPath(path);
		}
		return null;
	}
	
	public static String getFilesDirPath(Context context,  String relativePath) throws IOException{
		String path = null;
		File file = null;
		file = new File(context.getFilesDir(), relativePath);
		path = file.getAbsolutePath();
		return path;
	}
	/**
	 * Removes any existing target first so the rename does not meet an existing file; a failed
	 * rename throws with both paths in the message.
	 */
	public static void moveFile(String oldPath, String newPath) throws IOException{
		File oldFile = new File(oldPath);
		File newFile = new File(newPath);
		if (newFile.exists()) {
			newFile.delete();
		}
		if (!oldFile.renameTo (newFile)) {
			throw new IOException("move failed: " + oldPath + " -> " + newPath);
		}
				
	
	}
	
	public static boolean fileExists(String path) throws IOException{
		boolean exists = false;
		File file = new File(path);
		exists = file.exists();
		return exists;
	}
	/**
	 * A size below 1 returns false without touching the disk; otherwise it is true only when the
	 * file exists and its length matches exactly.
	 */
	public static boolean hasFileSize(String path, int size) throws IOException{
		boolean exists = false;
		if (size<1) return exists;
		File file = new File(path);
		exists = file.exists();
		if(exists){
			exists = (file.length() == size);
		}
		return exists;
	}
	
	public static String getFilePathOrNull(Context context, String relativePath) {
		String path = null;
		try {
			path = getFilesDirPath(context, relativePath);
		} catch (IOException e) {}
		return path;
	}
	
	/**
	 * Cuts at the last "/": "a/b/c.txt" gives "a/b", "a/b/" gives "a/b", and a path with no slash
	 * comes back unchanged.
	 */
	public static String getParentPath(String path) {
		int index = path.lastIndexOf("/");
		if (index > -1) {
			path = path.substring(0,index);
		}
		return path;
	}
	
	public static boolean isExternalStorageMounted (Context context) {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
	}
	
	public static String getExternalStorageDir(Context ctx) throws IOException {
		String path = null;
		if (!isExternalStorageMounted(ctx)) return path;
        path = Environment.getExternalStorageDirectory().getPath();
		return path;
	}
	
	/**
	 * When external storage is not mounted it falls back to the internal files directory;
	 * otherwise it joins the external root, "/" and relativePath.
	 */
	public static String getExternalFilePath(Context ctx, String relativePath) throws IOException{
		String path = null;
		if (!isExternalStorageMounted(ctx)) {
			path = getFilesDirPath(ctx,relativePath);
		} else {
			path = Environment.getExternalStorageDirectory().getPath();
			path = path + "/" + relativePath;
		}		
		return path;
	}
	
	/**
	 * Keeps the text after the last "/": "a/b/c.txt" gives "c.txt", and a path with no slash comes
	 * back unchanged.
	 */
	public static String getFileName(String path) {
		
		int index = path.lastIndexOf("/");
		if (index > -1) {
			path = path.substring(index + 1, path.length());
		}
		return path;
	}
	
	/**
	 * Returns null when storage is unmounted; otherwise it trims the last segment of the app's
	 * external files directory to get its parent.
	 */
	public static String getExternalFilesParentDir(Context ctx) throws IOException{
		String path = null;
		if (!isExternalStorageMounted(ctx)) return path;
		path = ctx.getExternalFilesDir(null).getPath();
		int index = path.lastIndexOf('/');
		path = path.substring(0,index);	
		return path;
	}
	
	public static void createParentDirs(String filePath) throws IOException {
		String parentPath = getParentPath(filePath);
		FileUtil.createDirectory(parentPath);
	}
	
	public static void deleteFile(String filePath) throws IOException{
		File file = new File(filePath);
		if(file.exists()){
			file.delete();
		}
	}
	public static void deleteFileQuietly(String filePath) {
		try {
			deleteFile(filePath);
		} catch (IOException e) {}
	}
	
	public static String[] listFileNames(String path) throws IOException {
		List<String> names = new ArrayList<String>();
		File file = new File(path);
		// listFiles gives null for a missing path or a non-directory, which yields an empty array
		// instead of an exception.
		File[] files = file.listFiles();
		if(files != null) {
			for(int i = 0; i < files.length; i++){
				names.add(files[i].getName());
			}
		}
		return names.toArray(new String[names.size()]);
	}
	
	/**
	 * A missing file reports 0, the same as an empty file.
	 */
	public static long getFileSize(String path) throws IOException {
		long size=0;
		File file = new File(path);
		if(file.exists()){
			size = file.length();
		}
		return size;
	}
	
	private static void createDirectory(String dirPath) throws IOException {
		File file = new File(dirPath);
		if(!file.exists()){
			file.mkdirs();
		}
	}
}
