/*
 * An LruCache of BitmapDrawables keyed by String and weighed in kilobytes. Whenever an entry
 * leaves the cache, its Bitmap is added as a SoftReference to the shared
 * TextureHelper.reusableBitmaps list, where it can be reused until the garbage collector clears
 * it.
 */
package com.almevel.m4dplayer.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import java.lang.ref.SoftReference;

// Define a Bitmap Cache
class BitmapLruCache extends LruCache {
    final TextureHelper textureHelper;

    BitmapLruCache(TextureHelper textureHelper, int maxSize) {
        super(maxSize);
        this.textureHelper = textureHelper;
    }

    protected void keepBitmapReference(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
        Bitmap bitmapValue = oldValue.getBitmap();
        textureHelper.reusableBitmaps.add(new SoftReference<>(bitmapValue));
        LogUtil.verbose("TextureHelper", "entryRemoved", "Add bitmap reference for future use, key=" + key);
    }

    /**
     * The weight is the bitmap size divided by 1024, so maxSize is a budget in KB. A 500-byte
     * bitmap gives 0, which is raised to 1 so that no entry weighs nothing and the cache can still
     * evict it.
     */
    protected int bitmapSizeKb(String key, BitmapDrawable value) {
        int size = TextureHelper.getBitmapSize(value)/1024;
        if (size == 0) {
            size = 1;
        }
        return size;
    }

    @Override
    protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
        keepBitmapReference(evicted, (String)key, (BitmapDrawable)oldValue, (BitmapDrawable)newValue);
    }

    @Override
    protected int sizeOf(Object key, Object value) {
        return bitmapSizeKb((String)key, (BitmapDrawable)value);
    }
}
