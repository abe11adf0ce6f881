/*
 * Creates a text renderer's vertex arrays, shader programs and an empty RGBA texture, writing
 * straight into its package-visible fields; TextRender queues it on the player view and waits for
 * it.
 */
package com.almevel.m4dplayer.objects;

import static android.opengl.GLES20.*;

import com.almevel.m4dplayer.util.Util;

import java.util.concurrent.Callable;

import data.VertexArray;
import programs.BorderProgram;
import programs.ImageProgram;

/**
 * Creates the OpenGL resources of a {@link TextRender}
 */
class TextRenderInit implements Callable<Void> {

	private final TextRender textRender;

	TextRenderInit(TextRender textRender) {
		this.textRender = textRender;
	}

	@Override
	public Void call() {
		textRender.imageVertices = new VertexArray(textRender.getImageVertexData());
		textRender.colorVertices = new VertexArray(textRender.getColorVertexData());
		textRender.imageShader = new ImageProgram(Util.getContext());
		textRender.colorShader = new BorderProgram(Util.getContext());
		// Make new texture
		glGenTextures(1, textRender.textureId, 0);
		glBindTexture(GL_TEXTURE_2D, textRender.textureId[0]);
		// Null data only allocates storage of the label texture size; draws later fill it with
		// glTexSubImage2D, so both sizes must be set before this runs.
		glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, textRender.labelTextureWidth, textRender.labelTextureHeight, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
		return null;
	}
}
