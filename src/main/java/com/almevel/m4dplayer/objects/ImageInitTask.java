/*
 * Builds the drawing resources of an ImageRender when called. A color-only renderer gets a border
 * program and a color vertex array; any other gets an image program and an image vertex array.
 */
package com.almevel.m4dplayer.objects;

import com.almevel.m4dplayer.util.Util;

import data.VertexArray;
import programs.BorderProgram;
import programs.ImageProgram;

import java.util.concurrent.Callable;

/**
 * Task to initialize ImageRender objects.
 */
class ImageInitTask implements Callable<Void> {

    final ImageRender renderer;

    ImageInitTask(ImageRender render) {
        this.renderer = render;
    }

    @Override
    public Void call() {

        // isInitialized holds only the load result. Color is loaded before its program is created,
        // while the image is loaded after its program and vertices exist.
        if (this.renderer.isColorOnly) {
            this.renderer.isInitialized = this.renderer.loadColor();
            this.renderer.colorProgram = new BorderProgram(Util.getContext());
            this.renderer.vertexColorArray = new VertexArray(this.renderer.getColorVertexData());
        } else {
            this.renderer.imageProgram = new ImageProgram(Util.getContext());
            this.renderer.vertexArray = new VertexArray(this.renderer.getImageVertexData());
            this.renderer.isInitialized = this.renderer.loadImage();
        }

        return null;
    }
}
