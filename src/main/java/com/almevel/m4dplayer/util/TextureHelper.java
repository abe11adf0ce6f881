package com.almevel.m4dplayer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Loads image files into bitmaps sized for the screen, keeps them in a memory cache and reuses the
 * memory of the bitmaps that leave it. Textures are created on the thread owning the GL context.
 */
public class TextureHelper {
    private static TextureHelper instance = null;

    /**
     * Bitmaps removed from the cache, offered to the decoder as memory to decode into.
     */
    final Set<SoftReference<Bitmap>> reusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());

    private final BitmapLruCache memoryCache;

    private TextureHelper() {
        // An eighth of the memory the VM may use, in kilobytes.
        memoryCache = new BitmapLruCache(this, (int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
    }

    public static synchronized TextureHelper getInstance() {
        if (instance == null)
            instance = new TextureHelper();

        return instance;
    }

    public static int getBitmapSize(BitmapDrawable value) {
        return value.getBitmap().getAllocationByteCount();
    }

    /**
     * Decodes the image file scaled down by a power of two while it stays at least width x height,
     * from the cache when it holds the same file at the same size. Null if the file can't be
     * decoded.
     */
    public Bitmap loadBitmap(String path, int width, int height) {
        String key = path + "@" + width + "x" + height;
        BitmapDrawable cached = (BitmapDrawable) memoryCache.get(key);
        if (cached != null)
            return cached.getBitmap();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (width > 0 && height > 0
                && options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inMutable = true;
        options.inBitmap = takeReusableBitmap(options);

        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (IllegalArgumentException e) {
            // The offered bitmap could not take the image: decode into new memory.
            options.inBitmap = null;
            bitmap = BitmapFactory.decodeFile(path, options);
        }

        if (bitmap != null)
            memoryCache.put(key, new BitmapDrawable(Util.getContext().getResources(), bitmap));
        else
            LogUtil.error("TextureHelper", "loadBitmap", "Unable to decode " + path);

        return bitmap;
    }

    /**
     * A removed bitmap large enough for the decoded image, taken out of the reusable set.
     */
    private Bitmap takeReusableBitmap(BitmapFactory.Options options) {
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;

        int byteCount = (options.outWidth / options.inSampleSize) * (options.outHeight / options.inSampleSize) * 4;
        synchronized (reusableBitmaps) {
            Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
            while (iterator.hasNext()) {
                Bitmap item = iterator.next().get();
                if (item == null || item.isRecycled() || !item.isMutable()) {
                    iterator.remove();
                } else if (item.getAllocationByteCount() >= byteCount) {
                    iterator.remove();
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Uploads the bitmap to a new 2D texture and returns its id, 0 on failure.
     */
    public int loadTexture(Bitmap bitmap) {
        final int[] textureObjectIds = new int[1];
        GLES20.glGenTextures(1, textureObjectIds, 0);

        if (textureObjectIds[0] == 0) {
            LogUtil.error("TextureHelper", "loadTexture", "Could not generate a new OpenGL texture object");
            return 0;
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureObjectIds[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        return textureObjectIds[0];
    }

    public void clearCache() {
        memoryCache.evictAll();
    }
}
