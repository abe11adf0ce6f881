/*
 * Plays video inside an OpenGL scene: a media player decodes into a Surface built on a
 * SurfaceTexture, and the SurfaceTexture's external texture is drawn as a quad. initializationCall
 * sets up the player, waits for a task queued on the player view, then wraps textureId in the
 * SurfaceTexture and, if asked, preloads the player. New frames are signalled through
 * onFrameAvailable, which sets frameAvailable under this object's lock; draw latches the frame
 * with updateTexImage and renders it with the frame's transform matrix and the zone's alpha.
 * release frees the SurfaceTexture at once and queues the GL deletions.
 */
package com.almevel.m4dplayer.objects;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.almevel.m4dplayer.Constants.EMediaType;
import com.almevel.m4dplayer.JZone;
import com.almevel.m4dplayer.M4DPlayerView;
import com.almevel.m4dplayer.SNormalizedRect;
import com.almevel.m4dplayer.util.FrameRateCounter;
import com.almevel.m4dplayer.util.LogUtil;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import data.VertexArray;
import programs.TextureProgram;

public class SurfaceTextureRender extends VideoRender implements SurfaceTexture.OnFrameAvailableListener {
    TextureProgram program = null;
    /**
     * 0 means no GL texture exists; prepareSurface and SurfaceReleaseTask both do nothing for 0.
     */
    int textureId = 0;
    VertexArray vertexBuffer = null;
    /**
     * 4x4 texture-coordinate matrix taken from the SurfaceTexture for the latched frame; it is
     * kept between frames so draw reuses it when no new frame has arrived.
     */
    float[] transformMatrix = new float[16];
    private SurfaceTexture surfaceTexture = null;
    /**
     * Set by onFrameAvailable and cleared by latchFrame, stop and prepareSurface; each of these
     * accesses holds this object's lock.
     */
    private boolean frameAvailable = false;
    private float alpha = 1f;
    /**
     * Ensures a streaming zone gets setRunning only on its first frame.
     */
    private boolean streamingStarted = false;
    private FrameRateCounter fpsCounter = new FrameRateCounter("VideoSurfaceTexture", "Video FPS");

    public SurfaceTextureRender(final M4DPlayerView playerView, final JZone zone, boolean autoPreload) {
        super(playerView, zone, autoPreload);
        // Set the value that will act as the alpha property
        this.alpha = zone.getAlpha();
    }

    private void updateVertexBuffer() {
        // Each vertex is four floats (16 bytes): the position pair comes first and the texture
        // coordinate pair follows it.
        this.vertexBuffer.setVertexAttribPointer(0, program.getPositionAttributeLocation(), 2, 16);
        this.vertexBuffer.setVertexAttribPointer(2, program.getTextureCoordinatesAttributeLocation(), 2, 16);
    }

    /**
     * Returns the new texture's name, or 0 if glGenTextures produced none. The texture uses the
     * external OES target, which a SurfaceTexture requires, and it is unbound again so that target
     * is left with no texture bound.
     */
    final int createVideoTexture() {
        int[] texHandle = new int[1];

        // Generate a unique texture identifier
        GLES20.glGenTextures(1, texHandle, 0);

        if (texHandle[0] != 0) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texHandle[0]);

            // Nearest filter for mapping when texture has to shrink
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            // Linear filter for when the texture has to enlarge
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        } else {
            LogUtil.error("VideoSurfaceTexture", "createVideoTexture", "Could not generate a new OpenGL texture object");
        }

        return texHandle[0];
    }

    /*
     * Wraps the GL texture in a SurfaceTexture, hands a surface on it to the media player and, when
     * preloading, prepares the player. Returns whether this succeeded.
     */
    private boolean prepareSurface() {
        boolean result = false;

        if (this.textureId != 0) {
            this.surfaceTexture = new SurfaceTexture(this.textureId);
            this.surfaceTexture.setOnFrameAvailableListener(this);

            // Trying to create the surface from the texture.
            Surface surface = new Surface(this.surfaceTexture);
            this.mMediaPlayer.setSurface(surface);
            surface.release();

            // Drops any frame flag left from earlier, under the same lock that onFrameAvailable
            // takes, because frames can be signalled from another thread.
            synchronized (this) {
                this.frameAvailable = false;
            }

            if (mPreload) {
                try {
                    mMediaPlayer.prepareAsync();
                    // This is true only once waitForPreparedState reports the player prepared; an
                    // exception from either call leaves result false.
                    result = this.waitForPreparedState();
                } catch (Exception e) {
                    LogUtil.error("VideoSurfaceTexture", "createVideoTexture",
                            String.format("unable to prepare the Media Player: %s", e.getMessage()));
                }
            } else {
                // Without preload, the surface is attached but the player has not been prepared
                // yet.
                result = true;
            }
        }

        return result;
    }

    /**
     * Latches at most one pending frame: updateTexImage pulls the newest image into the texture
     * and the matrix is refreshed. With no new frame, the previous matrix is returned.
     * updateTexImage needs the GL context that owns the texture to be current.
     */
    private synchronized float[] latchFrame() {
        if (this.frameAvailable) {
            this.surfaceTexture.updateTexImage();
            this.surfaceTexture.getTransformMatrix(this.transformMatrix);
            this.frameAvailable = false;
        }

        return this.transformMatrix;
    }

    @Override
    public void draw(float[] modelMatrix) {
        super.draw(modelMatrix);

        // Any failure here, such as a program that was never set, is logged and the frame is
        // skipped rather than thrown to the caller.
        try {
            // Bind texture shader to render on the GPU
            this.program.useProgram();

            // Update surface texture with new data
            latchFrame();

            // Set modelMatrix and texture references to the shader program
            program.setUniforms(modelMatrix, this.transformMatrix, this.textureId, this.alpha);

            // Point to the position and texture coordinates in the vertex array
            this.updateVertexBuffer();

            // Draw a quad using a triangle strip. The four points of the quad are defined by the vertex array
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        } catch (Exception e) {
            LogUtil.error("VideoSurfaceTexture", "draw", String.format("unable to render VideoSurfaceTexture: %s", e.getMessage()));
        }
    }

    @Override
    public SNormalizedRect getTextureRect() {
        SNormalizedRect oRect = mZone.getTextureRect();
        return new SNormalizedRect(oRect.left, oRect.bottom, oRect.right, oRect.top);
    }

    @Override
    public boolean initializationCall(int width, int height) {
        super.initializationCall(width, height);

        if (this.initializeMediaPlayer()) {
            // Clears any earlier surface first. get() then blocks until the queued task has run.
            // Interruption or a task failure is only printed, and prepareSurface returns false if
            // textureId is still 0.
            this.mMediaPlayer.setSurface(null);

            FutureTask<Void> futureTask = new FutureTask<>(new SurfaceTextureInitTask(this));
            M4DPlayerView.getInstance().queueEvent(futureTask);

            try {
                futureTask.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            return this.prepareSurface();
        }

        return false;
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture texture) {
        // A streaming zone is marked running when its first frame arrives; other media types are
        // marked running in play().
        if (!this.streamingStarted && this.mZone.getMediaType() == EMediaType.Streaming) {
            this.mZone.setRunning();
            this.streamingStarted = true;
        }

        this.frameAvailable = true;

        this.fpsCounter.logFrameRate();
    }

    @Override
    public void play() {
        super.play();
        // This is skipped after an error, and for streaming, which waits for its first frame
        // instead.
        if (!this.mIsOnError && EMediaType.Streaming != this.mZone.getMediaType())
            this.mZone.setRunning();
    }

    @Override
    public void release() {
        super.release();

        // The SurfaceTexture is released on the calling thread, but the GL deletions are queued
        // and not awaited, so release returns before the texture is gone.
        if (this.surfaceTexture != null) {
            surfaceTexture.release();
            this.surfaceTexture = null;
        }

        FutureTask<Void> freeTask = new FutureTask<>(new SurfaceReleaseTask(this));
        M4DPlayerView.getInstance().queueEvent(freeTask);
    }

    @Override
    public synchronized void stop() {
        // Clears a pending frame so the next draw keeps the last matrix. The lock is held through
        // super.stop, so latchFrame and onFrameAvailable wait until stop ends.
        this.frameAvailable = false;
        super.stop();
    }

    @Override
    public void updateCoordinates() {
        super.updateCoordinates();
        // Until the vertex buffer exists, only the base class updates its coordinates.
        if (this.vertexBuffer != null)
            this.vertexBuffer.updateBuffer(this.getVertexData());
    }
}
