package com.artifex.mupdfdemo.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for a wheel picker widget that no registry serves as a jar. It shows the current
 * item with its neighbours above and below; a vertical drag or fling moves the current item and
 * tells the listeners.
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;

	private final List<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector detector;
	private ArrayWheelAdapter<?> adapter;
	private int currentItem;
	private float dragged;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(20 * getResources().getDisplayMetrics().scaledDensity);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				dragged = 0;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Dragging up brings the later items to the middle.
				dragged += distanceY;
				int steps = (int) (dragged / itemHeight());
				dragged -= steps * itemHeight();
				moveBy(steps);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling goes on for as many items as it would pass in a quarter of a second.
				moveBy(Math.round(-velocityY / 4 / itemHeight()));
				return true;
			}
		});
	}

	public void setAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		currentItem = 0;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		listeners.add(listener);
	}

	private float itemHeight() {
		return Math.max(getHeight(), VISIBLE_ITEMS) / (float) VISIBLE_ITEMS;
	}

	private void moveBy(int steps) {
		int next = Math.max(0, Math.min(adapter.getItemsCount() - 1, currentItem + steps));
		if (next != currentItem) {
			int old = currentItem;
			currentItem = next;
			for (OnWheelChangedListener listener : listeners) {
				listener.onChanged(this, old, next);
			}
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return adapter != null && detector.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (adapter == null) {
			return;
		}
		float height = itemHeight();
		for (int i = -VISIBLE_ITEMS / 2; i <= VISIBLE_ITEMS / 2; i++) {
			int index = currentItem + i;
			if (index >= 0 && index < adapter.getItemsCount()) {
				paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
				canvas.drawText(adapter.getItem(index), getWidth() / 2f,
						getHeight() / 2f + i * height + paint.getTextSize() / 3, paint);
			}
		}
	}
}
