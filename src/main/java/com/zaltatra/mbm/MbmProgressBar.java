/*
 * Draws a thin full-width strip by hand: a background color across, then a bar from the left edge
 * proportional to progress 0-100. The bar uses the start color below 15 and the finish color from
 * 15 up. Height is read from PROGRESS_BAR_Y once, in the constructor. setPos places the strip at
 * the screen top or below the two bars.
 */
package com.zaltatra.mbm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

public class MbmProgressBar extends View {
	public static final int SHOW_ON_FULLSCREEN = 0;
	public static final int SHOW_ON_NORMAL_SCREEN = 1;
	
	private int progressValue;
	private FrameLayout.LayoutParams  params;
	private Paint paint;
	
	public MbmProgressBar(Context context) {
		super(context);
		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, 
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// Read once, so a later calculateLayout does not resize an existing bar.
		params.height = MbmLayoutManager.PROGRESS_BAR_Y;
		setLayoutParams(params);
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL);
	}
	
	/**
	 * Edits the margins of the params object stored at construction. Any value other than
	 * SHOW_ON_FULLSCREEN places the strip below the bars.
	 */
	public void setPos(int pos) {
		if (pos == SHOW_ON_FULLSCREEN) {
		 	params.setMargins(0, 0, 0, 0);  //show on top
		} else {
			params.setMargins(0, MbmLayoutManager.BAR_Y*2, 0, 0); //show below the bars
		}
	}
	
	/**
	 * Stores the value and asks for a redraw; any exception from invalidate is swallowed.
	 */
	public void setProgress(int value) {
		progressValue = value;
		try {
			invalidate(); 
		} catch (Exception e) {
			// ignored
		}
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        paint.setColor(Settings.PROGRESS_BGR_COLOR);
        RectF rcAll = new RectF(0, 0, getWidth(), getHeight());
        canvas.drawRect(rcAll, paint);
        
        if (progressValue < 15) {
        	paint.setColor(Settings.PROGRESS_START_COLOR);
        } else {
        	paint.setColor(Settings.PROGRESS_FINISH_COLOR);
        }
        // Multiplies before dividing so integer math keeps precision. Example: width 480 and
        // progress 40 give a 192 px bar in the finish color.
        RectF rcProgress = new RectF(0, 0, getWidth() * progressValue / 100, getHeight());
        canvas.drawRect(rcProgress, paint);
	}
}
