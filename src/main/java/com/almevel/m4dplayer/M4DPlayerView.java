package com.almevel.m4dplayer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.almevel.m4dplayer.util.LogUtil;

/**
 * An OpenGL Surface View for the Rendering of the current Design.
 * It defines the needed EGL Context and provide basic Lifecycle management
 */
public class M4DPlayerView extends GLSurfaceView {

	/**
	 * Points to the most recently initialised view and is never cleared.
	 */
	private static M4DPlayerView instance = null;

	private EglContextFactory contextFactory;

	/**
	 * Volatile because waitForOpenGL reads it from other threads; each initRenderer resets it to
	 * false.
	 */
	static volatile boolean glReady = false;

	private volatile boolean stopRendering = false;
	private boolean paused = false;

	private RelativeLayout layout;

	/**
	 * Creates a new instance of M4DPlayerView, a view specifically for rendering the current Design.
	 *
	 * @param context A valid context.
	 * @param attrs   The attributes specific for this instance.
	 */
	public M4DPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LogUtil.info("M4DPlayerView", "M4DPlayerView", "M4DPlayerView creation (with attrs)");

		// Skipped in the layout editor, where no GL renderer can run.
		if (!this.isInEditMode()) {
			initRenderer();
		}
	}

	/**
	 * Initializes this view with this context factory and a renderer
	 */
	private void initRenderer() {

		LogUtil.info("M4DPlayerView", "initRenderer", "Renderer initialisation");
		glReady = false;
		instance = this;
		this.contextFactory = new EglContextFactory(this);
		this.setEGLContextFactory(this.contextFactory);
		this.setEGLContextClientVersion(2);

		// The custom config chooser is not used on x86
		if (!android.os.Build.CPU_ABI.equals("x86")) {
			this.setEGLConfigChooser(new MultisampleConfigChooser());
		}

		// A translucent format with the surface on top of the window lets content behind the GL
		// surface show through.
		this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		this.setZOrderOnTop(true);
		this.setRenderer(new M4DPlayerRender(this));
		this.setKeepScreenOn(true);
	}

	public static M4DPlayerView getInstance() {
		return instance;
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * Blocks until GL is ready or rendering stops. It rechecks every second even without a notify
	 * and keeps waiting after an interrupt. Returns false only if rendering was stopped.
	 */
	public boolean waitForOpenGL() {
		synchronized (this.contextFactory) {
			while (!glReady && !stopRendering) {
				try {
					this.contextFactory.wait(1000);
				} catch (InterruptedException e) {
					LogUtil.error("M4DPlayerView", "waitForOpenGL", "Error=" + e.getMessage());
				}
			}
			return !stopRendering;
		}
	}

	public RelativeLayout getLayout() {
		return layout;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Setting stopRendering releases threads blocked in waitForOpenGL within one second.
		stopRendering = true;
		paused = true;
		LogUtil.info("M4DPlayerView", "onPause", "view paused (stopping the rendering thread, `M4DPlayerRender.onDrawFrame` will not be called)");
	}

	@Override
	public void onResume() {
		super.onResume();
		stopRendering = false;
		paused = false;
		LogUtil.info("M4DPlayerView", "onResume", "view resumed");
	}

	public void setLayout(RelativeLayout layout) {
		this.layout = layout;
	}
}
