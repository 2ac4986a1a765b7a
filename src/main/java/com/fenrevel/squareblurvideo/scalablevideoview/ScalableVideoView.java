/*
 * Plays a MediaPlayer's output on this TextureView and keeps the picture whole and centred through
 * a transform matrix. The player is created on the first setDataSource and reset on later calls.
 * It is bound to the texture at once if the texture already exists, or else in
 * onSurfaceTextureAvailable, so either order works. The scale is recomputed when the video size or
 * the view size changes. setDataSource must come before the other player methods, which use
 * mMediaPlayer without a null check.
 */
package com.fenrevel.squareblurvideo.scalablevideoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * A TextureView that plays a video file through its own MediaPlayer and scales the picture by its
 * ScalableType.
 */
public class ScalableVideoView extends TextureView implements TextureView.SurfaceTextureListener,
		MediaPlayer.OnVideoSizeChangedListener {

	protected MediaPlayer mMediaPlayer;
	protected ScalableType mScalableType = ScalableType.FIT_CENTER;

	public ScalableVideoView(Context context) {
		this(context, null);
	}

	public ScalableVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScalableVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSurfaceTextureListener(this);
	}

	public void setDataSource(String path) throws IOException {
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			if (isAvailable()) {
				mMediaPlayer.setSurface(new Surface(getSurfaceTexture()));
			}
		} else {
			// reset returns a used player to the idle state, the only state in which MediaPlayer
			// accepts setDataSource.
			mMediaPlayer.reset();
		}
		mMediaPlayer.setDataSource(path);
	}

	public void prepare(MediaPlayer.OnPreparedListener listener) throws IOException {
		mMediaPlayer.setOnPreparedListener(listener);
		mMediaPlayer.prepare();
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		mMediaPlayer.setOnErrorListener(listener);
	}

	public void start() {
		mMediaPlayer.start();
	}

	public void pause() {
		mMediaPlayer.pause();
	}

	public void seekTo(int msec) {
		mMediaPlayer.seekTo(msec);
	}

	public boolean isPlaying() {
		return mMediaPlayer.isPlaying();
	}

	public void setScalableType(ScalableType scalableType) {
		mScalableType = scalableType;
		scaleVideoSize(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
	}

	/**
	 * FIT_CENTER: the largest scale at which the whole video fits, relative to the view that the
	 * texture fills, centred.
	 */
	private void scaleVideoSize(int videoWidth, int videoHeight) {
		// A zero here would divide by zero, before the video size is known or before layout, so
		// the transform is left unchanged.
		if (videoWidth == 0 || videoHeight == 0 || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// The texture is first stretched to fill the view, and the matrix undoes that stretch.
		// With a 1080x540 view and a 1920x1080 video, scale is min(0.5625, 0.5) = 0.5. That gives
		// an x factor of 960/1080 ≈ 0.889 and a y factor of 540/540 = 1, about the centre.
		float scale = Math.min(getWidth() / (float) videoWidth, getHeight() / (float) videoHeight);
		Matrix matrix = new Matrix();
		matrix.setScale(videoWidth * scale / getWidth(), videoHeight * scale / getHeight(),
				getWidth() / 2f, getHeight() / 2f);
		setTransform(matrix);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		scaleVideoSize(width, height);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		if (mMediaPlayer != null) {
			mMediaPlayer.setSurface(new Surface(surfaceTexture));
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		if (mMediaPlayer != null) {
			scaleVideoSize(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning false means the view doesn't release the SurfaceTexture itself.
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
}
