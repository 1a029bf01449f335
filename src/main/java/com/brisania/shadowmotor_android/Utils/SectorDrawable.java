package com.brisania.shadowmotor_android.Utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws the wrapped drawable only inside a pie sector that starts at twelve o'clock and sweeps
 * clockwise by percent * 360 degrees; 0 shows nothing, 1 or more shows it whole.
 */
public class SectorDrawable extends Drawable {

	private final Drawable mDrawable;
	private final Path mPath = new Path();
	private float mPercent;

	public SectorDrawable(Drawable drawable) {
		mDrawable = drawable;
	}

	public void setPercent(float percent) {
		mPercent = percent;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		if (mPercent <= 0) {
			return;
		}
		if (mPercent >= 1) {
			mDrawable.draw(canvas);
			return;
		}
		Rect bounds = getBounds();
		// The circle circumscribes the bounds so that the full sweep covers every corner.
		float radius = (float) Math.hypot(bounds.width(), bounds.height()) / 2;
		float cx = bounds.exactCenterX();
		float cy = bounds.exactCenterY();
		mPath.reset();
		mPath.moveTo(cx, cy);
		mPath.arcTo(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), -90, mPercent * 360);
		mPath.close();
		int count = canvas.save();
		canvas.clipPath(mPath);
		mDrawable.draw(canvas);
		canvas.restoreToCount(count);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		mDrawable.setBounds(bounds);
	}

	@Override
	public void setAlpha(int alpha) {
		mDrawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mDrawable.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
