/*
 * Draws a string into an ARGB bitmap as white, anti-aliased 30 px text and uploads it into an
 * OpenGL ES 2.0 texture. init must run first to create the paint and the bitmap. reInit replaces
 * the bitmap with one of a new size, and uninit recycles it. drawText2Texture redraws and uploads
 * on every call, so it needs a current GL context on the calling thread.
 */
package com.caltetix.vr.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextBitmap {
    private Canvas bitmapCanvas;
    private Bitmap textBitmap;
    private TextPaint textPaint;

    public void init(int width, int height){
        textPaint = new TextPaint();
        textPaint.setTextSize(30.0F);
        textPaint.setFakeBoldText(false);
        textPaint.setAntiAlias(true);
        textPaint.setARGB(255, 255, 255, 255);
        textPaint.setSubpixelText(true);
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        reInit(width, height);
    }

    public Paint getPaint(){
        return this.textPaint;
    }

    public Bitmap getBitmap(){
        return this.textBitmap;
    }

    public void uninit(){
        if (textBitmap != null && !textBitmap.isRecycled()) {
            textBitmap.recycle();
        }
    }

    public void reInit(int width, int height) {
        uninit();
        textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(textBitmap);
    }

    public void produceTextBitmap(String text) {
        // Clearing to full transparency stops earlier text from showing through. The layout wraps
        // at the bitmap width, and lines below the bitmap height are clipped.
        textBitmap.eraseColor(Color.argb(0, 255, 255, 255));
        StaticLayout staticLayout = new StaticLayout(text, textPaint, textBitmap.getWidth(), Layout.Alignment.ALIGN_LEFT, 1.0F, 1.0F,
                true);

        staticLayout.draw(bitmapCanvas);
    }

    public void drawText2Texture(String text, int texture) {
        produceTextBitmap(text);
        /** Bind texture so if following call can work */
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, textBitmap, 0);
        // Mipmaps are rebuilt after each upload so that minified sampling shows the new text. In
        // ES 2.0 this needs power-of-two dimensions.
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);

        // clear binding.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

    }
}
