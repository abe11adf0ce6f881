/*
 * Draws a player's slides with OpenGL ES 2.0 on a GLSurfaceView, showing the render sources that a
 * native player exposes through native methods. onSurfaceCreated checks for the external-image
 * extension and may force external video mode. onSurfaceChanged builds the projection and
 * orientation matrices and an offscreen framebuffer with two slide textures. onDrawFrame runs
 * under the native render lock: it detects item changes, blends the two textures during a
 * one-second transition, draws the sources and the banner, and takes requested screenshots. Static
 * state such as the native pointer, item statuses, banner and transition names is set through
 * static entry points, and setNativePointers must run before anything but a black clear is drawn.
 */
package com.almevel.m4dplayer;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.almevel.m4dplayer.objects.JRenderSource;
import com.almevel.m4dplayer.objects.RendererFactory;
import com.almevel.m4dplayer.objects.TextRender;
import com.almevel.m4dplayer.objects.TransitionEffect;
import com.almevel.m4dplayer.objects.WebRenderer;
import com.almevel.m4dplayer.util.FrameRateCounter;
import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.MemoryChecker;
import com.almevel.m4dplayer.util.TextureHelper;
import com.almevel.m4dplayer.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/******************************************************************************************
 * Class M4DPlayerRender
 *
 *****************************************************************************************/
public class M4DPlayerRender implements GLSurfaceView.Renderer
{
    private static final String TAG = "M4DPlayerRender";
    // Global transition name
    private static String mTransitionName = "";
    /**
     * mNextTransitionName is set by play() and becomes mTransitionName when onDrawFrame detects a
     * new item; it is then reset to empty, so each name applies to only one item change.
     */
    private static String mNextTransitionName = "";
    // Main view
    static M4DPlayerView mMainSurfaceView;
    // Transition frame buffer objects (FBOs)
    private static int slideFrameBuffer = 0;
    /**
     * Two colour textures that are attached in turn to slideFrameBuffer: index 0 holds the
     * outgoing slide image and index 1 receives the incoming slide while a transition runs.
     * onSurfaceChanged recreates both.
     */
    private static int[] slideTextures = { 0, 0 };
    // Lock guarding access to the render sources
    private final Object mSourcesLock = new Object();
    // Matrices for 3D applications
    private final float [] mProjectionMatrix = new float[16];
    /**
     * mProjectionMatrix is a plain slide-sized orthographic projection, used when drawing into the
     * slide framebuffer. mMVPMatrix adds the orientation rotation and is used when drawing
     * straight to the screen.
     */
    private final float [] mMVPMatrix = new float[16];
    // Slide size
    public static int mSlideWidth;
    /**
     * Slide size in the slide's own orientation; onSurfaceChanged swaps it relative to the surface
     * size when the device orientation differs from the configured one.
     */
    public static int mSlideHeight;
    //Transition between old and new item
    private static TransitionEffect mTransition = null;
    // Index of the current rendered item
    private long mCurrentItemIndex = 0;
    // Current rendered item status
    private static JSequenceItemStatus mCurrentItemStatus;
    // Pending item status
    private static JSequenceItemStatus mPendingItemStatus;
    // Native pointer on C++ player object
    private static int mNativePointer = 0;
    // Frame rate counter
    private FrameRateCounter mFpsCounter;
    // Screenshot
    private static boolean mScreenshotRequested = false;
    // Banner
    private static TextRender mBanner = null;
    // Media rendering mode
    private static RenderMode mRenderingMode = RenderMode.External;
    /**
     * Read once from preferences in the constructor and exposed through isVideoPreloadEnabled.
     */
    private static boolean mVideoPreloadEnabled;

    // Media durations keyed by path, stored with the file's last modification time
    private static final Map<String, AbstractMap.SimpleEntry<Long, Long>> durationCache = new HashMap<>();

    // ===========================================================
    // Public methods
    // ===========================================================

    // Constructors
    public M4DPlayerRender(M4DPlayerView mainSurfaceView) {

        // Most state here is static, so the constructor resets it; otherwise a previous renderer's
        // banner, transition or pending screenshot would carry over.
        mMainSurfaceView = mainSurfaceView;

        // Create frame counter
        mFpsCounter = new FrameRateCounter(TAG, "Render FPS");

        mScreenshotRequested = false;

        mTransition = null;

        // Banner
        mBanner = null;

        // The mode defaults to External and becomes OpenGL unless the preference (default true) is
        // off; onSurfaceCreated can later downgrade it to ExternalForced.
        mRenderingMode = RenderMode.External;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Util.getContext());
        if (prefs.getBoolean("pref_videoModeOpenGL_key", true)) {
            // Play videos in OpenGL
            mRenderingMode = RenderMode.OpenGL;
        }
        mVideoPreloadEnabled = prefs.getBoolean("pref_videoPreloadEnabled_key", false);

        LogUtil.info(TAG, "M4DPlayerRender", "Media rendering mode: " + mRenderingMode);
        LogUtil.info(TAG, "M4DPlayerRender", "Video preloading enabled: " + mVideoPreloadEnabled);
    }

    public static boolean isVideoPreloadEnabled() {
        return mVideoPreloadEnabled;
    }

    // Add a Source on zone that will be played
    public static JRenderSource addSource(int zonePointer, int reserved, int width, int height, int sourceNativePointer)
    {
        // The factory picks a renderer for the zone and may return null. In that case no native
        // pointer or transition is attached and null is returned to the caller.
        JRenderSource RS = null;
        JZone zone = new JZone(zonePointer);
        LogUtil.verbose(TAG, "addSource", String.format("Begin media=%s", zone.getMediaPath()));
        RS = RendererFactory.getInstance().createRenderer(zone, mMainSurfaceView, width, height);
        if(RS != null)
            RS.setNativePointer(sourceNativePointer);

        // prepare Transition
        //
        if (RS != null && zone.hasTransition()) {
            // Only zones that declare a transition get it prepared here; onDrawFrame later calls
            // renderTransition for them while mTransitionProgress is below 1.
            RS.prepareTransition();
        }

        LogUtil.verbose(TAG, "addSource", String.format("End media=%s, sourceAdded=%b", zone.getMediaPath(), RS != null));
        return RS;
    }

    // Get the media duration in milliseconds, cached per file modification time
    public static long getMediaDuration(String path)
    {
        // The duration cache is keyed by path and stores the file's last-modified time with the
        // duration. For example, if a file modified at time T reports "12000", the first call
        // stores (T, 12000) and returns 12000. Later calls with the same T return the cached
        // value, and touching the file forces a new extraction.
        long duration = 0L;
        try {
            File file = new File(path);
            if (!file.exists()) {
                Log.w(TAG, "getMediaDuration: File not found: " + path);
                // A missing file drops its cache entry and reports 0.
                durationCache.remove(path);
                return 0L;
            }
            long lastModified = file.lastModified();
            AbstractMap.SimpleEntry<Long, Long> entry = durationCache.get(path);
            // getKey() returns a Long, which is unboxed for the comparison with the primitive
            // lastModified, so the times are compared by value.
            if (entry != null && entry.getKey() == lastModified) {
                duration = entry.getValue();
                Log.i(TAG, "getMediaDuration: with cache, value :" + duration);
                return duration;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                Log.w(TAG, "getMediaDuration: with MediaMetadataRetriever");
                retriever.setDataSource(path);
                String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // When the metadata has no duration, 0 is returned and nothing is cached, so the
                // next call tries the retriever again.
                if (durationText != null) {
                    duration = Long.parseLong(durationText);
                    durationCache.put(path, new AbstractMap.SimpleEntry<>(lastModified, duration));
                }
            } finally {
                // The retriever is released in finally, so it is freed even when setDataSource or
                // parsing throws; the outer catch then returns 0.
                retriever.release();
            }
            return duration;
        } catch (Exception e) {
            LogUtil.error(TAG, "getMediaDuration", "Unable to get media duration for " + path);
            return duration;
        }
    }

    // Get all sources
    private native JRenderSource[] getRenderSources();

    // Check if new item
    private native boolean checkNewItem();

    public static void setNativePointers(int nativePointer, int currentItemStatusPointer, int pendingItemStatusPointer)
    {
        LogUtil.debug(TAG, "setNativePointers", "mNativePointer = " + nativePointer);
        // Wraps the native status pointers. A non-null mCurrentItemStatus is what lets onDrawFrame
        // get past its black-clear early return.
        mNativePointer = nativePointer;
        mCurrentItemStatus = new JSequenceItemStatus(currentItemStatusPointer);
        mPendingItemStatus = new JSequenceItemStatus(pendingItemStatusPointer);
    }

    // Rendering will stop
    public static void stop()
    {
        LogUtil.info(TAG, "stop", "Stop rendering (clean up render objects, `onDrawFrame` should not be called while there are no render objects)");
        // Aborts every renderer, then zeroes the pointer and nulls both statuses so the next
        // onDrawFrame only clears the screen. The GLES deletes below act on the calling thread's
        // current GL context.
        RendererFactory.getInstance().abortAll();

        mNativePointer = 0;
        LogUtil.debug(TAG, "stop", "mNativePointer = 0");
        mCurrentItemStatus = null;
        mPendingItemStatus = null;

        int[] framebuffers = { slideFrameBuffer };
        GLES20.glDeleteFramebuffers(1, framebuffers, 0);
        GLES20.glDeleteTextures(2, slideTextures, 0);

        TextureHelper.getInstance().clearCache();
    }

    // Async Screenshot
    public static void asyncScreenshot()
    {
        // Only sets a flag; the capture happens at the end of the next onDrawFrame on the GL
        // thread, where pixels can be read.
        mScreenshotRequested = true;
    }

    /**
     * Attaches the given texture to the slide framebuffer and clears it to opaque black. It leaves
     * that framebuffer bound, so later draws go into the texture until the caller binds 0.
     */
    private void clearFramebufferTexture2D(int textureId) {
        // Clears the background
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, slideFrameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);

        GLES20.glClearColor(0.f, 0.f, 0.f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    // Create new Banner
    public static void createBanner(int zoneId)
    {
        LogUtil.info(TAG, "createBanner", "Create new banner");
        JZone bannerZone = new JZone(zoneId);
        // Only builds the banner; initializeBanner must then be called with the slide size before
        // it reports ready.
        mBanner =  new TextRender(mMainSurfaceView, bannerZone);
    }

    // Initialize new Banner
    public static boolean initializeBanner(int slideWidth, int slideHeight)
    {
        LogUtil.info(TAG, "initializeBanner", "Initialize banner with dimension " + slideWidth + "x" + slideHeight);
        // Returns false when no banner exists or when its initialization fails.
        return mBanner != null && mBanner.initialize(slideWidth, slideHeight);
    }

    // Delete Banner
    public static void deleteBanner()
    {
        if (mBanner != null) {
            LogUtil.info(TAG, "deleteBanner", "Remove current banner");
            // The banner is released and then nulled, so onDrawFrame's lockBanner stops drawing
            // it.
            mBanner.release();
            mBanner = null;
        }
    }

    // Get banner rectangle
    public native int getBannerRect();

    private native void checkSlideState();

    // Lock and unlock render
    private native void lockRender();
    private native void unlockRender();

    // Lock and unlock banner
    private native void lockBannerLabel();
    private native void unlockBannerLabel();

    // External native call to say that source is to be rendered
    public native void setRendered(boolean rendered);

    // Get current item running duration
    public native long getRunningDuration();

    // Send media event callback
    private native void signalMediaEvent();

    private static void saveImage(int texture, String filename) {
        int[] frameBuffers;
        // A positive texture id is wrapped in a temporary framebuffer so glReadPixels reads that
        // texture. With 0 or less, the currently bound framebuffer is read instead.
        if(texture > 0) {
            frameBuffers = new int[1];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);

            GLES20.glGenFramebuffers(1, frameBuffers, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, texture, 0);
        }
        else
            frameBuffers = null;

        final int width = mSlideWidth;
        final int height = mSlideHeight;


        // Direct buffer with 4 bytes per RGBA pixel; a 1920x1080 slide needs 8,294,400 bytes.
        ByteBuffer rgba = ByteBuffer.allocateDirect(width * height * 4);
        rgba.order(ByteOrder.LITTLE_ENDIAN);
        rgba.rewind();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);

        if(texture > 0) {
            GLES20.glDeleteFramebuffers(1, frameBuffers, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        // PNG encoding and file writing run on a new thread so the GL thread is not blocked. The
        // buffer is rewound because copyPixelsFromBuffer reads from its current position.
        new Thread(() -> {
            BufferedOutputStream bos;
            try {
                bos = new BufferedOutputStream(new FileOutputStream(Util.getM4DTmpFolder() + "/" + filename));

                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                rgba.rewind();
                bmp.copyPixelsFromBuffer(rgba);
                bmp.compress(Bitmap.CompressFormat.PNG, 90, bos);
                bmp.recycle();

                bos.close();
            } catch (Exception e) {
                LogUtil.error(TAG, "saveImage", "error: " + e.getMessage());
            }
        }).start();
    }

    private void screenshot() {
        LogUtil.verbose(TAG, "screenshot", "Take a new screenshot");
        // Uses the surface size, not the slide size, so the capture matches the on-screen frame
        // including any rotation.
        int w = mMainSurfaceView.getWidth();
        int h = mMainSurfaceView.getHeight();

        int[] data = new int[w * h];

        // Pixels are read here only below API 24
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Pixels are read only below API 24. On later versions the zero-filled array is passed
            // to ScreenshotTask unchanged.
            IntBuffer ib = IntBuffer.wrap(data);
            ib.position(0);

            GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);
        }

        // The task runs on its own thread, while the read above happens here on the GL thread at
        // the end of the frame, after the banner has been drawn.
        Thread t = new Thread(new ScreenshotTask(this, w, h, data));
        t.start();
    }

    private boolean isPlayingExternalVideo() {
        // In OpenGL mode this always returns false. Otherwise it is true when any source's zone is
        // Running or Complete and holds video, audio or streaming media; while it is true,
        // onDrawFrame does not create a slide transition.
        if (mRenderingMode != RenderMode.OpenGL) {
            synchronized (mSourcesLock) {
                for (JRenderSource source : Arrays.asList(getRenderSources())) {
                    JZone zone = source.getZone();
                    if ((zone.getStatus() == Constants.EStatus.Running || zone.getStatus() == Constants.EStatus.Complete)
                            && (zone.getMediaType() == Constants.EMediaType.Video || zone.getMediaType() == Constants.EMediaType.Audio || zone.getMediaType() == Constants.EMediaType.Streaming))
                        return true;
                }
            }
        }
        return false;
    }

    private boolean lockBanner() {
        boolean lockDone = false;
        // The native banner lock is taken only when a banner exists. The return value tells
        // onDrawFrame whether it must call unlockBanner.
        if (mBanner != null) {
            // lock banner access
            lockBannerLabel();

            lockDone = true;
        }

        return lockDone;
    }

    private void unlockBanner() {
        // unlock banner access
        unlockBannerLabel();
    }

    private static JZone getBannerZone() {
        if(mBanner == null) return null;
        return mBanner.getZone();
    }

    private long getTickCount() { return SystemClock.elapsedRealtime(); }

    // ===========================================================
    // GLSurfaceView.Renderer implement methods
    // ===========================================================
    @Override
    public void onDrawFrame(GL10 unused)
    {

        // Log frame rate
        mFpsCounter.logFrameRate();

        // Clear background
        if (mCurrentItemStatus == null) {
            // With no item status (before setNativePointers or after stop) the frame is only
            // cleared to black, and lockRender is never taken.
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            return;
        }
        // Lock here because we now want access to native sequence item status etc..
        lockRender();

        // Called under lockRender, so the native item status cannot change while this frame reads
        // it.
        boolean isItemChanged = checkNewItem();

        if(isItemChanged) {
            MemoryChecker.logMemory();

            // On an item change, texture 0 is cleared and left bound, and preTransitionDraw paints
            // the previous item's completed sources into it as the outgoing image. This has to
            // happen before mCurrentItemIndex is updated, because preTransitionDraw selects
            // sources by that index.
            clearFramebufferTexture2D(slideTextures[0]);
            // Draw the previous item before the switch
            preTransitionDraw();
            // Update item index
            mCurrentItemIndex = mCurrentItemStatus.getIndex();
            mTransitionName = mNextTransitionName;
            mNextTransitionName = "";

            // Texture 1 is cleared for the incoming slide, then drawing goes back to the screen.
            clearFramebufferTexture2D(slideTextures[1]);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            // Remove previous transition
            if(mTransition!=null){
                // The old effect is released so a new one, using the newly promoted transition
                // name, can be created below.
                mTransition.release();
                mTransition = null;
            }
        }

        // Retrieves the applicable transition the effect is created at the first use
        if(mTransition==null && !isPlayingExternalVideo() && !mTransitionName.isEmpty()){
            // The effect is created lazily, at most once per item, and only when a transition name
            // is set and no external media is playing. It is sized to the slide, not the surface.
            mTransition = new TransitionEffect();
            mTransition.setTransitionForSize(mTransitionName, mSlideWidth, mSlideHeight);
            
        }

        float alpha = 0f;
        boolean transitionFinished = false;
        // The native transition status is an ordinal into EStatus; the transition counts as active
        // only when it is Ready.
        boolean transition = Constants.EStatus.values()[mCurrentItemStatus.getTransitionStatus()] == Constants.EStatus.Ready;

        if (mTransition != null && transition) {
            long currentRunningTime = getRunningDuration();
            long transitionStartTickCount = mCurrentItemStatus.getTransitionStartTickCount();
            // The code treats this value as meaning no start time is recorded yet, so the current
            // running duration becomes the start and is written back to the native status.
            if(transitionStartTickCount == 0xFFFFFFFFL){
                mCurrentItemStatus.setTransitionStartTickCount(currentRunningTime);

                // Invert Slide texture
                if(!isItemChanged){
                    // When a transition starts without an item change, the textures are swapped so
                    // the content held in slideTextures[1] becomes the outgoing image and the new
                    // frame is drawn into the other texture.
                    int texture = slideTextures[1];
                    slideTextures[1] = slideTextures[0];
                    slideTextures[0] = texture;
                }
                transitionStartTickCount = currentRunningTime;
            }
            // run transition for 1s
            alpha = ((float) currentRunningTime - transitionStartTickCount)/1000f;
            if(alpha > 1.f){
                // Transition is finished
                transitionFinished = true;
            }
        }

        boolean isRenderToFbo = false;
        // bind frameBuffer if transition is available
        if(mTransition != null && transition && !transitionFinished){
            // While the transition runs, sources are drawn into texture 1 through the slide
            // framebuffer instead of to the screen.
            isRenderToFbo = true;
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, slideFrameBuffer);

            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, slideTextures[1], 0);
        }

        // Slide initialization
        // Clear background
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Standard alpha blending is set again before sources draw.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Native slide state is checked after the clear and before the sources are listed.
        checkSlideState();
        synchronized (mSourcesLock) {
            // Draw each source visually present in slide
            for (JRenderSource source : Arrays.asList(getRenderSources())) {
                JZone zone = source.getZone();
                Constants.EStatus status = zone.getStatus();

                // Draw zone if registered in current item and not completed...
                // transitionStartTickCount is set when we have to launch transition for all renderers
                //
                if ((source.getItemIndex() == mCurrentItemIndex) &&
                        mCurrentItemStatus != null &&
                        (source.shouldBeRendered(mNativePointer, mCurrentItemStatus.getSlideDuration())))
                {
                    // A source is drawn only if it belongs to the current item and
                    // shouldBeRendered agrees. setRendered(true) then tells the native player a
                    // frame of this item is on screen.
                    source.setRendered();

                    // Tell the player that it can draw another slide
                    setRendered(true);

                    // Handle external media
                    if (zone.getExternal()) {
                        if (!source.isAddedToLayout()) {
                            // External zones are shown by separate views, added to the layout
                            // once. The GL frame only clears their area, unless a web page has
                            // finished loading.
                            source.addToLayout();
                        }

                        // Don't render anything initially if external view is a web source whose page is loaded
                        boolean renderBlackRect = true;
                        if (zone.getMediaType() == Constants.EMediaType.Web) {
                            renderBlackRect = !((WebRenderer)source).isPageLoadDone();
                        }

                        if (renderBlackRect) {
                            // Clear the zone area of the slide
                            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                            SNormalizedRect outRect = zone.getOutputRect();
                            // Converts the normalized rectangle, whose top is at 0, to GL's
                            // bottom-left pixel origin. On a 1920x1080 slide, left 0.25, bottom
                            // 0.75, width 0.5 and height 0.25 give a scissor at (480, 270) of size
                            // 960x270. x1 and y1 are sizes, as glScissor expects.
                            int x0 = Math.round(outRect.left * mSlideWidth);
                            int y0 = Math.round(mSlideHeight - (outRect.bottom * mSlideHeight));
                            int x1 = Math.round(outRect.width() * mSlideWidth);
                            int y1 = Math.round(outRect.height() * mSlideHeight);
                            GLES20.glScissor(x0, y0, x1, y1);
                            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                            // Clearing with alpha 0 inside the scissor leaves a transparent hole
                            // over the external view's area; scissoring is then switched off so
                            // later clears cover the whole target.
                            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
                        }
                    }
                    // Update coordinates if animated zone
                    else if (zone.isAnimated()) {
                        // Update animation parameters first
                        zone.playAnimation(mCurrentItemStatus.getStartTickCount(), mCurrentItemStatus.getSlideDuration());

                        source.updateCoordinates();
                    }

                    // Render source
                    if (isRenderToFbo) {
                        // Effect has been started render to FBO
                        if(zone.hasTransition() && source.mTransitionProgress < 1.f) {
                            // Into the framebuffer, a source's own transition uses the slide
                            // framebuffer and texture 1. Plain draws there use mProjectionMatrix,
                            // which has no orientation rotation.
                            source.renderTransition(slideFrameBuffer, slideTextures[1]);
                        }
                        else{
                            float[] matrix = new float[16];
                            float[] transformationMatrix = source.getTransformation(mSlideWidth, mSlideHeight);
                            Matrix.multiplyMM(matrix, 0, mProjectionMatrix, 0, transformationMatrix, 0);
                            source.draw(matrix);
                        }
                    }
                    else {
                        // Render without FBO use the buffer as building block for slide
                        if(zone.hasTransition() && source.mTransitionProgress < 1.f) {
                            // When drawing to the screen, plain draws use mMVPMatrix so the slide
                            // is rotated to match the surface.
                            source.renderTransition();
                        }
                        else{
                            float[] matrix = new float[16];
                            float[] transformationMatrix = source.getTransformation(mSlideWidth, mSlideHeight);
                            Matrix.multiplyMM(matrix, 0, mMVPMatrix, 0, transformationMatrix, 0);
                            source.draw(matrix);
                        }
                    }
                }
                // Otherwise, warn if the source could not be rendered for lack of item status
                else if ((source.getItemIndex() == mCurrentItemIndex) && mCurrentItemStatus == null)
                    LogUtil.warning(TAG, "onDrawFrame", "Didn't render source " + mCurrentItemIndex + " because mCurrentItemStatus is null and slide duration is unknown.");

                // ... and send zone complete event if running transition
                if (status == Constants.EStatus.Transition) {
                    // Zones in Transition status are marked completed after this frame's draw
                    // pass.
                    source.getZone().setCompleted();
                }
            }
        }

        // Signal media event after rendering all sources
        signalMediaEvent();

        // Render transition over
        if(isRenderToFbo){
            // Back on the screen, the effect blends outgoing texture 0 with incoming texture 1
            // using alpha from 0 to 1.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            mTransition.draw(mProjectionMatrix, slideTextures[0], slideTextures[1], alpha);
        }

        // Render banner if created
        if(lockBanner()) {
            // The banner is drawn last, on top of the slide and any transition, while the native
            // banner lock is held.
            if(mBanner != null) {
                // Get matrices to manipulate 3D objects
                float[] mMvpMatrix = new float[16];

                // Apply Transformation
                float[] transformationMatrix = mBanner.getTransformation(mSlideWidth, mSlideHeight);
                Matrix.multiplyMM(mMvpMatrix, 0, mMVPMatrix, 0, transformationMatrix, 0);

                // Render banner
                mBanner.draw(mMvpMatrix);
            }
            unlockBanner();
        }

        // Screenshot requested
        if (mScreenshotRequested) {
            // The flag is cleared before the capture, so a request made during screenshot() is
            // kept for the next frame.
            mScreenshotRequested = false;
            screenshot();
        }

        // Unlock render
        unlockRender();
    }
    
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height)
    {
        // The surface projection uses y pointing down. When the surface's aspect does not match
        // the configured orientation, the slide size is swapped and a rotation with a translation
        // maps the slide onto the surface. For example, a 1080x1920 surface with a landscape
        // orientation gives a 1920x1080 slide, rotated 90 degrees and shifted by (1080, 0), so
        // slide point (0,0) lands at (1080,0) and (1920,1080) lands at (0,1920).
        float[] projectionMatrixLandscape = new float[16];
        float[] orientationMatrix = new float[16];

        LogUtil.info(TAG, "onSurfaceChanged", String.format("The new viewport size is: %dx%d", width, height));
        GLES20.glViewport(0, 0, width, height);

        // Create an orthographic view to manipulate 2D objects (first step)
        Matrix.orthoM(projectionMatrixLandscape, 0, 0f, width, height, 0, -1, 1);

        // Create an orthographic view to manipulate 2D objects (second step)
        if (((width < height) && M4DClientApplication.orientation.startsWith("portrait"))
         || ((width >= height) && M4DClientApplication.orientation.startsWith("landscape")))
        {
            // No rotation and translation needed when the orientation is correctly set
            Matrix.setIdentityM(orientationMatrix, 0);
            mSlideWidth = width;
            mSlideHeight = height;
        }
        else
        {
            float llfRotate;
            float llX;
            float llY;

            float[] translateMatrix = new float[16];
            float[] rotateMatrix = new float[16];

            mSlideWidth = height;
            mSlideHeight = width;

            if (width >= height)
            {
                // For a landscape surface with a portrait slide, rotating -90 degrees then
                // shifting by the height maps slide point (x,y) to (y, height - x).
                llfRotate= -90.0f;
                llX = 0;
                llY = height;
            }
            else
            {
                llfRotate= 90.0f;
                llX = width;
                llY = 0;
            }

            // Rotate projection matrix to have a viewport oriented with orientation
            Matrix.setIdentityM(translateMatrix, 0);
            Matrix.setIdentityM(rotateMatrix, 0);

            Matrix.translateM(translateMatrix, 0, llX, llY, 0);
            Matrix.setRotateM(rotateMatrix, 0, llfRotate, 0.0f, 0.0f, 1.0f);

            Matrix.multiplyMM(orientationMatrix, 0, translateMatrix, 0, rotateMatrix, 0);
        }

        // Create an orthographic view to manipulate 2D objects (third step)
        Matrix.orthoM(mProjectionMatrix, 0, 0f, mSlideWidth, mSlideHeight, 0, -1, 1);

        // Calculate the MVP matrix
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrixLandscape, 0, orientationMatrix, 0);

        // Create new Frame buffer
        // Remove previous existing frame buffer
        int[] framebuffers = { slideFrameBuffer };
        // The previous framebuffer is deleted before a new one is made; on the first call the name
        // is 0, which GL ignores on delete.
        GLES20.glDeleteFramebuffers(1, framebuffers, 0);
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        slideFrameBuffer = framebuffers[0];

        // Both textures are reallocated empty at the surface's width and height, with linear
        // filtering and edge clamping.
        GLES20.glDeleteTextures(2, slideTextures, 0);
        slideTextures = new int[2];
        // Generate new empty texture
        GLES20.glGenTextures(2, slideTextures, 0);
        GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, slideTextures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, slideTextures[1]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // Coordinates are refreshed only while an item status exists: the banner, the effect's
        // vertices and every source are updated for the new slide size.
        if (mCurrentItemStatus != null) {
            // Reinitialize banner coordinates
            if(mBanner != null)
                mBanner.updateCoordinates();

            if(mTransition!=null)
                mTransition.updateVertices(mSlideWidth, mSlideHeight);

            // Reinitialize sources coordinates

            synchronized (mSourcesLock) {
                for (JRenderSource source : Arrays.asList(getRenderSources())) {
                    source.updateCoordinates();
                }
            }
        }

    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config)
    {
        // Blending is enabled once per GL context, and onDrawFrame relies on it for alpha drawing.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        LogUtil.info(TAG, "onSurfaceCreated", String.format("Creation of a new OpenGL surface"));

        String availableOpenGLExtensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);

        // Log OpenGL version and supported features
        LogUtil.info(TAG, "onSurfaceCreated", "GPU Card: " + GLES20.glGetString(GLES20.GL_RENDERER));
        LogUtil.info(TAG, "onSurfaceCreated", "GPU Vendor: " + GLES20.glGetString(GLES20.GL_VENDOR));
        LogUtil.info(TAG, "onSurfaceCreated", "OpenGL Version: " + GLES20.glGetString(GLES20.GL_VERSION));
        LogUtil.info(TAG, "onSurfaceCreated", "OpenGL available extensions: " + availableOpenGLExtensions);

        // A null extension string, or one without GL_OES_EGL_image_external, forces external mode.
        // After that, useExternalMode returns true and openGLModeSupported returns false.
        if (availableOpenGLExtensions == null || !availableOpenGLExtensions.toLowerCase(Locale.US).contains("gl_oes_egl_image_external")) {
            mRenderingMode = RenderMode.ExternalForced;
            LogUtil.info(TAG, "onSurfaceCreated", "OpenGL extension GL_OES_EGL_image_external not available, playing video with " +
                    "external view mode instead of OpenGL mode");
        }
    }

    public static boolean useExternalMode() {
        // True for both External and ExternalForced.
        return mRenderingMode != RenderMode.OpenGL;
    }

    public static boolean openGLModeSupported() {
        // False only when onSurfaceCreated found the extension missing; a user choice of External
        // still counts as supported.
        return mRenderingMode != RenderMode.ExternalForced;
    }

    public static void play(String transition){
        // The name only takes effect at the next item change that onDrawFrame detects.
        mNextTransitionName = transition;
    }

    /**
     * Draws into whatever framebuffer is bound, which in onDrawFrame is texture 0. Only the
     * current item's Complete, non-external sources are drawn, using mMVPMatrix.
     */
    private void preTransitionDraw() {
        synchronized (mSourcesLock) {
            // Draw each source visually present in slide
            for (JRenderSource source : Arrays.asList(getRenderSources())) {
                JZone zone = source.getZone();
                Constants.EStatus status = zone.getStatus();

                // Draw zone if registered in current item, completed and not external
                if ((source.getItemIndex() == mCurrentItemIndex) &&
                        (status == Constants.EStatus.Complete) &&
                        (!zone.getExternal()))
                {
                    float[] matrix = new float[16];
                    float[] transformationMatrix = source.getTransformation(mSlideWidth, mSlideHeight);
                    Matrix.multiplyMM(matrix, 0, mMVPMatrix, 0, transformationMatrix, 0);
                    source.draw(matrix);
                }
            }
        }
    }

    static public void playerInstanceInitialized(){
        LogUtil.info(TAG, "playerInstanceInitialized", "Player instance initialized");
        // Sends message 0 to the application's main handler; playerInstanceTerminated sends 1.
        M4DClientApplication.mainHandler.sendEmptyMessage(0);
    }

    static public void playerInstanceTerminated() {
        LogUtil.info(TAG, "playerInstanceTerminated", "Player instance terminated");
        M4DClientApplication.mainHandler.sendEmptyMessage(1);

        // In daydream mode, when nothing is playing, the process is killed after the termination
        // message is posted.
        if (M4DConfigPreferenceFragment.isDaydreamModeEnabled() && !M4DClientApplication.isPlaying()) {
            // Kill the app
            LogUtil.info(TAG, "playerInstanceTerminated", "Kill process");
            Process.killProcess(Process.myPid());
        }
    }
}
