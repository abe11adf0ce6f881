/*
 * Frees an ImageRender's OpenGL texture and any existing programs when called, then drops its
 * bitmap reference.
 */
package com.almevel.m4dplayer.objects;

import android.opengl.GLES20;

import java.util.concurrent.Callable;

/**
 * Task to release OpenGL and other Images objects.
 */
class ImageReleaseTask implements Callable<Void> {

    final ImageRender renderer;

    ImageReleaseTask(ImageRender render) {
        this.renderer = render;
    }

    @Override
    public Void call() {

        // OpenGL never gives out 0 as a texture name, so 0 means no texture was created and there
        // is nothing to delete.
        if (this.renderer.imageTexture != 0) {
            GLES20.glDeleteTextures(1, new int[] { this.renderer.imageTexture }, 0);
        }

        if (this.renderer.imageProgram != null) {
            this.renderer.imageProgram.deleteProgram();
        }

        if (this.renderer.colorProgram != null) {
            this.renderer.colorProgram.deleteProgram();
        }

        this.renderer.mBitmap = null;

        return null;
    }
}
