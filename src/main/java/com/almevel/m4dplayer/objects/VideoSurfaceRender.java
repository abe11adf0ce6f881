/*
 * Plays video through a MediaPlayer shown on an Android SurfaceView. The constructor runs surface
 * setup on the UI thread and waits for it. When the surface exists, surfaceCreated initializes the
 * player and attaches it, then either prepares it asynchronously (preload) or marks the surface
 * ready. initializationCall computes the surface's pixel size and margins from the zone rectangles
 * and, when preloading, waits for preparation. play waits for the surface when not preloading,
 * starts playback and posts view removal, while stop and a failed preparation post cleanup.
 */
package com.almevel.m4dplayer.objects;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.almevel.m4dplayer.Constants.EMediaType;
import com.almevel.m4dplayer.JZone;
import com.almevel.m4dplayer.M4DPlayerView;
import com.almevel.m4dplayer.SNormalizedRect;
import com.almevel.m4dplayer.util.LogUtil;

/**
 * VideoSurfaceRender.java
 * Class to play video with Surface.
 *
 */
public class VideoSurfaceRender extends VideoRender implements SurfaceHolder.Callback {
	SurfaceView surfaceView = null;
	SurfaceHolder surfaceHolder = null;
	/**
	 * Written by surfaceCreated on the UI thread and polled by play on another thread, hence
	 * volatile. It is set only when not preloading.
	 */
	private volatile boolean surfaceReady = false;
	RelativeLayout.LayoutParams surfaceLayoutParams;
	Bitmap frameBitmap;
	ImageView overlayImage;

	public VideoSurfaceRender(M4DPlayerView view, JZone zone, boolean preload) {
		super(view, zone, preload);

		SurfaceInitTask task = new SurfaceInitTask(this, this);
		// The constructing thread blocks on the task's monitor until the posted SurfaceInitTask
		// wakes it. An interrupt ends the wait silently.
		synchronized (task) {
			mMainView.post(task);
			try {
				task.wait();
			} catch (InterruptedException e) {
				// Do nothing
			}
		}
	}

	private void postDelayedCheck() {
		int delay = 500;

		mMainView.postDelayed(new AddViewsTask(this), delay);
	}
	
	private void postCleanup() {
		mMainView.post(new SurfaceCleanupTask(this));
	}
	
	@Override
	protected boolean initializationCall(int mainWidth, int mainHeight) {
		super.initializationCall(mainWidth, mainHeight);

		SNormalizedRect outputRect = mZone.getOutputRect();
		SNormalizedRect textureRect = mZone.getTextureRect();
		// Size is scaled by the inverse of the texture rect. Example: main width 1920, texture
		// rect width 1.0 and output rect width 0.5 give 960. With output left 0.25, the margins
		// are 480 and 1920 - 480 - 960 = 480.
		float mainVideoRatioWidth = mainWidth / textureRect.width();
		float mainVideoRatioHeight = mainHeight / textureRect.height();
		surfaceLayoutParams = new RelativeLayout.LayoutParams((int) (mainVideoRatioWidth * outputRect.width()), (int) (mainVideoRatioHeight * outputRect.height()));
		int marginX = (int) (mainWidth * outputRect.left);
		int marginY = (int) (mainHeight * outputRect.top);
		surfaceLayoutParams.setMargins(marginX, marginY, mainWidth - marginX - surfaceLayoutParams.width, mainHeight - marginY - surfaceLayoutParams.height);
		LogUtil.info("VideoSurfaceView", "initializationCall", String.format("mainView=%dx%d surfaceView=%dx%d marginX=%d marginY=%d", mainWidth, mainHeight, surfaceLayoutParams.width, surfaceLayoutParams.height, marginX, marginY));


		postDelayedCheck();

		if (mPreload) {
			boolean prepared = waitForPreparedState();

			// Prepared non-streaming media are rewound to the start, while streams are left as
			// they are.
			if (prepared && mZone.getMediaType() != EMediaType.Streaming) {
				mMediaPlayer.seekTo(0);

				return prepared;
			} else {
				if (! prepared) {
					// A failed preparation tears the surface down through the UI thread.
					postCleanup();
				}

				return prepared;
			}
		} else {
			return true;
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Any buffering progress marks the zone running and cancels the pending buffering timeout.
		mZone.setRunning();

		// Buffering has started, cancel any previous handler
		if (mBufferingTimeoutHandler != null) {
			mBufferingTimeoutHandler.removeCallbacks(mBufferingTimeoutRunnable);
		}
	}

	@Override
	public void play() {
		if (! mPreload) {
			// Non-preloaded players wait for surfaceCreated, polling every 1 ms for at most 10000
			// tries (about 10 s). Playback is attempted even after a timeout.
			int maxWaitCounter = 10000;
			int counter = 0;

			while (! surfaceReady && (counter < maxWaitCounter)) {
				try {
					Thread.sleep(1);
					counter++;
				} catch (InterruptedException e) {
					LogUtil.error("VideoSurfaceView", "play", "MediaPlayer initialization timeout");
					setCompleted();
				}
			}
		}

		super.play();

		if (! mIsOnError) {
			// Streaming zones are not marked running here; onBufferingUpdate does that once
			// buffering reports progress.
			if (EMediaType.Streaming != mZone.getMediaType()) {
				mZone.setRunning();
			}

			mMainView.post(new RemoveViewsTask(this));
		}
	}

	@Override
	public void stop() {
		super.stop();

		postCleanup();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Nothing to do here
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (! initializeMediaPlayer()) {
			// The error flag makes play skip marking the zone running and removing views.
			mIsOnError = true;

			return;
		}

		mMediaPlayer.setDisplay(surfaceHolder);

		if (mPreload) {
			try {
				mMediaPlayer.prepareAsync();
			} catch (IllegalStateException e) {
				LogUtil.error("VideoSurfaceView", "surfaceCreated", String.format("unable to prepare the Media Player: %s", e.getMessage()));
				mIsOnError = true;
			}
		} else {
			// This releases the wait loop in play.
			surfaceReady = true;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Nothing to do here
	}
}
