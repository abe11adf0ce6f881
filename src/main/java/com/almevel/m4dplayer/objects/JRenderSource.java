package com.almevel.m4dplayer.objects;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;

import com.almevel.m4dplayer.Constants;
import com.almevel.m4dplayer.JZone;
import com.almevel.m4dplayer.M4DPlayerView;
import com.almevel.m4dplayer.SNormalizedRect;
import com.almevel.m4dplayer.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import data.VertexArray;
import programs.CopyProgram;

/**
 * The source that renders one zone of a sequence item. The engine creates it through
 * M4DPlayerRender.addSource, plays, stops and releases it; M4DPlayerRender draws it on the GL
 * thread. Vertex data is a unit quad that getTransformation places on the slide.
 */
public abstract class JRenderSource {
	private static final String TAG = "JRenderSource";

	/**
	 * Start time of a transition that has not started yet.
	 */
	static final long TRANSITION_NOT_STARTED = 4294967295L;

	/**
	 * Sources initialized and not released since, so a transition can find the source of the
	 * previous zone.
	 */
	private static final List<JRenderSource> sources = new ArrayList<>();

	protected JZone mZone;
	protected M4DPlayerView mMainView;
	boolean isInitialized = false;

	// Native pointer on the engine's source
	private int mNativePointer = 0;
	private boolean mRendered = false;
	private boolean mAddedToLayout = false;
	private FutureTask<Void> mInitTask = null;

	// Zone transition: the outgoing content in texture 0, the incoming source in texture 1
	TransitionEffect mTransition = null;
	CopyProgram mCopyProgram = null;
	VertexArray mCopyVertexArray = null;
	SNormalizedRect mTransitionRect = null;
	float[] mTransitionMatrix = null;
	int mTransitionWidth = 0;
	int mTransitionHeight = 0;
	int mTransitionFrameBuffer = 0;
	int[] mTransitionTextures = { 0, 0 };
	int mPreviousTexture = 0;
	int mCurrentTexture = 0;
	int mCurrentRectWidth = 0;
	int mCurrentRectHeight = 0;
	public float mTransitionProgress = 1.0f;
	long mTransitionStartTime = TRANSITION_NOT_STARTED;

	public JRenderSource(M4DPlayerView mainView, JZone zone) {
		mMainView = mainView;
		mZone = zone;
	}

	public JZone getZone() {
		return mZone;
	}

	public void setNativePointer(int nativePointer) {
		mNativePointer = nativePointer;
	}

	// Index of the sequence item the engine plays this source in
	public native long getItemIndex();

	/**
	 * A source is drawn while the player runs and its zone is running or in transition.
	 */
	public boolean shouldBeRendered(int playerNativePointer, long slideDuration) {
		Constants.EStatus status = mZone.getStatus();
		return playerNativePointer != 0
				&& (status == Constants.EStatus.Running || status == Constants.EStatus.Transition);
	}

	public void setRendered() {
		mRendered = true;
	}

	public boolean isAddedToLayout() {
		return mAddedToLayout;
	}

	public void addToLayout() {
		mAddedToLayout = true;
	}

	/**
	 * Initializes the source on a thread of its own, which stop() can interrupt, and waits for it.
	 * Subclasses wait in initializationCall for tasks they queue on the GL thread, so this must
	 * not run on the GL thread.
	 */
	public boolean initialize(int width, int height) {
		FutureTask<Void> task = new FutureTask<>(new RenderInitTask(this, width, height));
		synchronized (this) {
			mInitTask = task;
		}
		new Thread(task, "RenderInitTask").start();

		try {
			task.get();
		} catch (InterruptedException | ExecutionException | CancellationException e) {
			LogUtil.error(TAG, "initialize", "Initialization aborted: " + mZone.getMediaPath());
			isInitialized = false;
		}

		if (isInitialized) {
			synchronized (sources) {
				sources.add(this);
			}
		}

		return isInitialized;
	}

	protected boolean initializationCall(int width, int height) {
		return true;
	}

	public void play() {
	}

	public void stop() {
		synchronized (this) {
			if (mInitTask != null) {
				mInitTask.cancel(true);
			}
		}
	}

	public void release() {
		synchronized (sources) {
			sources.remove(this);
		}

		if (mTransition != null || mCopyProgram != null) {
			mMainView.queueEvent(this::releaseTransition);
		}
	}

	public boolean isCompleted() {
		return false;
	}

	// Current duration of the media in ms, 0 when the media has none
	public int getCurrentDuration() {
		return 0;
	}

	public void draw(float[] modelMatrix) {
	}

	public void updateCoordinates() {
	}

	public SNormalizedRect getTextureRect() {
		return mZone.getTextureRect();
	}

	public SNormalizedRect getOutputRect() {
		return mZone.getOutputRect();
	}

	/**
	 * Places the unit quad on the output rectangle of a slide of the given size in pixels.
	 */
	public float[] getTransformation(int slideWidth, int slideHeight) {
		SNormalizedRect rect = getOutputRect();
		float[] matrix = new float[16];

		Matrix.setIdentityM(matrix, 0);
		Matrix.translateM(matrix, 0, rect.left * slideWidth, rect.top * slideHeight, 0f);
		Matrix.scaleM(matrix, 0, rect.width() * slideWidth, rect.height() * slideHeight, 1f);

		return matrix;
	}

	/**
	 * The unit quad as a triangle strip of (x, y, s, t) vertices, textured by getTextureRect.
	 */
	public float[] getVertexData() {
		SNormalizedRect t = getTextureRect();

		return new float[] {
				0f, 1f, t.left, t.bottom,
				0f, 0f, t.left, t.top,
				1f, 1f, t.right, t.bottom,
				1f, 0f, t.right, t.top
		};
	}

	/**
	 * The unit quad as a triangle strip of (x, y, r, g, b, a) vertices of one colour.
	 */
	public float[] getColorVertexData(float red, float green, float blue, float alpha) {
		return new float[] {
				0f, 1f, red, green, blue, alpha,
				0f, 0f, red, green, blue, alpha,
				1f, 1f, red, green, blue, alpha,
				1f, 0f, red, green, blue, alpha
		};
	}

	// ===========================================================
	// Zone transition
	// ===========================================================

	/**
	 * Queues the setup of the zone's transition on the GL thread, from the previous content of the
	 * zone to this source.
	 */
	public void prepareTransition() {
		mMainView.queueEvent(new FutureTask<>(new TransitionSetupTask(this, this)));
	}

	/**
	 * Draws the transition into the given texture through the given frame buffer.
	 */
	public void renderTransition(int frameBuffer, int texture) {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
				GLES20.GL_TEXTURE_2D, texture, 0);
		renderTransition();
	}

	/**
	 * Draws the transition at its progress; it starts at the first call and lasts one second.
	 */
	public void renderTransition() {
		long now = SystemClock.elapsedRealtime();

		if (mTransitionStartTime == TRANSITION_NOT_STARTED) {
			mTransitionStartTime = now;
		}
		mTransitionProgress = Math.min(1.0f, (now - mTransitionStartTime) / 1000f);

		mTransition.draw(mTransitionMatrix, mTransitionTextures[0], mTransitionTextures[1], mTransitionProgress);
	}

	SNormalizedRect getTransitionRect() {
		return getOutputRect();
	}

	/**
	 * Places the unit quad on the transition rectangle, in normalized device coordinates.
	 */
	float[] getTransitionMatrix() {
		return rectMatrix(mTransitionRect, new SNormalizedRect(0f, 0f, 1f, 1f));
	}

	/**
	 * The unit quad as (x, y, s, t) vertices over a whole texture drawn through a frame buffer,
	 * whose rows run bottom to top.
	 */
	float[] getCopyVertexData() {
		return new float[] {
				0f, 1f, 0f, 0f,
				0f, 0f, 0f, 1f,
				1f, 1f, 1f, 0f,
				1f, 0f, 1f, 1f
		};
	}

	JZone getPreviousZone() {
		return mZone.getSequenceZone();
	}

	JRenderSource getPreviousSource(JZone previousZone) {
		if (previousZone == null)
			return null;

		synchronized (sources) {
			for (JRenderSource source : sources) {
				if (source != this && source.mZone.getNativePointer() == previousZone.getNativePointer())
					return source;
			}
		}
		return null;
	}

	void createFrameBuffer() {
		int[] frameBuffers = new int[1];
		GLES20.glGenFramebuffers(1, frameBuffers, 0);
		mTransitionFrameBuffer = frameBuffers[0];
	}

	void createTransitionTextures(int width, int height) {
		mTransitionTextures = new int[] { createTexture(width, height), createTexture(width, height) };
	}

	/**
	 * An empty RGBA texture of the given size.
	 */
	int createTexture(int width, int height) {
		int[] textures = new int[1];

		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
				GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		return textures[0];
	}

	/**
	 * Draws the source into texture, a width x height picture of its output rectangle, then copies
	 * that into its place in the transition texture target.
	 */
	void updateTransitionTexture(JRenderSource source, int width, int height, int texture, int target) {
		float[] matrix = new float[16];

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mTransitionFrameBuffer);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
				GLES20.GL_TEXTURE_2D, texture, 0);
		GLES20.glViewport(0, 0, width, height);
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		Matrix.orthoM(matrix, 0, 0f, 1f, 1f, 0f, -1f, 1f);
		source.draw(matrix);

		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
				GLES20.GL_TEXTURE_2D, target, 0);
		GLES20.glViewport(0, 0, mTransitionWidth, mTransitionHeight);
		mCopyProgram.useProgram();
		mCopyProgram.setUniforms(rectMatrix(source.getOutputRect(), mTransitionRect), texture);
		mCopyVertexArray.setVertexAttribPointer(0, mCopyProgram.getPositionAttributeLocation(), 2, 16);
		mCopyVertexArray.setVertexAttribPointer(2, mCopyProgram.getTextureCoordinatesAttributeLocation(), 2, 16);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * Places the unit quad on rect, in normalized device coordinates of the frame rectangle.
	 */
	private static float[] rectMatrix(SNormalizedRect rect, SNormalizedRect frame) {
		float[] projection = new float[16];
		float[] model = new float[16];
		float[] matrix = new float[16];

		Matrix.orthoM(projection, 0, frame.left, frame.right, frame.bottom, frame.top, -1f, 1f);
		Matrix.setIdentityM(model, 0);
		Matrix.translateM(model, 0, rect.left, rect.top, 0f);
		Matrix.scaleM(model, 0, rect.width(), rect.height(), 1f);
		Matrix.multiplyMM(matrix, 0, projection, 0, model, 0);

		return matrix;
	}

	private void releaseTransition() {
		if (mTransition != null) {
			mTransition.release();
			mTransition = null;
		}

		if (mCopyProgram != null) {
			mCopyProgram.release();
			mCopyProgram = null;
		}

		GLES20.glDeleteTextures(2, mTransitionTextures, 0);
		GLES20.glDeleteTextures(2, new int[] { mPreviousTexture, mCurrentTexture }, 0);
		GLES20.glDeleteFramebuffers(1, new int[] { mTransitionFrameBuffer }, 0);
	}
}
