package com.almevel.m4dplayer.objects;

import static android.opengl.GLES20.*;

import android.graphics.Color;

import com.almevel.m4dplayer.Constants.ELabelType;
import com.almevel.m4dplayer.JZone;
import com.almevel.m4dplayer.M4DPlayerView;
import com.almevel.m4dplayer.SNormalizedRect;
import com.almevel.m4dplayer.util.FrameRateCounter;
import com.almevel.m4dplayer.util.LogUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import data.VertexArray;
import programs.BorderProgram;
import programs.ImageProgram;

public class TextRender extends JRenderSource {

	/**
	 * This class renders a text label through an OpenGL texture
	 *  
	 */

	private ByteBuffer labelBuffer = null;

	private SNormalizedRect outputRect;
	/**
	 * scratchVertexData is reused every frame for the vertex data with shifted texture
	 * coordinates, so nothing is allocated per frame.
	 */
	private float[] lastImageVertexData = new float[16];
	private float[] scratchVertexData = new float[16];

	private float bgAlpha, bgRed, bgGreen, bgBlue;
	int labelTextureWidth = 0;
	int labelTextureHeight= 0;

	private boolean labelDrawn = false;
	private float lastLabelStart = 0;

	private float scrollOffset = 0;

	VertexArray imageVertices;
	VertexArray colorVertices;

	int[] textureId = new int[1];

	ImageProgram imageShader;
	BorderProgram colorShader;

	private FrameRateCounter fpsCounter = new FrameRateCounter("TextRender", "Text FPS");


	public TextRender(M4DPlayerView mainView, JZone zone) {
        super(mainView, zone);
		scrollOffset = 0f;
	}

	private void bindColorData() {
		// Relate vertexPoints to the the shader attribute vPosition.
		colorVertices.setVertexAttribPointer(0, colorShader.getPositionAttributeLocation(),
				2, 24);
		// Each colour vertex is 6 floats (x, y, r, g, b, a), giving a 24-byte stride with colour
		// starting at float 2.
		colorVertices.setVertexAttribPointer(2, colorShader.getColorAttributeLocation(),
				4, 24);
	}

	private void bindImageData() {
		// Relate vertexPoints to the the shader attribute vPosition.
		imageVertices.setVertexAttribPointer(0, imageShader.getPositionAttributeLocation(),
				2, 16);
		// Each image vertex is 4 floats (x, y, s, t), giving a 16-byte stride with texture
		// coordinates starting at float 2.
		imageVertices.setVertexAttribPointer(2, imageShader.getTextureCoordinatesAttributeLocation(),
				2, 16);
	}

	final float[] getColorVertexData() {
		return getColorVertexData(bgRed, bgGreen, bgBlue, bgAlpha);
	}

	final float[] getImageVertexData() {
		return getVertexData();
	}

	/**
	 * Upload the label tile to the texture
	 * 
	 * @param labelBuffer
	 *            The buffer containing the label to draw
	 * @param textureId
	 *            The texture where to upload the texture
	 */
	private void uploadLabelTexture(ByteBuffer labelBuffer, int textureId) {

		// Enable bilinear texture filtering
		glBindTexture(GL_TEXTURE_2D, textureId);

		glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, labelTextureWidth, labelTextureHeight, GL_RGBA, GL_UNSIGNED_BYTE, labelBuffer);

		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
	}

	@Override
	public void draw(float[] matrix) {
        ELabelType labelType = mZone.getLabelType();
        boolean draw = mZone.needTexturesRedrawing();
		float fEllapsedMsctTime = 0; // Ellapsed time in milliseconds
		// Frame duration from the frame rate; at 50 fps this is 20 ms.
		float delta = 1f / fpsCounter.tick() * 1000f; // duration of a frame in milliseconds
		float newlabelOffset = 0;
		float currentlabelOffset = 0;

        if (ELabelType.eScrollH == labelType || ELabelType.eScrollV == labelType || ELabelType.eBlink== labelType) {

            // Determine size of offset between now and last redraw
            fEllapsedMsctTime = scrollOffset;
			// newlabelOffset is the accumulated scroll time plus one frame ahead.
			newlabelOffset = fEllapsedMsctTime + delta;
			currentlabelOffset = scrollOffset;

		}

		// Enable blending for text only (OpenGL optims) - Optimized OpenGL mode
		if (Color.alpha(mZone.getLabelBackgroundColor()) == 255) {
			glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA); // Default value
		} else {
			glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
		}

		if (colorShader != null) {
			colorShader.useProgram();
			colorShader.setUniforms(matrix);
			bindColorData();
			glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
		}

		// Update the label if it is time to do
		if (!labelDrawn && draw) {
			lastLabelStart = currentlabelOffset;
			mZone.drawLabel(labelBuffer, labelTextureWidth, Math.round(newlabelOffset + 200), false);
			uploadLabelTexture(labelBuffer, textureId[0]);
			labelDrawn = true;
		}

		if (labelDrawn) {
			// Prepare background color
			super.draw(matrix);

			/**
			 * Draw label tile with either image scrolling shader or basic
			 * display
			 */

			// Advance the time spent by one frame
			scrollOffset += delta;

			final int IScrollSpeed = mZone.getLabelPeriod();

			// Adjust for sequential functionnal dated elements with an absolute
			// clock (time according to UTC) using consistant time definition
			float timeOffset;
			if ((mZone.isSequential() && (ELabelType.eScrollH == labelType || ELabelType.eScrollV == labelType))) {
				timeOffset = (float) mZone.getRecordStartRenderTime(currentlabelOffset);
			} else {
				// Offset the scroll start with the zone's tick count offset and delay
				timeOffset = mZone.getLabelTickCountOffset() + mZone.getDelay();
			}

			boolean redrawLabel = false;
			if (labelType == ELabelType.eScrollH || labelType == ELabelType.eScrollV) {
				float labelDimension;
				if (labelType == ELabelType.eScrollH) {
					labelDimension = outputRect.width();
				} else {
					labelDimension = outputRect.height();
				}

                // Current speed update
                float shift = ((newlabelOffset - timeOffset) % IScrollSpeed) * labelDimension / IScrollSpeed;
                // shift is how far the current period has progressed, scaled to labelDimension,
                // and shiftUpdated is the same one frame later. Example: period 10000 ms, width
                // 0.5, 12500 ms elapsed gives 2500 ms into the period and shift 0.125.
                float shiftUpdated = ((newlabelOffset - timeOffset + delta) % IScrollSpeed) * labelDimension / IScrollSpeed;

                // Threshold condition to know if we need to update the label before starting
                if ((shift == 0 || shiftUpdated < shift) && newlabelOffset - lastLabelStart > 200) {
                    // Redraw when the period has wrapped and more than 200 ms have passed since
                    // the last label redraw.
                    redrawLabel = true;
                }

                // Restart from the beginning of the label when the base point is reached.
                if (shiftUpdated < shift && newlabelOffset - lastLabelStart < 200) {
                    // A wrap within 200 ms of the last redraw restarts the scroll at the label's
                    // start.
                    shift = 0;
                }

                // The label goes from its beginning to its end and repeats immediately,
                // it can scroll from right to left or the contrary
                if (labelType == ELabelType.eScrollH) {

                    imageShader.useProgram();
                    bindImageData();

                    float n = shift / labelDimension;
                    float[] vertexData = getImageVertexData();
                    lastImageVertexData = vertexData;
                    System.arraycopy(vertexData, 0, scratchVertexData, 0, vertexData.length);

                    for (int i = 0; i < 4; i++) {

                        if (mZone.isScrollingToLeft()) { // Scroll from right to left
                            // The texture is twice the label width, so s is halved and the window
                            // covering half the texture slides by n/2. Example: n 0.5 maps s 0 to
                            // 0.25 and s 1 to 0.75.
                            scratchVertexData[4 * i + 2] = (lastImageVertexData[4 * i + 2] + n) / 2;
                        } else { // Scroll from left to right
                            // Same window, slid the other way by using 1 - n.
                            scratchVertexData[4 * i + 2] = (lastImageVertexData[4 * i + 2] + 1 - n) / 2;
                        }
                    }
                    imageVertices.updateBuffer(scratchVertexData);

                    imageShader.setUniforms(matrix, textureId[0], mZone.getAlpha());
                    glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
                } else {
                    imageShader.useProgram();
                    bindImageData();

                    float n = shift / labelDimension;
                    float[] vertexData = getImageVertexData();
                    lastImageVertexData = vertexData;
                    System.arraycopy(vertexData, 0, scratchVertexData, 0, vertexData.length);

                    for (int i = 0; i < 4; i++) {
                        // Vertical scrolling shifts t (index 3) over a texture twice the label
                        // height.
                        scratchVertexData[4 * i + 3] = (lastImageVertexData[4 * i + 3] + n) / 2;

                    }
                    imageVertices.updateBuffer(scratchVertexData);

                    imageShader.setUniforms(matrix, textureId[0], mZone.getAlpha());
                    glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
                }

			} else if (labelType == ELabelType.eBlink) {
				if (1 != (int) ((timeOffset + Math.round(currentlabelOffset)) / IScrollSpeed) % 2) {
					imageShader.useProgram();
					imageShader.setUniforms(matrix, textureId[0], mZone.getAlpha());
					bindImageData();
					glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
				}
			} else {
				imageShader.useProgram();
				imageShader.setUniforms(matrix, textureId[0], mZone.getAlpha());
				bindImageData();
				glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
			}

			if (redrawLabel || draw) {
				mZone.drawLabel(labelBuffer, labelTextureWidth, Math.round(newlabelOffset + 200), redrawLabel);
				uploadLabelTexture(labelBuffer, textureId[0]);
				if(redrawLabel) {
					// lastLabelStart moves only on a redraw driven by the period, not on one the
					// zone requests.
					lastLabelStart = newlabelOffset;
				}
				labelDrawn = true;
			}
		}

		// Restore blending for compatibility mode - Restore compatibilty mode
		glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public SNormalizedRect getTextureRect() {
        return mZone.getTextureRect();
    }

	@Override
	protected boolean initializationCall(int width, int height) {

		super.initializationCall(width, height);

        ELabelType labelType = mZone.getLabelType();

        // A label is drawn on the left part of the texture, the right part is
        // used to scroll the label
		labelTextureWidth = mZone.getLabelWidth();
		// A horizontal scroll needs two label widths, for example a 300 px label gives a 600 px
		// texture. A vertical scroll doubles the height instead.
		if (labelType == ELabelType.eScrollH)
			labelTextureWidth *= 2;

		// A label is drawn on the top part of the texture, the bottom part is used
		// to scroll the label
		labelTextureHeight = mZone.getLabelHeight();
		if (labelType == ELabelType.eScrollV)
			labelTextureHeight *= 2;

		labelDrawn = false;
		scrollOffset = 0f;

		try {
			// RGBA uses 4 bytes per pixel, so a 600x50 texture needs 120000 bytes.
			int size = labelTextureWidth * labelTextureHeight * 4;
			labelBuffer = ByteBuffer.allocateDirect(size);

			// Deletion of earlier GL resources is queued before the init task below, on the same
			// GL queue.
			release();

			int color = mZone.getLabelBackgroundColor();
			bgAlpha = Color.alpha(color) / 255f;
			bgRed = Color.red(color) / 255f;
			bgGreen = Color.green(color) / 255f;
			bgBlue = Color.blue(color) / 255f;

			outputRect = mZone.getOutputRect();

			// Ajouter le processus d'initialisation opengl
			FutureTask<Void> initTask = new FutureTask<Void>(new TextRenderInit(this));
			M4DPlayerView.getInstance().queueEvent(initTask);
			try {
				// Blocks until the GL thread has run the init task. Interruption or failure is
				// only printed, and the method still returns true.
				initTask.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}

			return true;
		} catch (Exception e) {
			LogUtil.error("TextRender", "initialize",
					"Unable to load text");
		}
		return false;
	}

	@Override
	public void release() {
		super.release();
		FutureTask<Void> releaseTask = new FutureTask<Void>(new TextRenderRelease(this));
		// The release task is queued but not waited on.
		M4DPlayerView.getInstance().queueEvent(releaseTask);
	}

	@Override
	public void updateCoordinates() {
		int color = mZone.getLabelBackgroundColor();
		bgAlpha = Color.alpha(color) / 255f;
		bgRed = Color.red(color) / 255f;
		bgGreen = Color.green(color) / 255f;
		bgBlue = Color.blue(color) / 255f;

		// These stay null until the GL init task has run.
		if(imageVertices != null)
			imageVertices.updateBuffer(getImageVertexData());
		if(colorVertices != null)
			colorVertices.updateBuffer(getColorVertexData());
	}
}
