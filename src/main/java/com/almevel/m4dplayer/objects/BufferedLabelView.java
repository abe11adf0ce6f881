/*
 * Shows a cropped part of an OffscreenWebView: on each redraw it renders the source into its own
 * bitmap, sized to the source, then scales the zone's cropping rectangle onto this view.
 */
package com.almevel.m4dplayer.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

class BufferedLabelView extends View {

    Canvas bufferCanvas = null;
    Bitmap buffer = null;
    Rect destRect = null;
    Rect srcRect = null;
    OffscreenWebView source;

    public BufferedLabelView(Context context, OffscreenWebView source) {
        super(context);
        this.source = source;
        buffer = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(buffer);
        srcRect = source.zone.getCropping();
    }

    @Override
    public void onDraw(Canvas c) {
        // The destination is built once, on the first draw, from the view's size at that time;
        // later resizes do not update it.
        if (destRect == null) {
            destRect = new Rect(0, 0, this.getWidth(), this.getHeight());
        }
        source.draw(bufferCanvas);
        c.drawBitmap(buffer, srcRect, destRect, null);
    }
}
