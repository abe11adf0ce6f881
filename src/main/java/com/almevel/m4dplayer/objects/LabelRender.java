package com.almevel.m4dplayer.objects;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.Bidi;
import java.util.HashMap;

/**
 * Draws text and filled rectangles into an ARGB bitmap that callers read back through readPixels.
 * Typefaces are cached in a static map shared by every instance.
 */
public class LabelRender {

    private static final String TAG = "LabelRender";

    int bitmapWidth = 100;
    int bitmapHeight  = 100;

    // Paint and typeface to load
    Paint mPaint = null;

    // ARGB bitmap buffer
    Bitmap mBitmap = null;

    // Canvas used to draw into bitmap
    Canvas mCanvas = null;

    boolean mMemoryError = false;

    /**
     * Maps the hash of fontName+style to a Typeface. Because it is static, release() on any
     * instance clears it for all of them.
     */
    @SuppressLint("UseSparseArrays")
    static private HashMap<Integer, Typeface> mLoadedTypefaces = new HashMap<>();

    // Construct
    public LabelRender()
    {
        // create new paint
        mPaint = new Paint();
    }

    /**
     * Search the font folder for the font file that matching the font description
     * @param fontName Name of the font to find
     * @param style Style of the font to find
     * @return The file of the font that match
     */
    private static File findFont(final String fontName, final int style){
        // First pass: match the family name stored inside each font file, and accept it only when
        // the created typeface has the requested style.
        for (File font : getFontsList()) {
            String filename = findFontName(font);
            if (filename != null && filename.equals(fontName)) {
                Typeface typeface = Typeface.createFromFile(font);
                if (typeface.getStyle() == style)
                    return font;
            }
        }

        // Fallback: the first file accepted by FontNameFilter, whatever its style. Null when
        // nothing matches.
        File[] files =  findFontsByFileName(fontName);

        return files.length > 0 ? files[0] : null;
    }

    /**
     * Get the font name from the file
     * @param font font file
     * @return font name
     */
    private static String findFontName(File font) {
        // Reads the sfnt header: version (two shorts), table count, then 6 bytes of search fields.
        // Each 16-byte table record holds tag, checksum, offset and length. The loop stops at the
        // "name" record and seeks to that table.
        try(RandomAccessFile file = new RandomAccessFile(font, "r")) {
            file.readShort(); // majorVersion
            file.readShort(); // minorVersion
            short numberOfTables = file.readShort();
            file.read(new byte[6]);     // searchRange, entrySelector, rangeShift
            byte[] tableName = new byte[4];
            int position = 0;
            boolean found = false;
            for (int i = 0; i < numberOfTables && !found; i++) {
                file.read(tableName);
                file.readInt(); // tableCheckSum
                position = file.readInt();
                file.readInt(); // tableLength
                if (new String(tableName).equals("name")) {
                    found = true;
                    file.seek(position);
                }
            }
            if (!found) {
                return null;
            }

            // Name table header: format, record count, then the string storage offset relative to
            // the table start. Each record is six shorts, and nameID 1 is the font family.
            file.readShort(); // u16FormatSelector
            short numberOfNameRecords = file.readShort();
            short start = file.readShort();
            short platformID;
            short platformEncodingID;
            short languageID;
            short possibleFontName;
            short stringLength;
            short offset;
            long pos;
            String tagName;
            for (int i = 0; i < numberOfNameRecords; i++) {
                platformID = file.readShort();
                platformEncodingID = file.readShort();
                languageID = file.readShort();
                possibleFontName = file.readShort();
                stringLength = file.readShort();
                offset = file.readShort();
                if (possibleFontName == 1) {
                    pos = file.getFilePointer();
                    byte[] buffer = new byte[stringLength];
                    // The string sits at table offset + storage offset + record offset. For
                    // example, 1000 + 54 + 20 reads from byte 1074.
                    file.seek(position + start + offset);
                    file.read(buffer);
                    // Bytes are decoded with the default charset, then everything except letters,
                    // digits, space and hyphen is dropped. This also removes the zero bytes of
                    // UTF-16 names, so "\0A\0r\0i\0a\0l" gives "Arial".
                    tagName = new String(buffer).replaceAll("[^\\p{L}\\p{N} -]", "");
                    if (tagName.length() > 0)
                        return tagName;
                    // A name that is empty after filtering is skipped. The saved pointer resumes
                    // reading at the next record.
                    file.seek(pos);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when there is no name table, no usable family record, or a read error.
        return null;
    }

    /**
     * Search for the font file that matching the name
     * @param fontName Name of the font to find
     * @return The Files that match the name
     */
    private static File[] findFontsByFileName(String fontName) {
        File fontFolder = new File(Util.getM4DFontFolder());

        return fontFolder.listFiles(new FontNameFilter(fontName));
    }

    /**
     * Get font height
     * @param fontName name of the font
     * @param style style of the font
     * @return em height
     */
    public static float getEmHeight(String fontName, int style) {
        // The Paint from loadFont never gets a text size, so this and the ascent and spacing
        // getters report values at the default Paint size.
        Paint paint = loadFont(fontName, style);
        return paint.getTextSize();
    }

    /**
     * Get font ascent
     * @param fontName name of the font
     * @param style style of the font
     * @return ascent
     */
    public static float getFontAscent(String fontName, int style) {
        Paint paint = loadFont(fontName, style);
        Paint.FontMetrics fm = paint.getFontMetrics();
        return Math.abs(fm.ascent);
    }

    /**
     * Search for the Fonts list in the font folder
     * @return The Files found in the font folder
     */
    private static File[] getFontsList() {
        File fontFolder = new File(Util.getM4DFontFolder());

        return fontFolder.listFiles(new FontFileFilter());

    }

    /**
     * Get font line spacing
     * @param fontName name of the font
     * @param style style of the font
     * @return line spacing
     */
    public static float getLineSpacing(String fontName, int style) {
        Paint paint = loadFont(fontName, style);
        return paint.getFontSpacing();
    }

    /**
     * Check if Label text is combination of mixed left to right and right to left text
     * @param sourceStr Input String
     * @return True if base Direction of text Block is Left to Right Else False
     */
    boolean baseIsLeftToRight(String sourceStr) {
        // The base direction comes from the first strong character, defaulting to left-to-right
        // when there is none.
        Bidi bidiText = new Bidi(sourceStr, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        return bidiText.baseIsLeftToRight();
    }

    /**
     *
     * Draw a text into this label.
     *
     * @param text text to draw
     * @param x the x-coordinate of the starting location of the text, in pixels
     * @param y the y-coordinate of the top of the text, in pixels
     * @param color text color
     * @param HorizontalDirectionRTL Check if the given Text is in Horizontal Direction (Right to Left) or (Left to Right)
     *
     */
    public void drawString(String text, float x, float y, int color, boolean HorizontalDirectionRTL)
    {
        try {

            if (mCanvas != null)
            {
                // Set text color
                mPaint.setColor(color);

                // Remove useless characters
                byte[] bytes = text.getBytes();
                // Drops a trailing character whose last encoded byte is 30. Empty text throws here
                // and is caught below, so nothing is drawn.
                if (bytes[bytes.length - 1] == 30)
                    text = text.substring(0, text.length() - 1);

                // Draw the text into the canvas
                Paint.FontMetrics fm = mPaint.getFontMetrics();

                // The box height is ceil(|ascent|+|descent|), and the baseline is placed so y is
                // the top of the box. With ascent -15.2 and descent 3.8 the height is 19 and the
                // baseline is y+15.2.
                float height = (float) Math.ceil(Math.abs(fm.descent) + Math.abs(fm.ascent));

                // Check for Right to Left Text Direction Horizontal
                if (HorizontalDirectionRTL) {
                    mPaint.setTextAlign(Paint.Align.RIGHT);
                } else {
                    mPaint.setTextAlign(Paint.Align.LEFT);
                }

                // Draw text on Non Empty and Paintable Area Only
                if ((HorizontalDirectionRTL && x >= 0) || (!HorizontalDirectionRTL && x <= bitmapWidth))
                    mCanvas.drawText(text, 0, text.length(), x , y + height - fm.descent, mPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * Draw/Fill a rectangle into this label.
     *
     * @param color rectangle color
     * @param x left
     * @param y top
     * @param width right - left
     * @param height bottom - top
     *
     */
    public void fillRectangle(int color, float x, float y, float width, float height)
    {
        try {

            if (mCanvas != null)
            {
                // define color of the rectangle
                mPaint.setColor(color);

                //draw the rectangle
                mCanvas.drawRect(x, y, x+width, y+height, mPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses top/bottom, the maximum glyph extents, so the result can exceed the height drawString
     * uses.
     */
    public float getFontHeight(){
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        return Math.abs(fm.bottom) + Math.abs(fm.top);
    }

    /**
     * Load the 'fontFace' font and create an Android Paint of the given size.
     *
     * @param fontFace filename of the font to load
     * @param size size of the Paint text in pixels
     */
    public void loadFont(String fontFace, int size, int style)
    {
        // Replaces mPaint, so the color and alignment set by earlier calls are lost.
        mPaint = loadFont(fontFace, style);
        mPaint.setTextSize((float)size);
    }

    /**
     * Get the length of the text using the font loaded previously
     *
     * @param text text to mesure
     */
    public float measureString(String text)
    {
        return mPaint.measureText(text);
    }

    /**
     * Return the pixels RGBA of the Label
     * @param buffer byte buffer to used to get pixels
     * @return true if the buffer contains the pixels of the label
     */
    public boolean readPixels(ByteBuffer buffer)
    {
        // The buffer needs width*height*4 bytes remaining. The result reflects only mMemoryError
        // from setDimension.
        if (mBitmap != null)
        {
            mBitmap.copyPixelsToBuffer(buffer);
        }

        return !mMemoryError;
    }

    /**
     * Release the allocated ressources
     */
    public void release() {
        if (mBitmap != null) {
            try {
                mBitmap.recycle();
            } catch (Exception ex) {
                LogUtil.warning(TAG, "release", "error : " + ex.getMessage() + "\n\t" + Util.getStackTrace(ex));
            }
        }
        // Later loadFont calls read the font files again.
        mLoadedTypefaces.clear();
    }

    @SuppressLint("DefaultLocale")
    public void setDimension(int width, int height) {

        bitmapWidth   = width;
        bitmapHeight  = height;
        String errorMessage = "";

        try {

            // Create Android canvas
            mCanvas = new Canvas();

            // The bitmap limits are checked before allocating, so an oversized label sets
            // mMemoryError instead of throwing.
            int maxWidth   = mCanvas.getMaximumBitmapWidth();
            int maxHeight  = mCanvas.getMaximumBitmapHeight();

            if (bitmapWidth <= maxWidth && bitmapHeight <= maxHeight) {

                // Create Android ARGB bitmap
                mBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

                // Prepare canvas that will be used to draw into bitmap
                mCanvas.setBitmap(mBitmap);
                // The label starts fully transparent.
                mBitmap.eraseColor(Color.TRANSPARENT);

            } else {
                mMemoryError = true;
                errorMessage = String.format("Bitmap size (%dx%d) exceed maximum size (%dx%d).", bitmapWidth, bitmapHeight, maxWidth, maxHeight);
                LogUtil.error(TAG, "setDimension", String.format("Unable to create label, bitmap size (%dx%d) exceed maximum size (%dx%d).", bitmapWidth, bitmapHeight, maxWidth, maxHeight) );
            }

        } catch (OutOfMemoryError e) {
            mMemoryError = true;
            errorMessage = "Not enough memory";
            // Estimated at 4 bytes per pixel in decimal megabytes: 1920x1080 gives 8294400 bytes,
            // reported as 8.
            LogUtil.error(TAG, "setDimension", String.format("Not enough memory space to create Label, memory required=%d Mb", (bitmapWidth * bitmapHeight * 4) / 1000000));
        } catch (Exception e) {
            mMemoryError = true;
            e.printStackTrace();
        }

        if ( mMemoryError ) {
            Util.reportSystemError(TAG, "", 12, "Unable to load banner", errorMessage);
        }
    }

    /**
     * Load a font
     *
     * @param fontName font name
     * @param style style of the font
     * @return paint associated to the font
     */
    private static Paint loadFont(String fontName, int style) {
        // "Arial" with style 1 hashes the string "Arial1".
        int code = fontName.concat(Integer.toString(style)).hashCode();
        Typeface typeface;
        if (!mLoadedTypefaces.containsKey(code)) {
            File file = findFont(fontName, style);
            if (file != null) {
                typeface = Typeface.createFromFile(file);
            } else {
                // With no matching file, the default typeface is used in the requested style.
                typeface = Typeface.create(Typeface.DEFAULT, style);
            }
            mLoadedTypefaces.put(code, typeface);
        } else {
            typeface = mLoadedTypefaces.get(code);
        }
        // Each call builds a new antialiased white Paint, so the cache holds typefaces only.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTypeface(typeface);
        return paint;
    }
}
