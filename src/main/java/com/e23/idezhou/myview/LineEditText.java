/*
 * Text input that draws a gray line along its bottom after the normal drawing, so the line sits
 * over the background.
 */
package com.e23.idezhou.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 底部画一条线的输入框
 */
public class LineEditText extends EditText {
	private final Paint paint = new Paint();

	public LineEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GRAY);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The last pixel row; y = getHeight() would fall outside the view.
		int y = getHeight() - 1;
		canvas.drawLine(0, y, getWidth(), y, paint);
	}
}
