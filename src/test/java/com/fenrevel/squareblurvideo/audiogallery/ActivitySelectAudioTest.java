/*
 * Runs the audio picker under Robolectric against two AAC tracks made at run time. A test provider
 * registered for the media authority lists the tracks. One test checks that Done does nothing
 * until a track is chosen, and that the seek bar, the position label and the returned extras
 * follow the chosen track and position. The other checks that Back cancels.
 */
package com.fenrevel.squareblurvideo.audiogallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrevel.squareblurvideo.R;
import com.fenrevel.squareblurvideo.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ActivitySelectAudioTest {

	@Test
	public void choosesATrackAndItsStartPosition() throws Exception {
		File first = TestMedia.audio("first.m4a", 1);
		File second = TestMedia.audio("second.m4a", 3);
		// The provider is registered under the "media" authority, so MediaStore queries made by
		// the picker get these two rows. The durations are in ms and match the 1 s and 3 s tracks
		// made above.
		ShadowContentResolver.registerProviderInternal("media", new TestMedia.MediaProvider(
				new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION},
				new Object[]{"first", first.getPath(), 1000}, new Object[]{"second", second.getPath(), 3000}));
		ActivitySelectAudio picker = Robolectric.setupActivity(ActivitySelectAudio.class);

		// Pressing Done before any track is chosen leaves the picker open.
		picker.findViewById(R.id.btnDone).performClick();
		assertFalse(picker.isFinishing());

		ListView list = picker.findViewById(R.id.audioList);
		assertEquals(2, list.getCount());
		// Position 1 is "second", so the seek bar's maximum becomes its 3000 ms duration.
		list.performItemClick(null, 1, 1);
		SeekBar position = picker.findViewById(R.id.audioSeek);
		assertEquals(3000, position.getMax());
		position.setProgress(1500);
		// 1500 ms is shown as 00:01, since the half second is dropped.
		assertEquals("00:01", ((TextView) picker.findViewById(R.id.audioPosition)).getText().toString());
		picker.findViewById(R.id.btnDone).performClick();

		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The result sends the chosen track's path and the seek bar's progress as minTime.
		assertEquals(second.getPath(), shadowOf(picker).getResultIntent().getStringExtra("path"));
		assertEquals(1500, shadowOf(picker).getResultIntent().getIntExtra("minTime", 0));
	}

	@Test
	public void backReturnsCanceled() {
		ActivitySelectAudio picker = Robolectric.setupActivity(ActivitySelectAudio.class);
		// Backing out with no choice gives RESULT_CANCELED.
		picker.onBackPressed();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}
}
