/*
 * Static helpers that open a file in another app, using a MIME type chosen from the file's name
 * ending, and that delete a file or a whole folder tree, deepest entries first.
 */
package mobi.rennovik.downloader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import java.io.File;

public class OpenFiles {

	/**
	 * Uses plain endsWith, so matching is case-sensitive. The first match wins, and an empty array
	 * gives false.
	 */
	public static boolean checkEndsWithInStringArray(String fileName, String[] fileEndings) {
		for (String ending : fileEndings) {
			if (fileName.endsWith(ending)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The viewer is chosen by the MIME type that the file's ending maps to.
	 */
	public static void OpenFileByPath(Activity activity, File file) {
		String fileName = file.getName();
		Resources res = activity.getResources();
		// Kept when no list matches, for example "d.bin". The checks run in order, so a name found
		// in both the video and image lists opens as video.
		String type = "*/*";
		if (checkEndsWithInStringArray(fileName, res.getStringArray(R.array.fileEndingVideo))) {
			type = "video/*";
		} else if (checkEndsWithInStringArray(fileName, res.getStringArray(R.array.fileEndingImage))) {
			type = "image/*";
		} else if (checkEndsWithInStringArray(fileName, res.getStringArray(R.array.fileEndingTorrent))) {
			type = "application/x-bittorrent";
		} else if (checkEndsWithInStringArray(fileName, res.getStringArray(R.array.fileEndingText))) {
			type = "text/plain";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type);
		// Any exception from startActivity, for instance when no app handles the type, is dropped
		// and the method returns quietly.
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * A folder goes with what it holds.
	 */
	public static void DeleteFile(String path) {
		File file = new File(path);
		// listFiles returns null for a plain file or an unreadable path, which stops the
		// recursion. Children are removed first because File.delete does not remove a folder that
		// still has entries.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				DeleteFile(child.getPath());
			}
		}
		if (file.exists()) {
			// The result of delete is ignored.
			file.delete();
		}
	}
}
