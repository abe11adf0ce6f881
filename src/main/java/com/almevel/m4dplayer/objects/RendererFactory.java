/*
 * Builds the renderer for a zone according to its media type, and keeps two synchronized lists:
 * renderers still inside initialize, which abortAll stops and releases, and registered video
 * renderers, which can be completed or have their media players released together. createRenderer
 * returns null when the view is paused, the media type is unsupported or initialization fails.
 * abortAll always ends by releasing the video renderers' media players.
 */
package com.almevel.m4dplayer.objects;

import com.almevel.m4dplayer.JZone;
import com.almevel.m4dplayer.M4DPlayerRender;
import com.almevel.m4dplayer.M4DPlayerView;
import com.almevel.m4dplayer.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Factory creating the renderers of the zones and keeping track of the video renderers
 * 
 */
public class RendererFactory {
	

	/**
	 * Holds renderers only between their creation and the end of initialize, so abortAll can stop
	 * them.
	 */
	private List<JRenderSource> activeRenderers;

	/**
	 * Filled through addVideoRenderer, which refuses duplicates.
	 */
	private List<VideoRender> videoRenderers;
	

	private RendererFactory() {
		activeRenderers = Collections.synchronizedList(new ArrayList<>());

		videoRenderers = Collections.synchronizedList(new ArrayList<>());
	}
	
	private static RendererFactory instance = null;
	
	/**
	 * Get instance of this singleton
	 * 
	 * @return the unique factory
	 */
	public static synchronized RendererFactory getInstance() {
		// Created lazily on the first call; the synchronized method keeps two threads from making
		// two instances.
		if (instance == null)
			instance = new RendererFactory();

		return instance;
	}

	/**
	 * Abort all active renderers
	 *  Stop all active renderers
	 */
	public void abortAll() {
		if (activeRenderers.size() != 0) {
			LogUtil.error("RendererFactory", "abortRenderers",
					"Abort loading " + activeRenderers.size() + " media");

			Iterator<JRenderSource> iterator = activeRenderers.iterator();

			// The synchronized list uses itself as its lock, so holding it keeps other threads'
			// adds and removes out while each renderer is stopped, released and dropped.
			synchronized (activeRenderers) {
				while (iterator.hasNext()) {
					JRenderSource renderer = iterator.next();

					renderer.stop();
					renderer.release();
					
					iterator.remove();
				}
			}

		}
		
		// Runs even when nothing was initializing, so media players of video renderers created
		// earlier are released too.
		releaseMediaPlayers();
	}

	/**
	 * Add a new video renderer
	 */
	public void addVideoRenderer(VideoRender renderer) {
		synchronized (videoRenderers) {
			if (!videoRenderers.contains(renderer)) {
				videoRenderers.add(renderer);
			}
		}
	}

	/**
	 * For each video renderer set completion value to true
	 */
	public void completeVideoRenderers() {
		synchronized (videoRenderers) {
			LogUtil.error("RendererFactory", "completeVideoRenderers", "Complete "
					+ videoRenderers.size() + " video renderer");
			// Loops over a copy so the list can change during setCompleted without breaking the
			// iteration.
			for (VideoRender renderer : new ArrayList<VideoRender>(videoRenderers)) {
				renderer.setCompleted();
			}
		}
	}

	/**
	 * Create a renderer
	 */
	public JRenderSource createRenderer(JZone z, M4DPlayerView mainView, int width, int height) {
		JRenderSource renderer = null;
		boolean initialized = false;

		// Check first if view is paused
		if (mainView.isPaused()) {
			LogUtil.info("RendererFactory", "createRenderer", "GL View is paused, aborting.");
			return null;
		}
		
		LogUtil.verbose("RendererFactory", "createRenderer",
				String.format("Type=%s, media=%s, dimension=%dx%d",
						z.getMediaType().toString(), z.getMediaPath(),
						width, height));
		
		switch (z.getMediaType()) {
		case Image:
			renderer = new ImageRender(mainView, z);
			break;
		case Video:
		case Audio:
		case Streaming:
			boolean videopreload =  M4DPlayerRender.isVideoPreloadEnabled();

			// External mode flags the zone and uses a surface-based renderer; otherwise video goes
			// through a surface texture.
			if (M4DPlayerRender.useExternalMode()) {
				z.setExternalVideo(); // Set external video only if external mode is on
				renderer = new VideoSurfaceRender(mainView, z, videopreload);
			} else {
				renderer = new SurfaceTextureRender(mainView,z,videopreload);
			}
	    	break;
		case Text:
			renderer = new TextRender(mainView, z);
			break;
		case Web:
			// A classic web view is chosen when OpenGL mode is unsupported, when the media sets
			// the browser and the zone is external, or when the media does not set it and external
			// mode is on; e.g. OpenGL supported, browser not set by media, external mode off gives
			// WebRenderTexture.
			if(!M4DPlayerRender.openGLModeSupported() ||
					(z.isBrowserSetByMedia() && z.getExternal()) ||
					(!z.isBrowserSetByMedia() && M4DPlayerRender.useExternalMode())) {
				z.setExternal(); // Fall back to a classic web view
				renderer = new ExternalWebRender(mainView, z);
			} else {
				renderer = new WebRenderTexture(mainView, z);
			}
			break;
		default:
			LogUtil.error("RendererFactory", "createRenderer",
					          String.format("Unsupported media (%s) of type %s",
							          z.getMediaType().toString(),
							          z.getMediaType().toString()));
			return null;
		}

		// Tracked only during initialize; it is removed afterwards whether initialization
		// succeeded or not, and the contains check covers abortAll having removed it already.
		activeRenderers.add(renderer);

		initialized = renderer.initialize(width, height);

		synchronized(activeRenderers) {
			if(activeRenderers.contains(renderer))
				activeRenderers.remove(renderer);
		}

		if(initialized)
			return renderer;

		return null;
	}

	public boolean hasVideoRenderers() {
		return !videoRenderers.isEmpty();
	}
	
	/**
	 * For each video renderer release media player
	 */
	public void releaseMediaPlayers() {
		synchronized (videoRenderers) {
			LogUtil.error("RendererFactory", "releaseMediaPlayers", "Release "
					+ videoRenderers.size() + " video renderer");
			for (VideoRender renderer : new ArrayList<VideoRender>(videoRenderers)) {
				renderer.releaseMediaPlayer();
			}
		}
	}

	/**
	 * Remove a video renderer
	 */
	public void removeVideoRenderer(VideoRender renderer) {
		synchronized (videoRenderers) {
			if (videoRenderers.contains(renderer)) {
				videoRenderers.remove(renderer);
			}
		}
	}

}
