package com.almevel.m4dplayer.objects;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;

import com.almevel.m4dplayer.Constants;
import com.almevel.m4dplayer.JZone;
import com.almevel.m4dplayer.M4DPlayerView;
import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;

/*
 * Class dedicated to play video or sound.
 */
public abstract class VideoRender extends JRenderSource implements 	MediaPlayer.OnErrorListener, 
MediaPlayer.OnCompletionListener, 
MediaPlayer.OnPreparedListener, 
MediaPlayer.OnBufferingUpdateListener {

	private static final String TAG = "VideoRender";

	/**
	 * Renderers register in RendererFactory's active list in play() and leave it in
	 * releaseMediaPlayer() or setCompleted().
	 */
	static void completeVideoRenderers() {
		RendererFactory.getInstance().completeVideoRenderers();
	}

	static boolean isRunningPlayer() {
		return  RendererFactory.getInstance().hasVideoRenderers();
	}

	/**
	 * Polls every 1 ms, with no time limit, until playback passes position 0. It returns once the
	 * player is null or on error, or the thread is interrupted.
	 */
	private void waitForFirstFrame() {
		try {
			while ( mMediaPlayer  !=null && ! mIsOnError && mMediaPlayer.getCurrentPosition() < 1 ) {
				Thread.sleep(1);
			}
		} catch (InterruptedException e) {
			return;
		}
	}

	protected MediaPlayer mMediaPlayer 	= null;
	protected boolean     mIsCompleted 	= false;
	protected boolean	  mIsPrepared 	= false;
	protected boolean	  mIsOnError 	= false;
	private   boolean     mIsStopped    = false;
	protected Handler 	  mBufferingTimeoutHandler = null;
	protected boolean 	  mPreload = true;
	private final Object mMediaPlayerLock = new Object();

	/**
	 * Posted on mBufferingTimeoutHandler; any buffering update cancels it.
	 */
	protected Runnable mBufferingTimeoutRunnable = new LooperQuitRunnable(this);

	/**
	 * Return the current duration of the media playing
	 * @return the current duration of the media in ms
	 */
	@Override
	public int getCurrentDuration() {

		// Returns 0 without a usable player. Before playback advances it returns the full length,
		// otherwise the position capped by the length. Position 0 on a 30000 ms clip gives 30000,
		// and position 12000 gives 12000.
		int duration = 0;

		if (mMediaPlayer != null && !mIsStopped && !mIsOnError) {
			int position 	= mMediaPlayer.getCurrentPosition();
			int maxDuration = mMediaPlayer.getDuration();

			if(position > 0 ){
				duration = Math.min(position, maxDuration);
			} else {
				duration = maxDuration;
			}
		}

		return duration;
	}

	/**
	 * Construct a JRenderSource based on the JZone to render
	 * @param mainview       The MainView of the player
	 * @param zoneToRender   The JZone to render
	 * @param preload        Preload the mediaplayer at the loading and not the play of the content
	 */
	public VideoRender(M4DPlayerView mainview, JZone zoneToRender, boolean preload) {
		super(mainview, zoneToRender);
		mPreload = preload;
	}

	/**
	 * Initialize the Media Player
	 * @return true mediaplayer succesfully initialized, false Otherwise
	 */
	protected boolean initializeMediaPlayer() {
		String media;

		// Streams play from the zone URL, everything else from the local path.
		if (Constants.EMediaType.Streaming == mZone.getMediaType()) {
			media 	= mZone.getMediaUrl();
		} else {
			media 	= mZone.getMediaPath();
		}

		mMediaPlayer = new MediaPlayer();


		try {
			mMediaPlayer.setDataSource(media);

			// Set audio attributes for API 26 or more
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mMediaPlayer.setAudioAttributes(
						new AudioAttributes.Builder()
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
						.build());
			} else {
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}

			if (mZone.getAudioVideoMuted()) {
				mMediaPlayer.setVolume(0.0f, 0.0f);
			}
			// On an exception mIsOnError is set and mMediaPlayer stays assigned but unprepared.
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnBufferingUpdateListener(this);

			return true;

		} catch (Exception ex) {
			mIsOnError = true;
			LogUtil.error(TAG, "initialize", "Unable to load MediaPlayer with media=" + media );
		}
		return false;
	}

	@Override
	public boolean isCompleted() {
		return mIsCompleted;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent ) {
		if(mBufferingTimeoutHandler !=  null)
			mBufferingTimeoutHandler.removeCallbacks(mBufferingTimeoutRunnable);
	}

	/**
	 * On Completion of the MediaPlayer
	 */
	@Override
	public void onCompletion(MediaPlayer arg0) {
		setCompleted();
	}

	/**
	 * Listener on MediaPlayer error
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		String errorCode;
		String errorMessage;
		switch(what) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			// A dead media server leaves the player unusable, so it is released at once.
			release();
			errorCode    = "Media server died";
			break;

		default:
			errorCode    = "Media player error";
		}

		switch(extra) {
		case MediaPlayer.MEDIA_ERROR_IO:            
			errorMessage = "File or network related operation errors.";               
			break;
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			errorMessage = "Some operation takes too long to complete, usually more than 3-5 seconds.";        
			break;          
		case MediaPlayer.MEDIA_ERROR_MALFORMED:     
			errorMessage = "Bitstream is not conforming to the related coding standard or file spec.";
			break;
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			errorMessage = "Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature.";
			break;
		default:
			errorMessage = "code=" + Integer.toHexString(extra);

		}

		mIsOnError = true;
		// Server-died errors are logged and reported only when logging is enabled; all other
		// errors always are.
		if ( ( what != MediaPlayer.MEDIA_ERROR_SERVER_DIED ) || ( LogUtil.logEnabled ) ) {
			LogUtil.error(TAG, "onError", "Media: " + mZone.getMediaPath() + ", Error : " + errorCode + ", Extra: " + errorMessage);

			Util.reportSystemError("VideoRender::onError()", mZone.getMediaPath(), 5,
					errorCode, mZone.getMediaPath());
		}

		setCompleted();

		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}
	/**
	 * Listener on MediaPlayer OnPrepared
	 */		
	@Override
	public void onPrepared(MediaPlayer mp) {
		mIsPrepared = true;
	}

	@Override
	public void play() {
		try {

			String media = mZone.getMediaPath();
			boolean isPrepared = true;

			LogUtil.info(TAG, "play", String.format("playing media %s", media));

			// Add the renderer to the list of current player
			RendererFactory.getInstance().addVideoRenderer(this);

			// Preloaded players were prepared earlier. Otherwise prepare here and block for up to
			// about 10 seconds.
			if ( !mPreload && mMediaPlayer != null ) {
				mMediaPlayer.prepareAsync();
				isPrepared = waitForPreparedState();
			}

			if ( isPrepared && mMediaPlayer != null && ! mIsOnError ) {

				mMediaPlayer.start();

				if (Constants.EMediaType.Streaming == mZone.getMediaType()) {
					// Streams start the buffering watchdog; videos block until the first frame has
					// played.
					new BufferingTimeoutThread(this).start();
				} else if (Constants.EMediaType.Video == mZone.getMediaType()) {
					waitForFirstFrame();
				}

			} else {            	
				// Any failure marks the zone completed so playback can move on.
				setCompleted();
				return;
			}	
		} catch (IllegalStateException ex) {
			LogUtil.error(TAG, "play", "Error=" + ex.getMessage());
			setCompleted();
		}
	}

	/**
	 * Release the Media Player
	 */
	@Override
	public void release() {
		super.release();    
		releaseMediaPlayer();
	}

	protected void releaseMediaPlayer() {

		try {    		
			// The lock serialises release between the playing thread and callbacks. Nulling the
			// field turns later calls into no-ops, but the renderer is still deregistered.
			synchronized (mMediaPlayerLock) {
				if ( mMediaPlayer != null ) {
					if (mMediaPlayer.isPlaying()){
						mMediaPlayer.stop();
					}
					mMediaPlayer.reset();
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
				// Remove the renderer to the list of current player
				RendererFactory.getInstance().removeVideoRenderer(this);
			}

		} catch (IllegalStateException ex) {
			LogUtil.error(TAG, "releaseMediaPlayer", String.format("unable to release the Media Player: %s", ex.getMessage()));
		}
	}

	public void setCompleted() {
		LogUtil.info(TAG, "setCompleted", String.format("media completed %s", mZone.getMediaPath()));
		mZone.setCompleted();
		mIsCompleted    = true;
		mIsStopped      = true;

		// Without preload the player is freed on completion. With preload it is kept and only
		// deregistered.
		if ( !mPreload ) {
			releaseMediaPlayer();
		} else {
			RendererFactory.getInstance().removeVideoRenderer(this);
		}
	}

	@Override
	public synchronized void stop()
	{
		try {
			// An errored player is not in a state that accepts stop(). The field is read once, as an
			// error callback may release the player and null it meanwhile.
			MediaPlayer player = mMediaPlayer;
			if ( player != null && player.isPlaying() && ! mIsOnError ) {
				player.stop();
			}

		} catch (IllegalStateException ex) {
			LogUtil.error(TAG, "stop", String.format("unuable to stop the Media Player: %s", ex.getMessage()));
		}

		super.stop();
	}

	protected boolean waitForPreparedState() {
		int timeout = 0;

		// Polls every 100 ms for at most 100 rounds, about 10 seconds. It ends early on error,
		// stop or interrupt.
		while ( ! mIsPrepared && ! mIsOnError && !mIsStopped)
		{
			try {
				Thread.sleep(100);
				if ((++timeout) >= 100)
					break;
			} catch (InterruptedException e)
			{
				break;
			}
		}

		// Any outcome other than a clean prepare releases the whole renderer.
		if ( !(mIsPrepared && !mIsOnError) ) {
			release();
			return false;
		}

		return true;
	}
}
