/*
 * Base renderer for web zones that drive an OffscreenWebView through the zone's life. The
 * constructor and initializationCall each post work to the UI thread and block until it finishes:
 * first creating the view, then sizing and configuring it from the zone's output rect, crop and
 * responsive settings, before a subclass creates its render target. play starts a refresh loop,
 * loads the page, waits for loading to end and sets the zone state. stop joins rendering and
 * destroys the view on the UI thread.
 */
package com.almevel.m4dplayer.objects;

import android.content.Context;

import com.almevel.m4dplayer.JZone;
import com.almevel.m4dplayer.M4DPlayerView;
import com.almevel.m4dplayer.SNormalizedRect;
import com.almevel.m4dplayer.util.LogUtil;

/**
 * WebRenderer.java
 * Class to render of zone web.
 *
 */
public abstract class WebRenderer extends JRenderSource {
	/**
	 * Set on the UI thread, read by the player and refresh threads, and nulled by stop, hence
	 * volatile.
	 */
	protected volatile OffscreenWebView webView = null;
	protected Context context = null;

	protected abstract void createRenderTarget(int mainWidth, int mainHeight, int renderWidth, int renderHeight);

	public WebRenderer(M4DPlayerView view, JZone zone) {
		super(view, zone);

		context = mMainView.getContext().getApplicationContext();

		// The view is created on the UI thread. The monitor is held before posting so the notify
		// cannot be missed, and the constructor blocks until the view exists.
		final Object webSurfaceReady = new Object();

		synchronized (webSurfaceReady) {
			mMainView.post(() -> {
				synchronized (webSurfaceReady) {
					webView = new OffscreenWebView(context, mZone);
					webSurfaceReady.notify();
				}
			});

			try {
				webSurfaceReady.wait();
			} catch (InterruptedException e) {
				// Do nothing
			}
		}
	}

	/**
	 * Subclass hooks: onRelease runs on the UI thread before the view is destroyed, and onRefresh
	 * runs before each refresh check.
	 */
	public void onRelease() {}

	public void onRefresh() {}

	private void applyShowingDelay() {
		int delay = mZone.getShowingDelay();

		// The delay is in milliseconds, and zero or negative skips it.
		if (delay > 0) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException ignored) {
			}
		}
	}

	private void startRefreshLoop() {
		// Polls every 500 ms on its own thread, posting a refresh to the UI thread each time. It
		// ends once stop nulls webView or the client is aborted.
		new Thread(() -> {
			OffscreenWebView view;
			while ((view = webView) != null && !view.isClientAborted()) {
				mMainView.post(() -> {
					onRefresh();
					if (webView != null) {
						webView.reloadIfChanged();
					}
				});
				try {
					Thread.sleep(500L);
				} catch (InterruptedException ignored) {
				}
			}
		}).start();
	}

	@Override
	public boolean initializationCall(int mainWidth, int mainHeight) {
		super.initializationCall(mainWidth, mainHeight);

		String url = mZone.getBrowserUrl();
		if (url == null || url.isEmpty()) {
			LogUtil.error("WebRenderer", "initializationCall", "Some web zone has no URL");
			return false;
		}

		SNormalizedRect outputRect = mZone.getOutputRect();

		// Example: a 1920x1080 main view with a 0.5x0.5 output rect gives a 960x540 surface.
		int surfaceWidth = Math.round(mainWidth * outputRect.width());
		int surfaceHeight = Math.round(mainHeight * outputRect.height());
		float responsiveScale = 1.0f;

		// Cropped zones render at the full zone resolution. Responsive zones keep the output size
		// and zoom the page to fit: 960 wide with a 1920 resolution gives a scale of 0.5, or an
		// initial scale of 50.
		if (mZone.isCropped()) {
			surfaceWidth = mZone.getResolutionWidth();
			surfaceHeight = mZone.getResolutionHeight();
		} else if (mZone.isResponsive()) {
			// When in responsive mode, the web content will depend on the webview aspect ratio
			responsiveScale = (float) surfaceWidth / mZone.getResolutionWidth();
		}

		// Set up the web view on the UI thread
		final int renderWidth = surfaceWidth;
		final int renderHeight = surfaceHeight;
		final int renderZoom = (int) (responsiveScale * 100);
		final Object webViewReady = new Object();

		synchronized (webViewReady) {
			mMainView.post(() -> {
				synchronized (webViewReady) {
					webView.setupWebView(url, renderWidth, renderHeight, renderZoom);
					webViewReady.notify();
				}
			});

			try {
				webViewReady.wait();
			} catch (InterruptedException e) {
				// Do nothing
			}
		}

		createRenderTarget(mainWidth, mainHeight, surfaceWidth, surfaceHeight);

		return true;
	}

	public boolean isPageLoadDone() {
		// Page loading is done when webView was destroyed or client is done
		return webView == null || webView.isClientDone();
	}

	@Override
	public void play() {
		super.play();

		startRefreshLoop();
		mMainView.post(() -> webView.loadPage());

		// Set the state to running as soon as we can.
		synchronized (webView) {
			// Polls in 20 ms steps until the page has loaded.
			while (! webView.isClientReady()) {
				try {
					webView.wait(20);
				} catch (InterruptedException e) {
					// Do nothing
				}
			}

			webView.notify();

			// A load error or a redirect to a blank page completes the zone. WebRenderTexture
			// leaves setting the running state to its render thread's first frame after
			// requestRun.
			if (webView.isClientDone() || webView.isClientIdle()) {
				mZone.setCompleted();
			} else if (! (this instanceof WebRenderTexture)) {
				mZone.setRunning();
			}
		}

		applyShowingDelay();
		webView.requestRun();
	}

	@Override
	public void stop() {
		super.stop();

		if (webView != null) {
			// The render thread is joined before the view is destroyed, so no frame is drawn into
			// a destroyed view.
			webView.stopRendering();
		}

		// Teardown runs on the UI thread, and nulling webView also ends the refresh loop.
		mMainView.post(() -> {
			onRelease();

			if (webView != null) {
				webView.stopClient();
				webView.destroyView();
				webView.destroy();
				webView = null;
			}
		});
	}
}
