package com.fenrevel.squareblurvideo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * Media made at run time for the tests, and a small media provider that answers as the phone's
 * would from the rows a test gives it.
 */
public class TestMedia {

	public static final int WIDTH = 320, HEIGHT = 240, FPS = 25, RATE = 44100;
	// Kept after each test, and made once a run, as the trim screen's frame-rate thread may
	// still read its clip.
	static final File DIR = new File("target/test-media");
	static final java.util.Set<String> MADE = new java.util.HashSet<String>();

	/**
	 * An MPEG-4 clip whose frames are red with green bands 40 px wide at the left and right, with
	 * a 440 Hz tone when sound is asked for.
	 */
	public static File video(String name, double seconds, boolean sound) throws Exception {
		DIR.mkdirs();
		File file = new File(DIR, name);
		if (!MADE.add(name)) {
			return file;
		}
		FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, WIDTH, HEIGHT, sound ? 1 : 0);
		recorder.setFormat("mp4");
		recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
		recorder.setVideoBitrate(2000000);
		recorder.setFrameRate(FPS);
		recorder.setSampleRate(RATE);
		recorder.start();
		Frame frame = new Frame(WIDTH, HEIGHT, Frame.DEPTH_UBYTE, 3);
		ByteBuffer pixels = (ByteBuffer) frame.image[0];
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				boolean band = x < 40 || x >= WIDTH - 40;
				pixels.put(y * frame.imageStride + x * 3, (byte) 0);
				pixels.put(y * frame.imageStride + x * 3 + 1, (byte) (band ? 255 : 0));
				pixels.put(y * frame.imageStride + x * 3 + 2, (byte) (band ? 0 : 255));
			}
		}
		int frames = (int) Math.round(seconds * FPS);
		for (int i = 0; i < frames; i++) {
			recorder.record(frame);
			if (sound) {
				recorder.recordSamples(RATE, 1, tone(RATE / FPS, i * RATE / FPS));
			}
		}
		recorder.stop();
		recorder.release();
		return file;
	}

	/**
	 * An AAC track of a 440 Hz tone.
	 */
	public static File audio(String name, double seconds) throws Exception {
		DIR.mkdirs();
		File file = new File(DIR, name);
		FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 1);
		recorder.setFormat("mp4");
		recorder.setSampleRate(RATE);
		recorder.start();
		recorder.recordSamples(RATE, 1, tone((int) (seconds * RATE), 0));
		recorder.stop();
		recorder.release();
		return file;
	}

	/**
	 * A file that holds no media.
	 */
	public static File broken(String name) throws Exception {
		DIR.mkdirs();
		File file = new File(DIR, name);
		java.nio.file.Files.write(file.toPath(), "no media".getBytes());
		return file;
	}

	private static ShortBuffer tone(int count, int start) {
		ShortBuffer samples = ShortBuffer.allocate(count);
		for (int i = 0; i < count; i++) {
			samples.put((short) (8000 * Math.sin(2 * Math.PI * 440 * (start + i) / RATE)));
		}
		samples.flip();
		return samples;
	}

	/**
	 * Answers every query with its rows, in the columns asked for.
	 */
	public static class MediaProvider extends ContentProvider {
		final String[] columns;
		final Object[][] rows;

		public MediaProvider(String[] columns, Object[]... rows) {
			this.columns = columns;
			this.rows = rows;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			String[] names = projection == null ? columns : projection;
			MatrixCursor cursor = new MatrixCursor(names);
			for (Object[] row : rows) {
				Object[] values = new Object[names.length];
				for (int i = 0; i < names.length; i++) {
					values[i] = row[java.util.Arrays.asList(columns).indexOf(names[i])];
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
