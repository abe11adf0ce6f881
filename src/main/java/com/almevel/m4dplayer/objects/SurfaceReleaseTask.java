/*
 * Frees a SurfaceTextureRender's GPU objects, its texture and its shader program; these are GL
 * calls that need the render's GL context, so SurfaceTextureRender.release queues this task on the
 * player view rather than calling it directly.
 */
package com.almevel.m4dplayer.objects;

import android.opengl.GLES20;

import java.util.concurrent.Callable;

class SurfaceReleaseTask implements Callable<Void> {
    final SurfaceTextureRender surfaceRender;

    SurfaceReleaseTask(SurfaceTextureRender surfaceTextureRender) {
        this.surfaceRender = surfaceTextureRender;
    }

    @Override
    public Void call() {
        // Delete texture handles and shader program on the GPU
        if (this.surfaceRender.textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{this.surfaceRender.textureId}, 0);
        }

        if (this.surfaceRender.program != null) {
            this.surfaceRender.program.release();
        }

        return null;
    }

}
