/*
 * Shows the file names of the exported videos in a plain list, built once in onCreate. Above
 * Android 10, the folder is CE_SquareBlurVideo under the public Movies folder; on Android 10 and
 * below it sits under the storage root.
 */
package com.fenrevel.squareblurvideo.mycreations;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenrevel.squareblurvideo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ActivityMyCreations extends Activity {

	/*Lists the exported videos,
	newest first.*/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_creations);
		ListView creationsList = (ListView) findViewById(R.id.creationsList);
		creationsList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getCreations()));
	}

	/**
	 * The My_Video_*.mp4 files of the folder that ServiceVideoProcessing.prepareRecorder writes to.
	 */
	private ArrayList<String> getCreations() {
		File dir;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
			dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "CE_SquareBlurVideo");
		} else {
			dir = new File(Environment.getExternalStorageDirectory(), "CE_SquareBlurVideo");
		}
		ArrayList<String> names = new ArrayList<String>();
		File[] files = dir.listFiles();
		// listFiles gives null when the folder is missing or can't be read, and the screen then
		// shows an empty list.
		if (files == null) {
			return names;
		}
		// The sort by lastModified, largest first, runs before the name filter, so the newest
		// export comes first and other files are dropped afterwards.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		for (File file : files) {
			if (file.getName().startsWith("My_Video_") && file.getName().endsWith(".mp4")) {
				names.add(file.getName());
			}
		}
		return names;
	}
}
