package com.almevel.m4dplayer.objects;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.almevel.m4dplayer.JZone;
import com.almevel.m4dplayer.M4DPlayerView;
import com.almevel.m4dplayer.SNormalizedRect;
import com.almevel.m4dplayer.util.Util;

public class ExternalWebRender extends WebRenderer
{
	private View externalView = null;
	private RelativeLayout.LayoutParams layoutParams = null;

	/**
	 * Using classic webview instead of webview on texture
	 *
	 * @param mainView
	 * @param zone
	 */
	public ExternalWebRender(M4DPlayerView mainView, JZone zone)
	{
		super(mainView, zone);
		mZone.setExternal();
	}

	@Override
	protected void createRenderTarget(int width, int height, int texWidth, int texHeight)
	{
		// Lock used to wait for the UI thread task below
		Object lock = new Object();

		// The lock is taken before posting, so the UI task cannot notify before this thread is
		// waiting; wait() releases the lock for it.
		synchronized(lock)  // Entering critical section
		{
			mMainView.post(() ->
			{
				synchronized(lock)
				{
					// When the zone is cropped, draw the web view through a buffered view
					if(mZone.isCropped()) {
						externalView = new BufferedLabelView(Util.getContext(), webView);
					}
					//External view implementation
					else {
						externalView = webView;
					}

					SNormalizedRect nRect = mZone.getOutputRect();
					// Example: surface 1920x1080 with rect left 0.25, top 0.5, width 0.5, height
					// 0.25 gives a 960x270 view with margins 480,540.
					int w = Math.round(width * nRect.width());
					int h = Math.round(height * nRect.height());
					int x = Math.round(width * nRect.left);
					int y = Math.round(height * nRect.top);

					layoutParams = new RelativeLayout.LayoutParams(w, h);
					layoutParams.setMargins(x, y, 0 ,0);

					lock.notify();
				}
			});

			try
			{
				// On interrupt this returns whether or not the UI task has run.
				lock.wait();    // Notify() by the above main UI task
			}
			catch(InterruptedException ex)
			{
				// Someone has tried to wake-up the current thread, interrupt() ...no problem.
			}
		}
	}

	/**
	 * Add the external view to the layout
	 */
	@Override
	public void addToLayout()
	{
		mMainView.post(() -> {
			// Added at the current child count so it sits above the views already in the layout.
			mMainView.getLayout().addView(externalView, mMainView.getLayout().getChildCount(), layoutParams);
		});
		super.addToLayout();
	}

	/**
	 * Refresh the external view
	 */
	@Override
	public void onRefresh()
	{
		// Invalidate external view only if it is drawn on the buffer
		if(mZone.isCropped()) {
			// when web pages is cropped, we must invalidate its content drawn on the canvas buffer
			if(externalView!=null) externalView.postInvalidate();
		}

		// Keeps the zone at least running while a run is requested and the client has not
		// finished.
		if(webView!=null && webView.isRunRequested() && !webView.isClientDone())
			mZone.ensureAtLeastRunning();
	}

	/**
	 * Removed given externalView from Layout
	 */
	@Override
	public void onRelease()
	{
		// Detaches the view from whichever parent holds it, if any.
		ViewGroup oldParent = (ViewGroup)externalView.getParent();
		if(oldParent != null) oldParent.removeView(externalView);
		externalView = null;

	}
}
