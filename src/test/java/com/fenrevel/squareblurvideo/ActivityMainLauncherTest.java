/*
 * Walks the launcher's flow through Robolectric's shadow activity, which records started intents
 * and feeds results back. The media authority is served by TestMedia.MediaProvider, built with one
 * DATA column holding /sdcard/clip.mp4, the path the trim intent is expected to carry. The test
 * checks the pick intent, the trim intent and its extra. It also checks that a RESULT_OK from the
 * trim opens the progress screen, and that the second button opens the list of exports.
 */
package com.fenrevel.squareblurvideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenrevel.squareblurvideo.mycreations.ActivityMyCreations;
import com.fenrevel.squareblurvideo.videotrimmer.myslider.ActivityTrimmerNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainLauncherTest {

	@Test
	public void pickedVideoIsTrimmedThenProgressShowsAndMyCreationsOpens() {
		ShadowContentResolver.registerProviderInternal("media", new TestMedia.MediaProvider(
				new String[]{MediaStore.Video.Media.DATA}, new Object[]{"/sdcard/clip.mp4"}));
		ActivityMainLauncher launcher = Robolectric.setupActivity(ActivityMainLauncher.class);
		ShadowActivity shadow = shadowOf(launcher);

		launcher.findViewById(R.id.btnSelectVideo).performClick();
		Intent pick = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());

		// receiveResult calls onActivityResult with the request code of the matching started
		// intent, as the system would after a choice.
		shadow.receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "7")));
		Intent trim = shadow.getNextStartedActivity();
		assertEquals(ActivityTrimmerNew.class.getName(), trim.getComponent().getClassName());
		assertEquals("/sdcard/clip.mp4", trim.getStringExtra("videouripath"));

		// A null data intent is enough here, because the trim branch reads only the result code.
		shadow.receiveResult(trim, Activity.RESULT_OK, null);
		assertEquals(ActivityProgressShow.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		launcher.findViewById(R.id.btnMyCreations).performClick();
		assertEquals(ActivityMyCreations.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}
}
