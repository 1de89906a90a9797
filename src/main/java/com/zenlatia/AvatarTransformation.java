package com.zenlatia;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Rounds a loaded avatar into a circle, as the action bar shows it.
 */
public class AvatarTransformation implements Transformation {

	@Override
	public Bitmap transform(Bitmap source) {
		Bitmap round = ImageHelper.getRoundedCornerBitmap(source, Math.min(source.getWidth(), source.getHeight()) / 2);
		if (round != source) source.recycle();
		return round;
	}

	@Override
	public String key() {
		return "avatar";
	}
}
