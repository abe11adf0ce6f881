/*
 * Rebuilds a render source's transition state when called. Its GLES20 calls need a current GL
 * context on the calling thread. It releases any earlier effect and copy program, then creates new
 * ones plus a framebuffer and two transition textures sized to the transition rect in pixels. Slot
 * 0 receives the previous zone's source or transparent black, and slot 1 receives the incoming
 * source. Finally it resets the transition progress and restores the default framebuffer and
 * viewport.
 */
package com.almevel.m4dplayer.objects;

import android.opengl.GLES20;

import com.almevel.m4dplayer.JZone;
import com.almevel.m4dplayer.SNormalizedRect;
import com.almevel.m4dplayer.util.Util;

import java.util.concurrent.Callable;

import data.VertexArray;
import programs.CopyProgram;

/**
 * TransitionSetupTask.java
 * Class to Set up Transition Task.
 *
 */
class TransitionSetupTask implements Callable<Void> {
	final JRenderSource target;
	final JRenderSource incomingSource;

	TransitionSetupTask(JRenderSource target, JRenderSource incomingSource) {
		this.target = target;
		this.incomingSource = incomingSource;
	}

	@Override
	public Void call() {
		// Earlier effects and programs are released before being replaced, so their GL objects are
		// freed.
		if (target.mTransition != null) {
			target.mTransition.release();
			target.mTransition = null;
		}

		if (target.mCopyProgram != null) {
			target.mCopyProgram.release();
			target.mCopyProgram = null;
		}

		target.mTransition = new TransitionEffect();
		target.mTransitionRect = target.getTransitionRect();
		target.mTransitionMatrix = target.getTransitionMatrix();

		int mainWidth, mainHeight;

		mainWidth = target.mMainView.getWidth();
		mainHeight = target.mMainView.getHeight();
		// Transition area in pixels. Example: a rect 0.5 wide on a 1920-pixel view gives 960.
		target.mTransitionWidth = (int) (target.mTransitionRect.width() * mainWidth);
		target.mTransitionHeight = (int) (target.mTransitionRect.height() * mainHeight);
		target.mTransition.setTransition(target.mZone.getTransition(), target.getCopyVertexData());

		target.mCopyProgram = new CopyProgram(Util.getContext());
		target.mCopyVertexArray = new VertexArray(target.getCopyVertexData());

		target.createFrameBuffer();
		target.createTransitionTextures(target.mTransitionWidth, target.mTransitionHeight);

		// Slot 0 of mTransitionTextures holds the outgoing content and slot 1 the incoming
		// content.
		JZone previousZone = target.getPreviousZone();
		JRenderSource previousSource = target.getPreviousSource(previousZone);

		if (previousSource != null) {
			SNormalizedRect previousOutputRect = previousZone.getOutputRect();
			// The previous source is sized by the previous zone's own output rect, not by the
			// transition rect.
			int previousRectWidth = (int) (previousOutputRect.width() * mainWidth);
			int previousRectHeight = (int) (previousOutputRect.height() * mainHeight);

			target.mPreviousTexture = target.createTexture(previousRectWidth, previousRectHeight);
			target.updateTransitionTexture(previousSource,
					previousRectWidth,
					previousRectHeight,
					target.mPreviousTexture,
					target.mTransitionTextures[0]);
		} else {
			// Previous timeline has no element: clear to transparent
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.mTransitionFrameBuffer);
			// With no previous source, slot 0 is attached to the transition framebuffer and
			// cleared to fully transparent.
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
					GLES20.GL_COLOR_ATTACHMENT0,
					GLES20.GL_TEXTURE_2D,
					target.mTransitionTextures[0],
					0);
			GLES20.glViewport(0, 0, target.mTransitionWidth, target.mTransitionHeight);
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		}

		SNormalizedRect outputRect = target.getOutputRect();
		target.mCurrentRectWidth = (int) (outputRect.width() * mainWidth);
		target.mCurrentRectHeight = (int) (outputRect.height() * mainHeight);
		target.mCurrentTexture = target.createTexture(target.mCurrentRectWidth, target.mCurrentRectHeight);
		target.updateTransitionTexture(incomingSource,
				target.mCurrentRectWidth,
				target.mCurrentRectHeight,
				target.mCurrentTexture,
				target.mTransitionTextures[1]);
		// The start time is set to the not-started marker, so this transition does not inherit the
		// previous run's timing.
		target.mTransitionProgress = 0.0f;
		target.mTransitionStartTime = JRenderSource.TRANSITION_NOT_STARTED;

		// Restores the default framebuffer and the full-view viewport, so later drawing goes to
		// the screen at full size.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, target.mMainView.getWidth(), target.mMainView.getHeight());

		return null;
	}
}
