package com.almevel.m4dplayer.objects;

import android.opengl.Matrix;

import com.almevel.m4dplayer.util.Util;

import java.util.concurrent.Callable;

import data.VertexArray;
import programs.TextureProgram;

class SurfaceTextureInitTask implements Callable<Void> {
    final SurfaceTextureRender surfaceRender;

    SurfaceTextureInitTask(SurfaceTextureRender surfaceTextureRender) {
        this.surfaceRender = surfaceTextureRender;
    }

    @Override
    public Void call() {
        // Buffer for vertex-array
        this.surfaceRender.vertexBuffer = new VertexArray(this.surfaceRender.getVertexData());

        // Load shaders and link program on the GPU
        this.surfaceRender.program = new TextureProgram(Util.getContext());

        // Initialize the transform matrix to an identity matrix.
        Matrix.setIdentityM(this.surfaceRender.transformMatrix, 0);

        // Generate texture to be set to the SurfaceTexture that will provide image frames
        this.surfaceRender.textureId = this.surfaceRender.createVideoTexture();

        return null;
    }

}
