/*
 * Renders an offscreen web page into the GL scene through a texture. createRenderTarget, run on
 * the GL thread while the caller waits, makes a GL texture, a SurfaceTexture and Surface over it,
 * a shader program and a vertex array. play hands the Surface to the web view's render thread.
 * Each draw latches the newest frame into the texture and draws it as a four-vertex strip with the
 * zone's alpha. release deletes these GL resources on the GL thread.
 */
package com.almevel.m4dplayer.objects;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import com.almevel.m4dplayer.Constants.EStatus;
import com.almevel.m4dplayer.JZone;
import com.almevel.m4dplayer.M4DPlayerView;
import com.almevel.m4dplayer.SNormalizedRect;
import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;

import data.VertexArray;
import programs.ExternalTextureProgram;

/**
 * WebRenderTexture.java
 * Class to render of webView from texture.
 *
 */
public class WebRenderTexture extends WebRenderer {
	private VertexArray vertexArray = null;
	private ExternalTextureProgram program = null;
	private int textureId = 0;
	private SurfaceTexture surfaceTexture = null;
	private Surface surface = null;
	private float alpha = 1.0f;


	public WebRenderTexture(M4DPlayerView view, JZone zone) {
		super(view, zone);

		this.alpha = zone.getAlpha();
	}

	@Override
	public void createRenderTarget(int mainWidth, int mainHeight, int renderWidth, int renderHeight) {
		// The caller holds the monitor before queueing, so the GL thread's notify cannot run until
		// wait releases it. The caller blocks until the texture, surface and program exist.
		final Object webOffscreenReady = new Object();

		synchronized (webOffscreenReady) {
			mMainView.queueEvent(() -> {
				synchronized (webOffscreenReady) {
					int[] tmp = new int[1];
					GLES20.glGenTextures(1, tmp, 0);
					textureId = tmp[0];
					// Frames drawn into surface by the web view's render thread arrive in this
					// texture.
					surfaceTexture = new SurfaceTexture(textureId);
					surfaceTexture.setDefaultBufferSize(renderWidth, renderHeight);
					surface = new Surface(surfaceTexture);

					// One transparent frame is posted, so the texture holds defined content before
					// the page first renders.
					Canvas canvas = surface.lockCanvas(null);
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					surface.unlockCanvasAndPost(canvas);

					// Prepare drawing resources
					program = new ExternalTextureProgram(Util.getContext());
					vertexArray = new VertexArray(getVertexData());

					// Request the caller to resume execution
					webOffscreenReady.notify();
				}
			});

			try {
				webOffscreenReady.wait();
			} catch (InterruptedException e) {
				// Do nothing
			}
		}
	}

	private void bindVertexAttributes() {
		// Interleaved layout: two position floats at offset 0, then two texture-coordinate floats
		// at offset 2, with a 16-byte (four-float) stride per vertex.
		vertexArray.setVertexAttribPointer(0, program.getPositionAttributeLocation(), 2, 16);
		vertexArray.setVertexAttribPointer(2, program.getTextureCoordinatesAttributeLocation(), 2, 16);
	}

	@Override
	public void draw(float[] pixelMatrix) {
		super.draw(pixelMatrix);

		// Nothing is drawn once stop has cleared the web view.
		if (webView == null) {
			return;
		}

		try {
			// updateTexImage latches the latest frame posted to the surface, and must run on the
			// GL thread that owns the texture.
			surfaceTexture.updateTexImage();
			program.useProgram();
			program.setUniforms(pixelMatrix, textureId, alpha);
			bindVertexAttributes();
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		} catch (Exception e) {
			LogUtil.error("WebRenderTexture", "draw", String.format("unable to render WebRenderTexture: %s", e.getMessage()));
		}
	}

	@Override
	public SNormalizedRect getTextureRect() {
		SNormalizedRect crop = new SNormalizedRect(0.0f, 0.0f, 1.0f, 1.0f);

		if (mZone.isCropped()) {
			// Crop pixels are normalized by the zone resolution. Example: a left crop of 192 with
			// a resolution width of 1920 gives 0.1.
			crop.left = mZone.getCropping().left / (float)mZone.getResolutionWidth();
			crop.right = mZone.getCropping().right / (float)mZone.getResolutionWidth();
			crop.top = mZone.getCropping().top / (float)mZone.getResolutionHeight();
			crop.bottom = mZone.getCropping().bottom / (float)mZone.getResolutionHeight();
		}

		return crop;
	}

	@Override
	public void play() {
		super.play();

		// Start the rendering thread unless the zone is already complete
		if (mZone.getStatus() != EStatus.Complete) {
			// Rendering targets the surface made by createRenderTarget.
			webView.startRendering(surface);
		}
	}

	@Override
	public void release() {
		super.release();

		// GL objects are deleted on the GL thread, after the base release has run.
		mMainView.queueEvent(() -> {
			if (textureId != 0) {
				int[] tmp = { textureId };
				GLES20.glDeleteTextures(1, tmp, 0);
			}

			if (program != null) {
				program.release();
			}

			if (surfaceTexture != null) {
				surfaceTexture.release();
			}

			if (surface != null) {
				surface.release();
			}
		});
	}

	@Override
	public void updateCoordinates() {
		super.updateCoordinates();
		// Needs createRenderTarget to have created vertexArray first.
		vertexArray.updateBuffer(getVertexData());
	}
}
