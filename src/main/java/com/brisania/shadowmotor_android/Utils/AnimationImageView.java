/*
 * Shows a background wrapped in a SectorDrawable and fills it in steps. startAnimation posts a
 * message; each handled message raises a counter kept in the handler by 0.05, passes it to the
 * drawable and reposts itself until the counter passes 1.0, then resets the counter.
 * reZeroDrawable clears only the drawable's percent.
 */
package com.brisania.shadowmotor_android.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class AnimationImageView extends ImageView {

	private static final int HANDLER_ANIMATION = 200;

	private SectorDrawable mDrawable = null;

	private Handler mHandler = new Handler() {
		private float percent;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_ANIMATION:
				// The check comes before the increment, so the last value given to setPercent can
				// be just above 1.0, for example 0.999 plus 0.05.
				if (percent <= 1.0f) {
					percent += 0.05;
					mDrawable.setPercent(percent);
					Log.i("this", String.valueOf(percent));
					sendEmptyMessageDelayed(HANDLER_ANIMATION, 1L);
				} else {
					percent = 0.0f;
				}
				break;
			default:
				break;
			}
		}
	};

	public AnimationImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Wraps whatever background the inflated attributes set, then installs the wrapper as the
		// view's background.
		mDrawable = new SectorDrawable(getBackground());
		setBackground(mDrawable);
	}

	public void startAnimation() {
		mHandler.sendEmptyMessageDelayed(HANDLER_ANIMATION, 1L);
	}

	/**
	 * The handler's counter keeps its value, so an animation already running carries on from where
	 * it was.
	 */
	public void reZeroDrawable() {
		mDrawable.setPercent(0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing is left to the background drawable.
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
