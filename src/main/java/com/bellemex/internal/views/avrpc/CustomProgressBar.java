/*
 * Draws a horizontal bar: a translucent full-width background with a filled rectangle whose width
 * is the fraction progress/duration of the view width. setDuration takes milliseconds and stores
 * whole seconds, so progress values must be in seconds for the fraction to hold.
 */
package com.bellemex.internal.views.avrpc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class CustomProgressBar extends View {


	private Paint progressPaint;
	private int width, height;
	private double progress = 0;
	private double duration;
	private Rect rect; 
	private Paint backgroundPaint;
	
	public CustomProgressBar(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressPaint.setColor(Color.parseColor("#1fb2ff"));
		progressPaint.setStyle(Paint.Style.FILL);
		
		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setColor(Color.parseColor("#80000000"));
		backgroundPaint.setStyle(Paint.Style.FILL);
		rect = new Rect();

	}
	
	public void setprogress(double progress) {
			this.progress = progress;
			invalidate();
			requestLayout();
	}



	public void setDuration(int duration) {
		// Integer division turns milliseconds into whole seconds: 2500 becomes 2.
		this.duration = duration /1000 ;
		invalidate();
		requestLayout();
		
	}
	
	@Override
	protected void onAttachedToWindow() {

		
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
	
		// Takes the offered sizes whatever the measure mode is.
		width = MeasureSpec.getSize(widthMeasureSpec);
	    height = MeasureSpec.getSize(heightMeasureSpec);
	    setMeasuredDimension(width, height);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		// Duration 30 s, progress 7.5 and width 400 give a 100 px fill. Before setDuration the
		// duration is 0.0, and progress 0 gives NaN, which the int cast makes 0.
		double prs = progress / duration;
		prs = width * prs;
		rect.set(0, 0, (int)prs, height);
		canvas.drawRect(0, 0, width, height, backgroundPaint);
		canvas.drawRect(rect, progressPaint);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		
		
		super.onLayout(changed, left, top, right, bottom);
	}
}
