package com.almevel.m4dplayer.objects;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.opengl.GLES20;

import com.almevel.m4dplayer.JZone;
import com.almevel.m4dplayer.M4DPlayerView;
import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.TextureHelper;

import data.VertexArray;
import programs.BorderProgram;
import programs.ImageProgram;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class ImageRender extends JRenderSource {
    private static final String TAG = "ImageRender";

    // Bytes per vertex: 2 position floats + 2 texture coordinate floats
    private static final int STRIDE_IMAGE = 16;
    // Bytes per vertex: 2 position floats + 4 color floats
    private static final int STRIDE_COLOR = 24;

    boolean isColorOnly = false;
    ImageProgram imageProgram;
    BorderProgram colorProgram;
    VertexArray vertexArray;
    VertexArray vertexColorArray;
    boolean isInitialized = false;
    int imageTexture = 0;
    Bitmap mBitmap = null;
    private float alpha;
    private float red;
    private float green;
    private float blue;
    public ImageRender(M4DPlayerView view, JZone zone) {
        super(view, zone);

        if (zone.getMediaPath().equals(""))
            isColorOnly = true;

        alpha = mZone.getAlpha();
    }

    private void bindColorData() {
        vertexColorArray.setVertexAttribPointer(0, colorProgram.getPositionAttributeLocation(), 2, STRIDE_COLOR);
        vertexColorArray.setVertexAttribPointer(2, colorProgram.getColorAttributeLocation(), 4, STRIDE_COLOR);
    }

    private void bindImageData() {
        vertexArray.setVertexAttribPointer(0, imageProgram.getPositionAttributeLocation(), 2, STRIDE_IMAGE);
        vertexArray.setVertexAttribPointer(2, imageProgram.getTextureCoordinatesAttributeLocation(), 2, STRIDE_IMAGE);
    }

    final float[] getColorVertexData() {
        return getColorVertexData(red, green, blue, alpha);
    }

    final float[] getImageVertexData() {
        return getVertexData();
    }

    final boolean loadColor() {
        int color = mZone.getImageBackgroundColor();
        red = Color.red(color) / 255f;
        green = Color.green(color) / 255f;
        blue = Color.blue(color) / 255f;
        return true;
    }

    final boolean loadImage() {
        if (mBitmap != null) {
            imageTexture = TextureHelper.getInstance().loadTexture(mBitmap);
        } else {
            LogUtil.error(TAG, "loadImage", "Unable to load image");
            return false;
        }
        return true;
    }

    public static int readExif(String path) {
        if (!(new File(path)).exists()) {
            LogUtil.error(TAG, "ReadExif", "Unable to find file :" + path);
            return -1;
        }

        int result = -1;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            result = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            LogUtil.error(TAG, "ReadExif", "Exception :" + e.getMessage());
        }
        return result;
    }

    @Override
    public void draw(float[] modelMatrix) {
        super.draw(modelMatrix);
        if (isColorOnly) {
            colorProgram.useProgram();
            colorProgram.setUniforms(modelMatrix);
            bindColorData();
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        } else {
            imageProgram.useProgram();
            imageProgram.setUniforms(modelMatrix, imageTexture, alpha);
            bindImageData();
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
    }

    @Override
    protected boolean initializationCall(int surfaceWidth, int surfaceHeight) {
        super.initializationCall(surfaceWidth, surfaceHeight);

        if (!isColorOnly) {
            String mediaPath = mZone.getMediaPath();
            if ((new File(mZone.getMediaPath()).exists())) {
                mBitmap = TextureHelper.getInstance().loadBitmap(mediaPath, surfaceWidth, surfaceHeight);
            }

            if (mBitmap == null) {
                LogUtil.error(TAG, "initialize", "Unable to load image: " + mediaPath);
                return false;
            }
        }

        final FutureTask<Void> futureTask = new FutureTask<Void>(new ImageInitTask(this));
        M4DPlayerView.getInstance().queueEvent(futureTask);

        try {
            futureTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return isInitialized;
    }

    @Override
    public void release() {
        super.release();

        final FutureTask<Void> futureTask = new FutureTask<Void>(new ImageReleaseTask(this));
        M4DPlayerView.getInstance().queueEvent(futureTask);
    }

    @Override
    public void updateCoordinates() {
        super.updateCoordinates();
        alpha = mZone.getAlpha();

        if (vertexArray != null) {
            vertexArray.updateBuffer(getImageVertexData());
        }

        if (vertexColorArray != null) {
            vertexColorArray.updateBuffer(getColorVertexData());
        }
    }
}
