/*
 * Deletes a text renderer's texture and both shader programs, skipping any that were never
 * created.
 */
package com.almevel.m4dplayer.objects;

import static android.opengl.GLES20.glDeleteTextures;

import java.util.concurrent.Callable;

/**
 * Releases the OpenGL resources of a {@link TextRender}
 */
class TextRenderRelease implements Callable<Void> {

	private final TextRender textRender;

	TextRenderRelease(TextRender textRender) {
		this.textRender = textRender;
	}

	@Override
	public Void call() {
		// Zero is never a generated texture name, so it marks an unfilled slot.
		if (textRender.textureId[0] != 0)
			glDeleteTextures(1, textRender.textureId, 0);
		if (textRender.imageShader != null)
			textRender.imageShader.deleteProgram();
		if (textRender.colorShader != null)
			textRender.colorShader.deleteProgram();
		return null;
	}
}
