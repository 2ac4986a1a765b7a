/*
 * Starts the app's flow. On a first creation it asks for the media permissions that suit the API
 * level. The pick button opens the system video picker, and the picked item's URI is resolved to a
 * file path through the media store's DATA column. That path goes to the trim screen under
 * "videouripath". A RESULT_OK from the trim screen opens the progress screen, and the request
 * codes keep the two results apart.
 */
package com.fenrevel.squareblurvideo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.fenrevel.squareblurvideo.mycreations.ActivityMyCreations;
import com.fenrevel.squareblurvideo.videotrimmer.myslider.ActivityTrimmerNew;

public class ActivityMainLauncher extends Activity {

	/*The start screen: picks a video for the trim screen
	and opens the exported videos.*/

	private static final int REQUEST_PICK_VIDEO = 1001;
	private static final int REQUEST_TRIM_VIDEO = 1002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_launcher);

		// savedInstanceState is null only on a fresh start, so recreating the screen after a
		// rotation doesn't ask again. Below API 23, permissions are granted at install.
		if (savedInstanceState == null && Build.VERSION.SDK_INT >= 23) {
			// From API 33, reading storage is split into permissions per media type, and posting
			// notifications needs its own runtime grant.
			if (Build.VERSION.SDK_INT >= 33) {
				requestPermissions(new String[]{Manifest.permission.READ_MEDIA_VIDEO,
						Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS}, 0);
			} else {
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
			}
		}
	}

	public void selectVideo(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, REQUEST_PICK_VIDEO);
	}

	public void openMyCreations(View v) {
		startActivity(new Intent(this, ActivityMyCreations.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or trim does nothing, so the progress screen opens only after a trim
		// that returned RESULT_OK.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_PICK_VIDEO && data != null && data.getData() != null) {
			String path = getPath(data.getData());
			// With no cursor or no row, the path is null and the pick is dropped without notice.
			if (path != null) {
				Intent intent = new Intent(this, ActivityTrimmerNew.class);
				intent.putExtra("videouripath", path);
				startActivityForResult(intent, REQUEST_TRIM_VIDEO);
			}
		} else if (requestCode == REQUEST_TRIM_VIDEO) {
			// The trim screen has started the export and closed.
			startActivity(new Intent(this, ActivityProgressShow.class));
		}
	}

	private String getPath(Uri uri) {
		String path = null;
		Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}
}
