/*
 * Reads the title, path and duration of each track the media store lists, ordered by title, into
 * three parallel lists that share one index. Tapping a row records its index and gives the seek
 * bar that track's length in milliseconds. The seek position is shown as a time. done returns the
 * chosen path and the seek position as "path" and "minTime" with RESULT_OK.
 */
package com.fenrevel.squareblurvideo.audiogallery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrevel.squareblurvideo.R;
import com.fenrevel.squareblurvideo.videotrimmer.myslider.ActivityTrimmerNew;

import java.util.ArrayList;

public class ActivitySelectAudio extends Activity {

	/*Lists the device's music; a chosen track and its start position
	go back to the trim screen.*/

	ArrayList<String> titles = new ArrayList<String>();
	ArrayList<String> paths = new ArrayList<String>();
	ArrayList<Integer> durations = new ArrayList<Integer>();
	/**
	 * -1 means no row has been picked yet, and done ignores taps until one is.
	 */
	int selected = -1;
	SeekBar audioSeek;
	TextView audioPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_audio);
		audioSeek = (SeekBar) findViewById(R.id.audioSeek);
		audioPosition = (TextView) findViewById(R.id.audioPosition);
		ListView audioList = (ListView) findViewById(R.id.audioList);

		loadMusic();
		audioList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, titles));
		audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selected = position;
				// The seek bar counts milliseconds, so a 185000 ms track gives a range of 0 to
				// 185000, restarted at 0 on each new choice.
				audioSeek.setMax(durations.get(position));
				audioSeek.setProgress(0);
				showPosition(0);
			}
		});
		audioSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				showPosition(progress);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	private void loadMusic() {
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION},
				null, null, MediaStore.Audio.Media.TITLE);
		// Without a cursor the lists stay empty and the screen shows no rows.
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			// The column indexes follow the projection's order: title, path, duration.
			titles.add(cursor.getString(0));
			paths.add(cursor.getString(1));
			durations.add(cursor.getInt(2));
		}
		cursor.close();
	}

	private void showPosition(int ms) {
		audioPosition.setText(ActivityTrimmerNew.getTimeForTrackFormat(ms, true));
	}

	public void done(View v) {
		if (selected < 0) {
			return;
		}
		Intent data = new Intent();
		data.putExtra("path", paths.get(selected));
		data.putExtra("minTime", audioSeek.getProgress());
		setResult(RESULT_OK, data);
		finish();
	}
}
