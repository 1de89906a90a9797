/*
 * Draws bitmaps with shared static Paint, Canvas and Rect objects. One method clips an image to
 * rounded corners; the other paints a pin-shaped marker with a letter on a coloured disc. Because
 * these drawing objects are static and reused, calls from several threads at once would share
 * them.
 */
package com.zenlatia;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class ImageHelper {

	static Paint textPaint;
	static Paint stemPaint;
	static Paint fillPaint;
	static Paint ringPaint;
	static Bitmap output;
	static final Canvas canvas = new Canvas();
	static final Rect rect = new Rect();
	public static int dp80 = 0;
	public static int dp110 = 0;
	static Bitmap bm;
	static Canvas canvasBm;
	static BitmapFactory.Options options = new BitmapFactory.Options();
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		canvas.setBitmap(output);

		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xff424242);
		
		rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);

		// The new bitmap is cleared and an opaque rounded rectangle is drawn with radius pixels;
		// SRC_IN then keeps source pixels only where that rectangle was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
		}
	public static Drawable iconDrawable(char letter,int color,float scale)
	{float size = 3.0f * scale;
		// Example: scale 1 gives size 3 and a 75-pixel square, ring radius 30, disc radius 27 and
		// text size 21.
		int side = (int) (25.0f * size);
		
		Bitmap bm = Bitmap.createBitmap(side,side, Bitmap.Config.ARGB_8888);
		canvasBm = new Canvas(bm);
		// The paints are set up on the first call only, so the text size follows the first scale
		// passed and later scales do not change it.
		if(textPaint == null)
		{
			textPaint = new Paint();
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setColor(Color.WHITE);
			textPaint.setFakeBoldText(true);
			textPaint.setTextSize((int) (7.0f * size));
			textPaint.setTextAlign(Paint.Align.CENTER);
			stemPaint = new Paint();
			stemPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			stemPaint.setColor(Color.BLACK);
			fillPaint = new Paint();
			fillPaint.setAntiAlias(true);
			fillPaint.setStyle(Paint.Style.FILL);
			ringPaint = new Paint();
			ringPaint.setAntiAlias(true);
			ringPaint.setStyle(Paint.Style.FILL);
			ringPaint.setColor(Color.WHITE);
		}
		fillPaint.setColor(color);
		// The stem is drawn first, from 5*size above the bottom, so the circles cover its top; at
		// scale 1 it spans 60 to 75 and only the part below 67.5 shows.
		canvasBm.drawRect(bm.getWidth()/2 - Math.round(size * 0.75), bm.getHeight() - (5f * size), bm.getWidth()/2 + Math.round(size * 0.75),
				bm.getHeight(), stemPaint);
		canvasBm.drawCircle(bm.getWidth()/2, bm.getHeight()/2, (int) (10.0f * size), ringPaint);
		canvasBm.drawCircle(bm.getWidth()/2, bm.getHeight()/2, (int) (9.0f * size), fillPaint);
		canvasBm.drawText(String.valueOf(letter), bm.getWidth()/2, bm.getHeight()/2 + (2.0f * size),textPaint);
		
		return new BitmapDrawable(Resources.getSystem(), bm);
	}
}
