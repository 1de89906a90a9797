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

/**
 * Paints, canvases and the output bitmap are shared statics, so calls must come from one thread at
 * a time.
 */
public class ImageHelper {

	static Paint pain;
	static Paint paint_2;
	static Paint paint3;
	static Paint paint4;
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

		// The canvas is cleared to transparent. SRC_IN then keeps the source pixels only inside
		// the rounded rectangle, which cuts the corners.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
		}
	public static Drawable iconDrawable(char letter,int color,float scale)
	{float size = 3.0f * scale;
		// The side is 75*scale px. At scale 1, size is 3, the bitmap is 75 px, and the circles
		// have radius 30 (white) and 27 (colored).
		int dp50 = (int) (25.0f * size);
		
		Bitmap bm = Bitmap.createBitmap(dp50,dp50, Bitmap.Config.ARGB_8888);
		canvasBm = new Canvas(bm);
		// The paints are built once, so the text size fixed by the first call's scale applies to
		// every later call.
		if(pain == null)
		{
			pain = new Paint();
			pain.setStyle(Paint.Style.FILL);
			pain.setColor(Color.WHITE);
			pain.setFakeBoldText(true);
			pain.setTextSize((int) (7.0f * size));
			pain.setTextAlign(Paint.Align.CENTER);
			paint_2 = new Paint();
			paint_2.setStyle(Paint.Style.FILL_AND_STROKE);
			paint_2.setColor(Color.BLACK);
			paint3 = new Paint();
			paint3.setAntiAlias(true);
			paint3.setStyle(Paint.Style.FILL);
			paint4 = new Paint();
			paint4.setAntiAlias(true);
			paint4.setStyle(Paint.Style.FILL);
			paint4.setColor(Color.WHITE);
		}
		paint3.setColor(color);
		// A black stem, about 1.5*size wide and 5*size tall, is drawn at the bottom center beneath
		// the circles.
		canvasBm.drawRect(bm.getWidth()/2 - Math.round(size * 0.75), bm.getHeight() - (5f * size), bm.getWidth()/2 + Math.round(size * 0.75),
				bm.getHeight(), paint_2);
		canvasBm.drawCircle(bm.getWidth()/2, bm.getHeight()/2, (int) (10.0f * size), paint4);
		canvasBm.drawCircle(bm.getWidth()/2, bm.getHeight()/2, (int) (9.0f * size), paint3);
		canvasBm.drawText(String.valueOf(letter), bm.getWidth()/2, bm.getHeight()/2 + (2.0f * size),pain);
		
		return new BitmapDrawable(Resources.getSystem(), bm);
	}
}
