/*
 * WebView that is never shown on screen but is drawn into a Surface by its own thread.
 * setupWebView sizes the view, configures its settings and installs a WebRenderClient, and
 * loadPage then loads the stored URL. startRendering starts a loop that draws the view into the
 * surface about every 16 ms and marks the zone running on the first frame after requestRun.
 * stopRendering ends and joins that loop. The isClient* queries report the client's load state,
 * and stopClient and destroyView tear the page down.
 */
package com.almevel.m4dplayer.objects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.Surface;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.almevel.m4dplayer.Constants.EStatus;
import com.almevel.m4dplayer.JZone;

/**
 * OffscreenWebView.java
 * Web view rendered offscreen to a surface.
 *
 */
class OffscreenWebView extends WebView {
	private WebRenderClient client;
	private String url;
	protected JZone zone;
	private Thread renderThread;
	/**
	 * Set by stopRendering and read by the render thread, hence volatile. It is never cleared, so
	 * once stopped, an instance neither renders nor auto-reloads again.
	 */
	private volatile boolean stopping = false;
	/**
	 * Static, so draws from every instance's render thread run one at a time.
	 */
	private static final Object drawLock = new Object();
	/**
	 * Set by requestRun and consumed by updateRunningStatus on the render thread.
	 */
	private boolean readyToRun = false;

	/********************************************************************************/
	/* Initialization								*/
	/********************************************************************************/

	public OffscreenWebView(Context context, JZone zone) {
		super(context);

		this.zone = zone;
		this.url = null;
		this.client = null;
		this.renderThread = null;
	}

	/********************************************************************************/
	/* Rendering code								*/
	/********************************************************************************/

	private void drawToSurface(Surface surface) {
		Canvas canvas = null;
		try {
			// lockCanvas(null) locks the whole surface. If it throws, canvas stays null and the
			// finally block skips the unlock.
			canvas = surface.lockCanvas(null);
			// Widget zones clear to transparent first, so the previous frame's pixels do not show
			// through the page's transparent background.
			if (zone.getTypeWidget()) {
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			}
			synchronized (drawLock) {
				super.draw(canvas);
			}
		} finally {
			if (canvas != null) {
				surface.unlockCanvasAndPost(canvas);
			}
		}
	}

	private void updateRunningStatus() {
		// Runs once per requestRun. After the first frame drawn following the request, the zone is
		// marked running unless it has already completed, and the flag is cleared.
		if (readyToRun && zone.getStatus() != EStatus.Complete) {
			zone.setRunning();
			readyToRun = false;
		}
	}

	/**
	 * Sleeps off the rest of a 16 ms frame budget, about 60 frames per second. Example: a frame
	 * taking 4,500,000 ns leaves 11,500,000 ns, which integer division turns into an 11 ms sleep.
	 * A frame over 16 ms does not sleep.
	 */
	private void throttleFrame(long frameStart) throws InterruptedException {
		long frameDuration = System.nanoTime() - frameStart;
		long frameTime = 16_000_000L;
		long remaining = frameTime - frameDuration;
		if (remaining > 0)
			Thread.sleep(remaining / 1_000_000L);
	}

	/********************************************************************************/
	/* Public methods								*/
	/********************************************************************************/

	public boolean isClientIdle() {
		return client == null || client.isRedirectedToBlank();
	}

	public boolean isClientAborted() {
		return client != null && client.isAborted();
	}

	public boolean isClientReady() {
		return client != null && client.isPageLoaded();
	}

	public boolean isClientDone() {
		// Done means no client was set up, or the page failed to load.
		return client == null || client.isLoadError();
	}

	public boolean isRunRequested() { return readyToRun; }

	public void loadPage() {
		loadUrl(url);
	}

	public void stopClient() {
		if (client != null) {
			client.abort();
		}
	}

	public void requestRun() { readyToRun = true; }

	/**
	 * Blocks the caller until the render thread finishes its current frame and sees the flag. An
	 * interrupted join is logged, and the thread reference is kept.
	 */
	public void stopRendering() {
		stopping = true;
		try {
			if (renderThread != null) {
				renderThread.join();
				renderThread = null;
			}
		} catch (InterruptedException e) {
			Log.e("WebView", "setStopping(): unable to join rendering thread: "
					+ e.getMessage());
		}
	}

	public void setupWebView(String url, int width, int height, int initialScale) {
		setLayoutParams(new ViewGroup.LayoutParams(width, height));
		// The view is never attached to a window, so layout is called directly to give it the
		// requested size before drawing.
		layout(0, 0, width, height);
		setMinimumWidth(width);
		setMinimumHeight(height);
		setInitialScale(initialScale);

		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setDatabaseEnabled(true);
		// Media in the page may autoplay, since the offscreen view never receives user input.
		settings.setMediaPlaybackRequiresUserGesture(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		if (zone.getTypeWidget()) {
			setBackgroundColor(Color.TRANSPARENT);
		}
		client = new WebRenderClient(this, zone);
		setWebViewClient(client);
		setWebChromeClient(new WebChromeClient());
		this.url = url;
		// Handle special "local file" case
		if (this.url != null && !this.url.isEmpty() && this.url.startsWith("/")) {
			this.url = "file://"
					+ this.url.replace("#", "%23");
		}
	}

	// Renders the page to the given surface on a dedicated thread.
	public void startRendering(Surface surface) {
		// Each pass draws the surface, checks the running request, then throttles, until stopping
		// is set. Any exception ends the loop, is logged, and leaves the thread's interrupt flag
		// set.
		renderThread = new Thread(() -> {
			try {
				while (!stopping) {
					long timeStamp = System.nanoTime();
					drawToSurface(surface);
					updateRunningStatus();
					throttleFrame(timeStamp);
				}
			} catch (Exception e) {
				Thread.currentThread().interrupt();
				Log.e("WebView", "Unexpected error during rendering", e);
			}
		});
		renderThread.start();
	}

	/********************************************************************************/
	/* WebView specific methods							*/
	/********************************************************************************/

	@Override
	public void onDraw(Canvas canvas) {
		// External widget zones get a white background painted under the page.
		if (zone.getExternal() && zone.getTypeWidget()) {
			canvas.drawColor(Color.WHITE);
		}
		try {
			// Runtime errors while drawing are logged and swallowed, so one failing frame does not
			// end the render loop that calls draw.
			super.onDraw(canvas);
		} catch (RuntimeException e) {
			Log.e("WebView", "RuntimeException while drawing web page offscreen: "
					+ e.getMessage());
		}
	}

	/********************************************************************************/
	/* Cleanup code									*/
	/********************************************************************************/

	public void destroyView() {
		// Assumes setupWebView has run, since client is dereferenced without a null check.
		client.abort();
		stopLoading();
		removeAllViews();
		clearHistory();
		clearCache(true);
	}

	/********************************************************************************/
	/* Update management								*/
	/********************************************************************************/

	public void reloadIfChanged() {
		// Don't try to force refresh if stopping
		if (! stopping) {
			// Reloads only when the zone reports that its data source changed. WebRenderer's
			// refresh loop calls this every 500 ms.
			if (zone.checkDataSourceHasChanged()) {
				this.reload();
			}
		}
	}
}
