package com.belrinex.BioRes.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.AbstractActivity;
import com.belrinex.BioRes.model.DataSingleton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Class for accessing data on the device filesystem
 */
public class FS_Utility {
	
	/**
	 * save a file in the internal storage
	 * @param data string to write as file content
	 * @param fileName name of the file to save the content
	 * @param ctx context to read the file from
	 * @throws IOException
	 */
	public static void filePutContent(String data, String fileName, Context ctx) throws IOException {
		FileOutputStream outputStream = null;
		
		try {
			// MODE_PRIVATE replaces any existing content.
			outputStream = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
			// Encoded with the platform default charset, which is UTF-8 on Android and matches the
			// UTF-8 decoding in getFile.
			outputStream.write(data.getBytes());
		} finally {
			if (outputStream != null)
				try {
					outputStream.close();
				} catch (IOException e) {}
		}
	}
	/**
	 * save a file in the cache
	 * @param data string to write as file content
	 * @param fileName name of the file to save the content
	 * @param ctx context to read the file from
	 * @throws IOException
	 */
	@SuppressWarnings("unused")
	public static void filePutCache(String data, String fileName, Context ctx) throws IOException {
		FileOutputStream outputStream = null;
		File parent = ctx.getCacheDir();
		
		try {
			// Replaces any existing cache file of that name.
			outputStream = new FileOutputStream(new File(parent, fileName));
			outputStream.write(data.getBytes());
		} finally {
			if (outputStream != null)
				try {
					outputStream.close();
				} catch (IOException e) {}
		}
	}
	
	/**
	 * write data in a file in external resources
	 * @param content content to write
	 * @param fileName name to name the file
	 * @param append append content if file exists, else overwrite file
	 * @param ctx context to read the file from
	 * @return true, if successfully wrote file
	 * @throws IOException
	 */
	@SuppressWarnings("resource")
	public static boolean filePutContentExternal(String content, String fileName, boolean append, Context ctx) throws IOException {
		// When debug is on, the full content goes to logcat, tagged with the file name.
		DebugUtility.log(fileName, content);
		boolean retVal = true;
		FileOutputStream outputStream = null;
		File dir = getExternalDir(ctx);
		// Returns false only when the directory is missing and cannot be created. Write failures
		// throw IOException instead.
		if (!dir.exists() && !dir.mkdirs())
			retVal = false;
		else {
			// Only dir itself is created above, so any subfolders in fileName must already exist.
			String path = dir.getAbsolutePath() + "/" + fileName;
			if (!append) {
				try {
					outputStream = new FileOutputStream(new File(path));
					outputStream.write(content.getBytes());
					// This close covers the success path. The close in finally handles a failed
					// write, and a second close has no effect.
					outputStream.close();
				}
				finally {
					if (outputStream != null)
						try {
							outputStream.close();
						} catch (IOException e) {}
				}
			} else {
				BufferedWriter out = null;
				try {
					// FileWriter with append true adds to the end of the file, or creates it if it
					// is missing.
					out = new BufferedWriter(new FileWriter(path, true));
					out.write(content);
					out.close();
				} finally {
					if (out != null)
						try {
							out.close();
						} catch (IOException e) {}
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * read & return file content in internal storage
	 * @param fileName file name
	 * @param ctx context to read the file from
	 * @param unhandledErrors write a missing file to the error log
	 * @return file content or null, if file could not be read
	 * @throws IOException
	 */
	public static String fileGetContent(String fileName, Context ctx, boolean unhandledErrors) throws IOException {
		// Returns null for a missing file instead of throwing. Other read errors propagate as
		// IOException.
		return getFile(ctx.getFilesDir(), fileName, unhandledErrors);
	}
	
	/**
	 * read & return file content in cache
	 * @param fileName file name of the index
	 * @param ctx context to read the file from
	 */
	public static String fileGetCache(String fileName, Context ctx) throws IOException {
		return getFile(ctx.getCacheDir(), fileName, false);
	}
	
	/**
	 * get file content
	 * @param dir directory to read the file from
	 * @param fileName file name
	 * @param unhandledErrors write a missing file to the error log
	 * @return file content
	 * @throws IOException
	 */
	public static String getFile(File dir, String fileName, boolean unhandledErrors) throws IOException {
		File f = new File(dir, fileName);
		FileInputStream fis = null;
		String fileContents = null;
		try {
			fis = new FileInputStream(f);
			// An empty file gives an empty string, not null.
			byte[] b = new byte[(int) f.length()];
			fis.read(b);
			fileContents = new String(b, "UTF-8");
			DebugUtility.log("content of " + fileName + ": " + fileContents);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing file reaches error.log only when unhandledErrors is set. It is always
			// printed to stderr.
			if (unhandledErrors)
				DebugUtility.logException(e);
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {}
			}
		}
		return fileContents;
	}
	
	/**
	 * get file content
	 * @param fis stream to read the content from
	 * @param unhandledErrors print and log a missing file
	 * @return file content
	 * @throws IOException
	 */
	public static byte[] getFile(FileInputStream fis, boolean unhandledErrors) throws IOException {
		byte[] fileContents = null;
		try {
			// For a FileInputStream, available() is the number of bytes left from the current
			// position. The stream is always closed below, so the caller must not reuse it.
			byte[] b = new byte[fis.available()];
			fis.read(b);
			fileContents = b;
		} catch (FileNotFoundException e) {
			if (unhandledErrors) {
				e.printStackTrace();
				DebugUtility.logException(e);
			}
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {}
			}
		}
		return fileContents;
	}
	
	
	/**
	 * read & return file content in external resources
	 * @param fileName file name of the index
	 * @param ctx context to read the file from
	 */
	public static String fileGetContentExternal(String fileName, Context ctx) throws IOException {
		// Unlike getFile, this writes no debug log of the content and no error-log entry for a
		// missing file.
		File dir = getExternalDir(ctx);
		String path = dir.getAbsolutePath() + "/" + fileName;
		
		File f = new File(path);
		FileInputStream fis = null;
		String fileContents = null;
		try {
			fis = new FileInputStream(f);
			byte[] b = new byte[(int) f.length()];
			fis.read(b);
			fileContents = new String(b, "UTF-8");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {}
			}
		}
		return fileContents;
	}
	
	/**
	 * does the file exists in internal storage
	 * @param name name of the file
	 * @param ctx context to read the file from
	 * @return true, if file exists
	 */
	public static boolean fileExists(String name, Context ctx) {
		return new File(ctx.getFilesDir(), name).exists();
	}
	
	/**
	 * does the file exists in external resources
	 * @param path relative path to the destination location
	 * @param ctx context to read the file from
	 * @return true, if file exists
	 */
	public static boolean fileExistsExternal(String path, Context ctx) {
		File dir = getExternalDir(ctx);
		return new File(dir, path).exists();
	}

	public static boolean fileExistsInCache(String path, Context ctx) {
		File dir = ctx.getCacheDir();
		return new File(dir, path).exists();
	}
	
	/**
	 * delete a file
	 * @param fileName name of the file
	 * @param ctx context to read the file from
	 * @return true, if file was successfully deleted
	 */
	public static boolean deleteFile(String fileName, Context ctx) {
		return deleteFile(ctx.getFilesDir(), fileName);
	}
	
	/**
	 * delete a file
	 * @param fileName name of the file
	 * @param ctx context to read the file from
	 * @return true, if file was successfully deleted
	 */
	public static boolean deleteFileFromCache(String fileName, Context ctx) {
		return deleteFile(ctx.getCacheDir(), fileName);
	}
	/**
	 * delete a file
	 * @param fileName relative path to the destination location
	 * @param ctx context to read the file from
	 * @return true, if file was successfully deleted
	 */
	public static boolean deleteFileExternal(String fileName, Context ctx) {
		File dir = getExternalDir(ctx);
		return deleteFile(dir, fileName);
	}
	
	/**
	 * delete file
	 * @param dir directory file is located in
	 * @param fileName name of the file
	 * @return true, if file could be successfully deleted
	 */
	private static boolean deleteFile(File dir, String fileName) {
		DebugUtility.log("file to delete: " + dir.getAbsolutePath() + "/" + fileName);
		File fileToDelete = new File(dir, fileName);
		// A file that does not exist counts as deleted.
		return fileToDelete.exists() ? fileToDelete.delete() : true;
	}

	/**
	 * delete a file at given path
	 * @param file file to delete
	 * @return true, if file has been deleted
	 */
	public static boolean deleteGlobalFile(File file) {
		// Unlike deleteFile, a missing file returns false here.
		boolean del = file.delete();
		if (del)
			DebugUtility.log(file.getAbsolutePath() + " deleted");
		else DebugUtility.logError("couldn't delete " + file.getAbsolutePath());
		return del;
	}
	
	/**
	 * get directory for app, where all files (except application data) should be stored
	 * @param ctx context to read directory from
	 * @param oldIfExists get old directory, if it exists
	 * @return directory object for app directory
	 */
	public static @TargetApi(Build.VERSION_CODES.LOLLIPOP) File getExternalDir(Context ctx, boolean oldIfExists) {
		File theDir;
		// When the legacy folder under public Pictures already exists, it is preferred so earlier
		// data stays in use.
		if (oldIfExists) {
			theDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			theDir = new File(theDir, IO_Util.generateFoldername());
			if (theDir.exists())
				return theDir;
		}
		File[] dirs = ctx.getExternalFilesDirs(null);
		// Greater than KITKAT_WATCH means API 21 or later, where isExternalStorageEmulated(File)
		// exists. This matches @TargetApi(21).
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			// first: try to find a storage which is always attached to the device
			for (File dir : dirs)
				if (Environment.isExternalStorageEmulated(dir))
					return dir;
		} else {
			File mainDir = ctx.getExternalFilesDir(null);
			// first: use the main storage, if it is emulated
			if (Environment.isExternalStorageEmulated())
				return mainDir;
			// second: use another storage, if the primary storage is removable
			if (mainDir != null) {
				for (File dir : dirs)
					if (dir.getAbsolutePath().compareTo(mainDir.getAbsolutePath()) != 0 && Environment.isExternalStorageRemovable())
						return dir;
			}
		}
		// last: use internal folder
		theDir = ctx.getFilesDir();
		theDir = new File(theDir, "ext");
		
		if (!theDir.exists())
			theDir.mkdirs();
		return theDir;
	}
	
	/**
	 * get relative path to external dir
	 * @param file file to make path relative for
	 * @param ctx context to read the file from
	 * @return relative path, if path is inside external dir else absolute path
	 */
	public static String getRelativePath(File file, Context ctx) {
		// Always compares against the new location, so files in the legacy folder keep their
		// absolute path. Example: extPath "/s/app", file "/s/app/x.json" gives "x.json"; the +1
		// drops the separator.
		String extPath = getExternalDir(ctx, false).getAbsolutePath();
		String path = file.getAbsolutePath();
		if (path.startsWith(extPath))
			path = path.substring(extPath.length() + 1);
		return path;
	}
	
	/**
	 * get directory for app, where all files (except application data) should be stored
	 * @param ctx context to read directory from
	 * @return directory object for app directory
	 */
	public static File getExternalDir(Context ctx) {
		// Below Q (API 29), the legacy public folder wins when it exists. From Q onwards it is
		// never used.
		return getExternalDir(ctx, Build.VERSION.SDK_INT < Build.VERSION_CODES.Q);
	}
	
	/**
	 * check whether an old directory still exists and may cause problems
	 * @return true, if the old directory exists on Android versions up to P
	 */
	public static boolean oldExternalDirExists() {
		// Above P, the public folder is not checked and this always returns false.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
			// external folder cannot be read anymore, because the method to read it is deprecated
			return false;
		
		return getPublicExternalDir().exists();
	}
	
	/**
	 * get old public directory of the app
	 * @return directory object for app directory
	 */
	@Deprecated
	public static File getPublicExternalDir() {
		File theDir;
		theDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return new File(theDir, IO_Util.generateFoldername());
	}
	
	public static File getDownloadDir(Context ctx) {
		// Returns null, after a toast, when the "public" folder cannot be created.
		File downloadDir = new File(getExternalDir(ctx), "public");
		if (!downloadDir.exists()) {
			if (!downloadDir.mkdirs()) {
				Toast.makeText(ctx, R.string.error_creating_download_dir, Toast.LENGTH_LONG).show();
				downloadDir = null;
			}
		}
		return downloadDir;
	}
	
	/**
	 * get the apk file
	 * @param ctx context to get the apk for
	 * @return the downloaded apk, if not exists, null
	 */
	public static File getAPK(Context ctx) {
		File downloadDir = FS_Utility.getDownloadDir(ctx);
		// null only when the download folder cannot be created. The returned Update.apk need not
		// exist.
		return downloadDir != null ? new File(downloadDir, "Update.apk") : null;
	}
	
	public static File getSoundDir(Context ctx, Integer userID) {
		File soundsDir = new File(getExternalDir(ctx), "sounds");
		// userID gives a per-user subfolder, for example "sounds/3".
		if (userID != null)
			soundsDir = new File(soundsDir, "" + userID);
		if (!soundsDir.exists()) {
			if (!soundsDir.mkdirs()) {
				DebugUtility.logError("mkdirs failed");
				soundsDir = null;
			}
		}
		return soundsDir;
	}

	/**
	 * get sound file but without test description
	 * @param extension extension of the file
	 */
	public static File getSoundFile(int dbID, String extension, Context ctx) {
		File soundsDir = getSoundDir(ctx, null);
		// Example: dbID 7 and extension "mp3" give "7_music.mp3".
		return new File(soundsDir, "" + dbID + "_music." + extension);
	}

	/**
	 * @param extension extension of the file
	 */
	public static File getSoundFile(int userID, long testID, String name, String extension, Context ctx) {
		File soundsDir = getSoundDir(ctx, userID);
		String replacement = name.replaceAll("[^\\w äöüÄÖÜß-]", "@");
		replacement = replacement.replace(' ', '+');
		return new File(soundsDir, testID + "§" + replacement + "." + extension);
	}

	/**
	 * zip multiple files
	 * @param files files to be included in zip
	 * @param zip location to write ZIP content
	 * @return true, if creating ZIP was successful
	 */
	public static boolean zip(File[] files, File zip) {
		BufferedInputStream origin = null;
		try (FileOutputStream dest = new FileOutputStream(zip);
				ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest))) {

			// Sorts the caller's array in place, in ascending file size.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					return (int) (lhs.length() - rhs.length());
				}
			});

			int bufferSize;
			byte data[];
			for (int i = 0; i < files.length; i++) {
				// The buffer equals the file length, and files of length zero are left out of the
				// archive.
				bufferSize = (int) files[i].length();

				if (bufferSize > 0) {
					data = new byte[bufferSize];
					FileInputStream fi = new FileInputStream(files[i]);
					origin = new BufferedInputStream(fi, bufferSize);
					// The entry name is the last path segment only. Two files with the same name
					// make ZipOutputStream throw ZipException, which leads to returning false.
					ZipEntry entry = new ZipEntry(files[i].getAbsolutePath()
							.substring(
									files[i].getAbsolutePath().lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;

					while ((count = origin
							.read(data, 0, bufferSize)) != -1) {
						out.write(data, 0, count);
					}
					origin.close();
				}
			}

			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			DebugUtility.logException(e);
			return false;
		} finally {
			// the input of a failed entry
			if (origin != null)
				try {
					origin.close();
				} catch (IOException e) {}
		}
		return true;
	}

	public static String getCurrentUserFileContent(AbstractActivity act) throws IOException {
		return FS_Utility.fileGetContentExternal(
				IO_Util.generateLogFilename(DataSingleton.get().currentUser.getID()),
				act.getApplicationContext());
	}

	/**
	 * change old log files extension
	 * @param ctx to read storage directory from
	 * @return number of corrupt files
	 */
	public static short renameLogs(Context ctx) {
		File dir = getExternalDir(ctx, false);
		File[] files = dir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File file) {
				// Only plain files ending in ".log" are considered.
				return file.isFile() && file.getName().endsWith(".log");
			}
		});
		short success = 0;
		for (File f : files) {
			// Empty logs are deleted and counted as handled whatever delete returns. Example: 5
			// logs, 1 empty, 3 renamed gives 1.
			if (f.length() == 0) {
				f.delete();
				success++;
			} else if (f.renameTo(new File(f.getParentFile(), f.getName().replace(".log", ".json"))))
				success++;
		}
		return (short) (files.length - success);
	}

	/**
	 * Export an individual file from internal storage to external storage
	 * @param name file only without path
	 * @param ctx
	 * @return result of writing the file, null if the file doesn't exist or couldn't be read
	 * @throws IOException
	 */
	private static Boolean exportFile(String name, Context ctx) throws IOException {
		// null means the file is missing or unreadable. Otherwise this holds the
		// filePutContentExternal result.
		Boolean exported = null;
		if (FS_Utility.fileExists(name, ctx)) {
			// second: read from old file
			String content = FS_Utility.fileGetContent(name, ctx, true);
			if (content != null) {
				// third: write to new file
				exported = FS_Utility.filePutContentExternal(content,
						!name.contains(".") ? (name + ".json") : name,
						false, ctx);
			}
		}
		return exported;
	}

	/**
	 * Export user and group data
	 * @param ctx
	 * @return null if the users file wasn't exported, the users result if the groups file wasn't exported,
	 * else true if both files were written
	 * @throws IOException
	 */
	public static Boolean exportUserData(Context ctx) throws IOException {
		// Groups are only attempted after users returned non-null.
		Boolean exportedUsers = exportFile("users", ctx);
		if (exportedUsers == null)
			return null;
		else {
			// Export the groups file
			Boolean exportedGroups = exportFile("groups", ctx);
			if (exportedGroups == null)
				return exportedUsers;

			// If users returned false, the result is false even when groups were written.
			return exportedGroups && exportedUsers;
		}
	}
}
