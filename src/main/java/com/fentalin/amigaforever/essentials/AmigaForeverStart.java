package com.fentalin.amigaforever.essentials;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class AmigaForeverStart extends Activity implements Html.ImageGetter {

	/**
	 * Single dialog reused by showError for every error popup; its title, message and button are
	 * overwritten on each use.
	 */
	private AlertDialog alertDialog;
	/**
	 * Created in onCreate on the UI thread, so runnables posted here run on the UI thread; the
	 * copy thread uses it for every view change.
	 */
	private Handler mHandler;

	private TextView mTextView;
	private ProgressBar progressBar;
	private TextView progressText;
	private TextView progressTextBottom;
	/**
	 * dialogFinished and copyFiles are written by the replace dialog's listeners on the UI thread
	 * and polled by the copy thread, which is why both are volatile.
	 */
	private volatile boolean dialogFinished = false;
	private volatile boolean copyFiles = false;

	/**
	 * API level read from the string field Build.VERSION.SDK; it is compared with FROYO to choose
	 * how the external files directory is found.
	 */
	private final int SDK_INT = Integer.parseInt(Build.VERSION.SDK);
	private AndroidFileAccess file_access;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_amigaforeverstart);

		// Both the dialog and the Handler are created here, before startApplication starts the
		// worker that posts through mHandler.
		alertDialog = new AlertDialog.Builder(this).create();
		mHandler = new Handler();

		file_access = new AndroidFileAccess();

		startApplication();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	//
	// Recursively parse directory and subdirectories
	//
	public ArrayList<AmigaFileInfo> parseAssetDirectory(String dir, int levels, int level) {
		// Entries come back in pre-order, each asset before its descendants. levels is the
		// remaining recursion depth and level the depth recorded on each entry: with ("files", 5,
		// 0) top entries get level 0 and the walk goes at most five levels further. Every listed
		// name becomes an entry with both location flags false. An exception is logged and the
		// entries gathered so far are returned.
		ArrayList<AmigaFileInfo> filelist = new ArrayList<AmigaFileInfo>();
		try {
			String[] files = getResources().getAssets().list(dir);
			for (int i = 0; i < files.length; i++) {
				AmigaFileInfo fi = new AmigaFileInfo(dir + "/" + files[i], level, false, false);
				filelist.add(fi);
				if (levels > 0) {
					ArrayList<AmigaFileInfo> files2 = parseAssetDirectory(dir + "/" + files[i],
					      levels - 1, level + 1);
					if (files2.size() > 0)
						filelist.addAll(files2);
				}
			}
		} catch (Exception e) {
			Log.i("ex", e.getMessage());
		}
		return filelist;
	}

	public void startApplication() {
		// Load up our readme.html and set it up
		mTextView = (TextView) findViewById(R.id.textViewMain);
		// readFile type 1 reads from assets, and linkifyHtml turns the readme into spans with
		// working local links; the text stays hidden until copying finishes.
		mTextView.setText(linkifyHtml(readFile("readme.html", 1)));
		mTextView.setMovementMethod(LinkMovementMethod.getInstance());
		mTextView.setVisibility(TextView.INVISIBLE);

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(ProgressBar.VISIBLE);
		progressText = (TextView) findViewById(R.id.textViewTop);
		progressTextBottom = (TextView) findViewById(R.id.textViewBottom);
		// Resets the bar and the status texts before the worker starts posting progress.
		updateProgress(0, "");
		progressText.setVisibility(TextView.VISIBLE);
		progressTextBottom.setVisibility(TextView.VISIBLE);

		// Copy the files in the background, then show the readme
		new Thread(new Runnable() {
			// Runs off the UI thread so asset comparison and copying do not block it; the final
			// swap from progress views to readme is posted back through mHandler because Android
			// views may only be changed on the UI thread.
			public void run() {
				copyFiles();
				mHandler.post(new Runnable() {
					public void run() {
						progressText.setVisibility(TextView.INVISIBLE);
						progressTextBottom.setVisibility(TextView.INVISIBLE);
						progressBar.setVisibility(ProgressBar.INVISIBLE);
						mTextView.setVisibility(TextView.VISIBLE);
					}
				});
			}
		}).start();
	}

	public void copyFiles() {
		Log.i("copyFiles", "parse assets to get file list");
		// One pre-order list of everything under the assets files directory; the same list, with
		// its flags updated, feeds checking, copying, existence checks and both index files.
		final ArrayList<AmigaFileInfo> files = parseAssetDirectory("files", 5, 0);

		// Check files and store if needed
		Log.i("copyFiles", "check for files existing and equality");
		boolean replace = false;
		progressBar.setMax(100);
		for (int i = 0; i < files.size(); i++) {
			// The check pass fills 0 to 44 percent: with 10 files and i = 9, 9*90/10 = 81, halved
			// to 40. The copy pass adds 45, giving 45 to 89, before the fixed 95 and 100 steps.
			updateProgress((i * 90 / files.size()) / 2, String.format(
			      getResources().getString(R.string.progress_check_file), files.get(i)
			            .getStrippedFilename()));
			// Each check compares the asset with one copy and marks hasChanged when that copy is
			// missing or differs; without mounted external storage the external check marks every
			// entry changed.
			if (checkFileInternal(files.get(i)) < 0 || checkFileExternal(files.get(i)) < 0) {
				break;
			}
			if (files.get(i).hasChanged) {
				replace = true;
			}
		}

		// Show a dialog if files have changed
		if (replace) {
			// showDialog clears both flags before posting the dialog, so an earlier answer cannot
			// end the wait below.
			showDialog(this);

			// now show the dialog in the handler thread and wait
			while (!dialogFinished) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}

			// Do the copying if needed
			if (copyFiles) {
				Log.i("copyFiles", "start copying of files");
				// Every entry is passed to both store methods, but each one only writes a copy
				// that is marked changed or is missing, so other copies stay as they are.
				for (int i = 0; i < files.size(); i++) {
					updateProgress((i * 90 / files.size()) / 2 + 45, String.format(
					      getResources().getString(R.string.progress_copy_file), files.get(i)
					            .getStrippedFilename()));
					// Store file if it does not exist
					storeFileInternal(files.get(i));
					storeFileExternal(files.get(i));
				}
			}
		}

		updateProgress(95, getResources().getString(R.string.progress_list_files));
		// Records for each entry where it now exists and whether it is a directory; the HTML
		// listing below depends on these flags.
		for (int i = 0; i < files.size(); i++) {
			checkExists(files.get(i));
		}

		try {
			Thread.sleep(500);
		} catch (Exception e) {
		}

		// We got here, everything in place
		updateProgress(100, getResources().getString(R.string.progress_finished));
		Log.i("copyFiles", "finished");

		// The HTML listing goes to internal storage and the text listing to getBaseDir(), which is
		// external storage when mounted.
		storeFileListHTML(new File(getFilesDir(), "fileindex.html"), files);
		storeFileListText(new File(getBaseDir(), "index.txt"), files);

		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}
	}

	/**
	 * Callable from the worker thread because the view updates are posted to the UI thread;
	 * percentage goes straight to the bar, whose max copyFiles sets to 100.
	 */
	public void updateProgress(final int percentage, final String text) {
		mHandler.post(new Runnable() {
			public void run() {
				progressBar.setProgress(percentage);
				progressText.setText(String.format(
				      getResources().getString(R.string.progress_startup_status), percentage));
				progressTextBottom.setText(text);
			}
		});
	}

	/**
	 * that is the activity whose flags the dialog sets; copyFiles passes itself.
	 */
	public void showDialog(final AmigaForeverStart that) {
		that.dialogFinished = false;
		that.copyFiles = false;
		mHandler.post(new Runnable() {
			public void run() {
				// Built on the UI thread via the Handler. Each exit (yes, no or cancel) sets
				// dialogFinished so the waiting worker resumes, and only yes sets copyFiles.
				final AlertDialog.Builder dialog = new AlertDialog.Builder(that);
				dialog.setPositiveButton(
				      getResources().getString(R.string.replace_yes),
				      new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int id) {
						      that.dialogFinished = true;
						      that.copyFiles = true;
					      }
				      });
				dialog.setNegativeButton(
				      getResources().getString(R.string.replace_no),
				      new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int id) {
						      that.dialogFinished = true;
						      that.copyFiles = false;
					      }
				      });
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						that.dialogFinished = true;
						that.copyFiles = false;
					}
				});
				dialog.setMessage(getResources().getString(R.string.replace_changed_files));

				AlertDialog alert = dialog.create();
				alert.show();
			}
		});
	}

	// -----------------------------------------------------------------------------------------------
	// Storing of files
	// -----------------------------------------------------------------------------------------------

	public int storeFileExternal(AmigaFileInfo amigaFileInfo) {
		// Passing true creates the parent directories; null means external storage is not mounted,
		// reported as -1.
		File fileInfoExternal = getFileFromInfoExternal(amigaFileInfo, true);
		if (fileInfoExternal == null) {
			return -1;
		}
		// Stays -1 when the existing copy is kept or an error occurs, so 0 means a file was
		// actually written; copyFiles ignores the result.
		int ret = -1;
		try {
			// If surely changed, try to clear the file
			if (amigaFileInfo.hasChanged) {
				Log.i("storeFile", "difference found => delete file to recopy it");
				// Deleting first makes the exists check below fail for changed files, so one
				// writeFile call covers both missing and changed copies.
				fileInfoExternal.delete();
			}
			// We still need to copy the file if it's not there
			if (!fileInfoExternal.exists()) {
				ret = writeFile(fileInfoExternal, amigaFileInfo.filename);
			}
		} catch (Exception e) {
			Log.i("storeFileEx", e.getMessage());
		}
		return ret;
	}

	/**
	 * Same flow as storeFileExternal, but against getFilesDir(), where the target file is never
	 * null.
	 */
	public int storeFileInternal(AmigaFileInfo amigaFileInfo) {
		File fileInfoInternal = getFileFromInfoInternal(amigaFileInfo, true);
		if (fileInfoInternal == null) {
			return -1;
		}
		int ret = -1;
		try {
			// If surely changed, try to clear the file
			if (amigaFileInfo.hasChanged) {
				Log.i("storeFile", "difference found => delete file to recopy it");
				fileInfoInternal.delete();
			}
			// We still need to copy the file if it's not there
			if (!fileInfoInternal.exists()) {
				ret = writeFile(fileInfoInternal, amigaFileInfo.filename);
			}
		} catch (Exception e) {
			Log.i("storeFileEx", e.getMessage());
		}
		return ret;
	}

	/**
	 * type 1 opens fname as an asset name and any other value as a filesystem path. Lines are
	 * rejoined with '\n'. If opening or reading fails, a toast is shown and whatever was read so
	 * far, possibly nothing, is returned.
	 */
	private String readFile(final String fname, final int type) {
		StringBuffer fileData = new StringBuffer();

		BufferedReader reader = null;
		try {
			if (type == 1) {
				reader = new BufferedReader(new InputStreamReader(getAssets().open(fname)));
			} else {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(fname)));
			}

			String line;
			while ((line = reader.readLine()) != null) {
				fileData.append(line);
				fileData.append('\n');
			}

		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), "Error reading file!", Toast.LENGTH_LONG)
			      .show();
			e.printStackTrace();
		} finally {
			if (null != reader) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return fileData.toString();
	}

	/**
	 * Copies the asset named source into destFile in 8192-byte chunks and returns 0 on success or
	 * -1 after any exception. The file is created and made public through AndroidFileAccess before
	 * its content is written.
	 */
	private int writeFile(final File destFile, final String source) {
		InputStream bi = null;
		FileOutputStream fo = null;
		try {
			AssetManager am = getResources().getAssets();
			int buf_size = 8192;
			byte[] b = new byte[buf_size];
			bi = am.open(source);
			Log.i("storeFile", "write file " + destFile.getPath());
			destFile.createNewFile();
			// Make the file public
			file_access.makePublic(destFile);
			fo = new FileOutputStream(destFile);
			int c = bi.read(b);
			while (c > 0) {
				fo.write(b, 0, c);
				c = bi.read(b);
			}

		} catch (Exception e) {
			Log.i("writeFile", e.getMessage());
			return -1;
		} finally {
			try {
				if (fo != null) {
					fo.close();
				}
				if (bi != null) {
					bi.close();
				}
				Log.i("writeFile", "writing file finished");
			} catch (Exception e) {
				Log.i("writeFile", "exception when releasing resources");
			}
		}
		return 0;
	}

	/**
	 * When external storage is mounted, the result is the app's external files directory, built by
	 * hand as /Android/data/<package>/files below FROYO; otherwise it is the internal files
	 * directory.
	 */
	public File getBaseDir() {
		File filesDir;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (SDK_INT >= Build.VERSION_CODES.FROYO) {
				filesDir = getExternalFilesDir(null);
			} else {
				final String EXTERNAL_STORAGE_DIRECTORY = Environment.getExternalStorageDirectory()
				      .getAbsolutePath();
				final String ANDROID_DATA_DIRECTORY = "/Android/data/";
				final String EXTERNAL_FILES_DIRECTORY = "/files";
				String packageName = getPackageName();
				filesDir = new File(EXTERNAL_STORAGE_DIRECTORY + ANDROID_DATA_DIRECTORY + packageName
				      + EXTERNAL_FILES_DIRECTORY);
			}
		} else {
			filesDir = getFilesDir();
		}
		return filesDir;
	}

	/**
	 * Maps an entry onto getFilesDir(): the stripped name is split on the separator and every
	 * element but the last becomes a nested directory. For files/a/b/x.adf the result is
	 * <filesDir>/a/b/x.adf, and a and a/b are created when CreateDirectories is true; with false
	 * nothing on disk changes.
	 */
	public File getFileFromInfoInternal(AmigaFileInfo amigaFileInfo, boolean CreateDirectories) {
		Log.i("getFileFromInfoInternal", "get file " + amigaFileInfo.filename);

		File filesDir = getFilesDir();

		// Split and strip the filename
		String basename = amigaFileInfo.getStrippedFilename();
		String[] elements = basename.split(Pattern.quote(File.separator));
		for (int i = 0; i < (elements.length - 1); i++) {
			filesDir = new File(filesDir, elements[i]);
			if (CreateDirectories) {
				filesDir.mkdirs(); // Create the directories if needed
				file_access.makePublicDir(filesDir);
			}
		}
		if (CreateDirectories) {
			Log.i("getFileFromInfoInternal", "internal directory structure created");
		}

		File fileInfo = new File(filesDir, elements[elements.length - 1]);
		Log.i("getFileFromInfoInternal", "internal fileinfo created " + fileInfo.getPath());
		return fileInfo;
	}

	/**
	 * Same mapping as the internal variant, rooted in the external files directory; returns null
	 * when external storage is not mounted.
	 */
	public File getFileFromInfoExternal(AmigaFileInfo amigaFileInfo, boolean CreateDirectories) {
		Log.i("getFileFromInfoExternal", "get file " + amigaFileInfo.filename);
		File filesDir;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (SDK_INT >= Build.VERSION_CODES.FROYO) {
				filesDir = getExternalFilesDir(null);
			} else {
				final String EXTERNAL_STORAGE_DIRECTORY = Environment.getExternalStorageDirectory()
				      .getAbsolutePath();
				final String ANDROID_DATA_DIRECTORY = "/Android/data/";
				final String EXTERNAL_FILES_DIRECTORY = "/files";
				String packageName = getPackageName();
				filesDir = new File(EXTERNAL_STORAGE_DIRECTORY + ANDROID_DATA_DIRECTORY + packageName
				      + EXTERNAL_FILES_DIRECTORY);
			}
			Log.i("getFileFromInfoExternal", "external storage found: " + filesDir);

			// Split and strip the filename
			String basename = amigaFileInfo.getStrippedFilename();
			String[] elements = basename.split(Pattern.quote(File.separator));
			for (int i = 0; i < (elements.length - 1); i++) {
				filesDir = new File(filesDir, elements[i]);
				if (CreateDirectories) {
					filesDir.mkdirs(); // Create the directories if needed
					file_access.makePublicDir(filesDir);
				}
			}

			if (CreateDirectories) {
				Log.i("getFileFromInfoExternal", "directory structure created");
			}
			File fileInfo = new File(filesDir, elements[elements.length - 1]);
			Log.i("getFileFromInfoExternal", "fileinfo created " + fileInfo.getPath());
			return fileInfo;
		} else {
			// Without external storage we need to check if we are able to set permissions
			if (CreateDirectories && !file_access.canChangePermissions()) {
				Log.i("ERROR", "can't change permissions");
				showError(
				      "Missing storage",
				      "You are using Android 2.2 or less. Data cannot be stored on internal storage under this Version of the OS, so please insert a SD card and retry.");
				return null;
			}
			Log.i("getFileFromInfoExternal", "no external storage found [" + Environment.getExternalStorageState() + "]");
			return null;
		}
	}

	/**
	 * Returns 0 on every path; the real result is hasChanged, set when the copy is missing or
	 * differs. The flag is never cleared anywhere, so a mismatch in either location marks the
	 * entry.
	 */
	public int checkFileInternal(AmigaFileInfo amigaFileInfo) {
		String inAssetFileName = amigaFileInfo.filename;
		File fileInfoInternal = getFileFromInfoInternal(amigaFileInfo, false);
		if (fileInfoInternal == null) {
			amigaFileInfo.hasChanged = true;
		} else if (checkFileDifference(fileInfoInternal, inAssetFileName) == 0) {
			amigaFileInfo.hasChanged = true;
		}
		return 0;
	}

	public int checkFileExternal(AmigaFileInfo amigaFileInfo) {
		String inAssetFileName = amigaFileInfo.filename;
		File fileInfoExternal = getFileFromInfoExternal(amigaFileInfo, false);
		if (fileInfoExternal == null) {
			amigaFileInfo.hasChanged = true;
		} else if (checkFileDifference(fileInfoExternal, inAssetFileName) == 0) {
			amigaFileInfo.hasChanged = true;
		}
		return 0;
	}

	//
	// Returns 0 if the file is missing or differs from the asset, -1 otherwise
	//
	private int checkFileDifference(final File destFile, final String inAssetFileName) {
		// Starts at -1, so an exception anywhere leaves the copy treated as unchanged.
		int ret = -1;
		try {
			AssetManager am = getResources().getAssets();
			boolean replace = false;
			// -1 marks an unknown size, when openFd fails; the size test below then passes and the
			// digest comparison decides.
			long assetFileSize = -1;

			// Get the size of the inasset file
			try {
				AssetFileDescriptor a = am.openFd(inAssetFileName);
				assetFileSize = a.getLength();
				a.close();
			} catch (Exception e) { // Ignore
			}

			if (destFile.exists()) {
				Log.i("checkFile", "file already exists - checking for difference");
				// Now compare if filesize is equal bytewise
				if (assetFileSize == -1 || assetFileSize == destFile.length()) {
					Log.i("checkFile", "filesize matches, compare bytewise (" + assetFileSize
					      + " Bytes)");
					byte[] bytes = new byte[1024];
					InputStream bi1 = am.open(inAssetFileName); // Asset manager
					FileInputStream bi2 = new FileInputStream(destFile);      // File

					// Compare files with fingerprint
					MessageDigest md1 = MessageDigest.getInstance("MD5");
					MessageDigest md2 = MessageDigest.getInstance("MD5");
					InputStream assetDigestStream = new DigestInputStream(bi1, md1);
					InputStream fileDigestStream = new DigestInputStream(bi2, md2);

					// Read both streams per 1024 bytes
					boolean done = false;
					// Both streams share one buffer, and only the two digests are compared
					// afterwards. The buffer contents do not matter. done is set when one stream
					// runs out while the other still has data.
					while (fileDigestStream.read(bytes, 0, 1024) > 0) {
						if (assetDigestStream.read(bytes, 0, 1024) <= 0) {
							done = true;
						}
					}
					// Catches the case where the asset still has data after the file stream ended.
					if (assetDigestStream.read(bytes, 0, 1024) > 0) {
						done = true;
					}
					// Replace when the digests differ or when one stream ended before the other,
					// as done records.
					replace = !(Arrays.equals(md1.digest(), md2.digest()));
					replace |= done;
					assetDigestStream.close();
					fileDigestStream.close();
				} else { // force replace
					Log.i("checkFile", "filesize does not match => recopy file");
					replace = true;
				}
				if (replace) {
					Log.i("checkFile", "file has changed " + destFile.getPath());
					ret = 0;
				}
			} else { // file does not exist
				Log.i("checkFile", "file does not exist " + destFile.getPath());
				ret = 0;
			}
		} catch (Exception e) {
			Log.i("checkFile", "error when checking file: " + e.getMessage());
		}
		Log.i("checkFile", "finished file");
		return ret;
	}

	/**
	 * Sets foundOnSD, foundOnInternal and isDir from what exists on disk, and only ever sets the
	 * location flags to true. The external root is computed without checking the mount state, and
	 * when both locations exist the internal result decides isDir.
	 */
	public void checkExists(AmigaFileInfo amigaFileInfo) {
		File filesDir;
		if (SDK_INT >= Build.VERSION_CODES.FROYO) {
			filesDir = getExternalFilesDir(null);
		} else {
			final String EXTERNAL_STORAGE_DIRECTORY = Environment.getExternalStorageDirectory()
			      .getAbsolutePath();
			final String ANDROID_DATA_DIRECTORY = "/Android/data/";
			final String EXTERNAL_FILES_DIRECTORY = "/files";
			String packageName = getPackageName();
			filesDir = new File(EXTERNAL_STORAGE_DIRECTORY + ANDROID_DATA_DIRECTORY + packageName
			      + EXTERNAL_FILES_DIRECTORY);
		}
		File newFile = new File(filesDir, amigaFileInfo.getStrippedFilename());
		if (newFile.exists() || newFile.isDirectory()) {
			amigaFileInfo.foundOnSD = true;
			amigaFileInfo.isDir = newFile.isDirectory();
		}

		// Check the files on the internal storage
		filesDir = getFilesDir();
		newFile = new File(filesDir, amigaFileInfo.getStrippedFilename());
		if (newFile.exists() || newFile.isDirectory()) {
			amigaFileInfo.foundOnInternal = true;
			amigaFileInfo.isDir = newFile.isDirectory();
		}
	}

	// -----------------------------------------------------------------------------------------------
	// A popup message
	// -----------------------------------------------------------------------------------------------

	private void showError(final String title, final String error) {
		mHandler.post(new Runnable() {
			public void run() {
				alertDialog.setTitle(title);
				alertDialog.setMessage(error);
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				      new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int which) {
						      return;
					      }
				      });
				alertDialog.show();
			}
		});
	}

	// --------------------------------------------------------------------------------
	// Create index.html and index.txt
	// --------------------------------------------------------------------------------

	// Generate a html file for a browser listing
	private void storeFileListHTML(final File dest, ArrayList<AmigaFileInfo> files) {

		// Each entry becomes one line: an indent of two non-breaking spaces per level, a type
		// icon, the last path segment, then an icon for each location where it was found.
		StringBuilder sb = new StringBuilder();
		sb.append("<h1>" + getResources().getString(R.string.file_listing) + "</h1>");

		for (int i = 0; i < files.size(); i++) {
			AmigaFileInfo fi = files.get(i);
			// The extension is the text after the last dot of the full path; a path with no dot
			// yields the whole path, which matches none of the icon cases.
			String[] elements1 = fi.filename.split("\\.");

			String extension = elements1[elements1.length - 1];

			String[] elements = fi.filename.split(Pattern.quote(File.separator));
			String element = elements[elements.length - 1];

			// indent
			for (int j = 0; j < fi.level; j++) {
				sb.append("&nbsp;&nbsp;");
			}

			// Extension checks come before isDir, so a directory whose name ends in .rom, .adf or
			// .adz gets the file icon instead of the folder icon.
			if (extension.equals("rom")) {
				sb.append("<img src=\"img/rom.png\" align=\"absmiddle\" /> ");
			} else if (extension.equals("adf")) {
				sb.append("<img src=\"img/disk.png\" align=\"absmiddle\" /> ");
			} else if (extension.equals("adz")) {
				sb.append("<img src=\"img/disk.png\" align=\"absmiddle\" /> ");
			} else if (fi.isDir) {
				sb.append("<img src=\"img/folder.png\" align=\"absmiddle\" /> ");
			}

			sb.append(element);

			if (fi.foundOnInternal) {
				sb.append(" <img src=\"img/phone.png\" align=\"absmiddle\" />");
			}
			if (fi.foundOnSD) {
				sb.append(" <img src=\"img/sd.png\" align=\"absmiddle\" />");
			}
			sb.append("<br />");
		}
		sb.append("<br />");
		sb.append(" <img src=\"img/phone.png\" align=\"absmiddle\" /> <i>on internal storage (private)</i><br />");
		sb.append(" <img src=\"img/sd.png\" align=\"absmiddle\" /> <i>on external storage ("
		            + getBaseDir() + ")</i>");
		sb.append("<br/><br/>");
		sb.append("<a href=\"content://readme.html\">Back</a>");

		// Write errors are dropped without a message.
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(dest));
			bw.write(sb.toString());
			bw.close();
		} catch (Exception e) {
		}
	}

	// Generate an index.txt listing the files
	private void storeFileListText(final File dest, ArrayList<AmigaFileInfo> files) {

		String sb = "";
		// The first line is the current time in Unix seconds, followed by one stripped path per
		// entry in list order.
		sb += (System.currentTimeMillis() / 1000) + "\n";

		for (int i = 0; i < files.size(); i++) {
			AmigaFileInfo fi = files.get(i);
			sb += fi.getStrippedFilename() + "\n";
		}

		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(dest));
			bw.write(sb);
			bw.close();
		} catch (Exception e) {
		}
	}

	// Adds support for clickable file links
	private Spannable linkifyHtml(String html) {
		// this supplies images for img tags through getDrawable.
		Spanned text = Html.fromHtml(html, this, null);
		// The original URL spans are captured before Linkify.addLinks, which replaces URL spans on
		// the buffer, and are re-added below so the HTML links survive.
		URLSpan[] currentSpans = text.getSpans(0, text.length(), URLSpan.class);
		SpannableString buffer = new SpannableString(text);
		Linkify.addLinks(buffer, Linkify.WEB_URLS);

		for (final URLSpan span : currentSpans) {
			int end = text.getSpanEnd(span);
			int start = text.getSpanStart(span);
			if (!span.getURL().startsWith("http")) {
				// Other URL: setup a clickable listener
				ClickableSpan clickable = new ClickableSpan() {
					public void onClick(View view) {
						String url = span.getURL();
						TextView t = (TextView) view;
						if (url.startsWith("file://")) {
							// Format: file://readme.html
							url = url.replace("file://", t.getContext().getFilesDir().getAbsolutePath()
							      + "/");
							t.setText(linkifyHtml(readFile(url, 2)));
						} else if (url.startsWith("content://")) {
							// Format: content://readme.html
							url = url.replace("content://", "");
							t.setText(linkifyHtml(readFile(url, 1)));
						}
					}
				};
				buffer.setSpan(clickable, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				// This is a regular web URL so leave it like this
				buffer.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return buffer;
	}

	@Override
	public Drawable getDrawable(String key) {
		// Returns at once with a placeholder whose level 0 holds the empty drawable and whose
		// bounds are zero; the key and this drawable are handed to LoadImage along with mTextView.
		LevelListDrawable d = new LevelListDrawable();
		Drawable empty = this.getResources().getDrawable(R.drawable.empty);
		d.addLevel(0, 0, empty);
		d.setBounds(0, 0, 0, 0);
		new LoadImage(mTextView).execute(key, d);
		return d;
	}
}
