/*
 * Holds both thumbs as fractions from 0 to 1 of the range and converts them when needed. They
 * become pixels along a track inset one thumb radius from each end, and values of the bounds'
 * number type for the listener. ACTION_DOWN picks a thumb, each later event moves it, and
 * ACTION_UP reports once. onDraw reads the same fractions, so a change only needs invalidate.
 */
package com.fenrevel.squareblurvideo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range within [min, max]. A touch drags the nearer thumb; the
 * min thumb never passes the max thumb. The listener hears of the new range when the thumb is let
 * go.
 */
public class RangeSeekBar<T extends Number> extends View {

	public static final int MIN_THUMB = 0, MAX_THUMB = 1;
	private static final int NO_THUMB = -1;

	private final T absoluteMinValue;
	private final double absoluteMin, absoluteMax;
	/**
	 * Invariant: 0 <= normalizedMinValue <= normalizedMaxValue <= 1. The setters and
	 * trackTouchEvent each keep it.
	 */
	private double normalizedMinValue = 0d, normalizedMaxValue = 1d;
	private int pressedThumb = NO_THUMB;
	private final float thumbRadius, lineHeight;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		absoluteMin = absoluteMinValue.doubleValue();
		absoluteMax = absoluteMaxValue.doubleValue();
		float density = context.getResources().getDisplayMetrics().density;
		thumbRadius = 12 * density;
		lineHeight = 4 * density;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	public void setSelectedMinValue(T value) {
		// A min above the current max stops at the max thumb instead of pushing it. To move a
		// whole range upward, set the max first.
		normalizedMinValue = Math.min(normalize(value), normalizedMaxValue);
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		normalizedMaxValue = Math.max(normalize(value), normalizedMinValue);
		invalidate();
	}

	private double normalize(T value) {
		if (absoluteMax == absoluteMin) {
			return 0d;
		}
		// With bounds 0 and 10000, a value of 2500 gives 0.25. Values outside the bounds clamp to
		// 0 or 1, and equal bounds put every value at the left end.
		return Math.min(1d, Math.max(0d, (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin)));
	}

	/**
	 * Turns a normalized position back into a value of the type of the bounds.
	 */
	@SuppressWarnings("unchecked")
	private T valueOf(double normalized) {
		// Integer and Long bounds get rounded values, so with bounds 0 and 10000 a fraction of
		// 0.33333 gives 3333. Float bounds get a float, and others the double.
		double value = absoluteMin + normalized * (absoluteMax - absoluteMin);
		Number number;
		if (absoluteMinValue instanceof Integer) {
			number = (int) Math.round(value);
		} else if (absoluteMinValue instanceof Long) {
			number = Math.round(value);
		} else if (absoluteMinValue instanceof Float) {
			number = (float) value;
		} else {
			number = value;
		}
		return (T) number;
	}

	private float toScreenX(double normalized) {
		// In a 300 px wide view with a 36 px radius, the track runs from x = 36 to 264, so 0.5
		// lands at 150.
		return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
	}

	private double toNormalized(float x) {
		float width = getWidth() - 2 * thumbRadius;
		if (width <= 0) {
			return 0d;
		}
		return Math.min(1d, Math.max(0d, (x - thumbRadius) / width));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// UNSPECIFIED gives no width to use, so the bar falls back to 200 px. The height fits a
		// thumb with half a radius to spare above and below.
		int width = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
				? MeasureSpec.getSize(widthMeasureSpec) : 200;
		setMeasuredDimension(width, (int) (thumbRadius * 3));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float minDistance = Math.abs(event.getX() - toScreenX(normalizedMinValue));
			float maxDistance = Math.abs(event.getX() - toScreenX(normalizedMaxValue));
			// Where both thumbs stand together, a touch to their right takes the max thumb.
			pressedThumb = minDistance < maxDistance
					|| (minDistance == maxDistance && event.getX() < toScreenX(normalizedMinValue))
					? MIN_THUMB : MAX_THUMB;
			setPressed(true);
			trackTouchEvent(event);
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouchEvent(event);
			break;
		case MotionEvent.ACTION_UP:
			if (pressedThumb == NO_THUMB) {
				break;
			}
			trackTouchEvent(event);
			// pressedThumb is cleared before the listener runs, so the moved thumb is passed as
			// the last argument to tell which end changed.
			int moved = pressedThumb;
			pressedThumb = NO_THUMB;
			setPressed(false);
			invalidate();
			if (listener != null) {
				listener.onRangeSeekBarValuesChanged(this, valueOf(normalizedMinValue), valueOf(normalizedMaxValue), moved);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			pressedThumb = NO_THUMB;
			setPressed(false);
			invalidate();
			break;
		}
		return true;
	}

	private void trackTouchEvent(MotionEvent event) {
		double value = toNormalized(event.getX());
		// A thumb stops at the other instead of crossing it, and with no thumb pressed a move
		// changes nothing.
		if (pressedThumb == MIN_THUMB) {
			normalizedMinValue = Math.min(value, normalizedMaxValue);
		} else if (pressedThumb == MAX_THUMB) {
			normalizedMaxValue = Math.max(value, normalizedMinValue);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		paint.setColor(Color.GRAY);
		canvas.drawRect(thumbRadius, centerY - lineHeight / 2, getWidth() - thumbRadius, centerY + lineHeight / 2, paint);
		float minX = toScreenX(normalizedMinValue);
		float maxX = toScreenX(normalizedMaxValue);
		paint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
		canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);
		drawThumb(canvas, minX, centerY, pressedThumb == MIN_THUMB);
		drawThumb(canvas, maxX, centerY, pressedThumb == MAX_THUMB);
	}

	private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
		paint.setColor(pressed ? Color.rgb(0xff, 0x88, 0x00) : Color.WHITE);
		canvas.drawCircle(x, y, thumbRadius, paint);
		paint.setColor(Color.DKGRAY);
		// The outline is drawn over the fill. The style then goes back to FILL, because onDraw
		// reuses this paint for the track bars.
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(x, y, thumbRadius, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue, int txt);
	}
}
