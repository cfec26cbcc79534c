/*
 * Draws a half-transparent gray grid across the view, sized from the default display's dimensions
 * rather than from the view's own bounds. One Paint is created in the constructor, and its color,
 * alpha and style are set again on every draw.
 */
package com.dalrino.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public final class ViewfinderView extends View {

  private final Paint gridPaint;  // New paint for grid lines
  private Context context;

  public ViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);

    gridPaint = new Paint(); 
    
    this.context = context; 
  }

  @Override
  public final void onDraw(Canvas canvas) {
	  
	//this draws the grid lines over the view.
	  WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display d = w.getDefaultDisplay();
	    int Width = d.getWidth();
    	int Height = d.getHeight();
    	
    	float f_Width = (float)Width;
    	float f_Height = (float)Height;
    	
    	int rows = 3;
    	int columns = 4;
    	
    	// The integer division happens before the result is converted to float. A 480x800 display
    	// gives colWidth 120 and rowHeight 266, with 800/3 truncated.
    	float colWidth = Width/columns;
    	float rowHeight = Height/rows;

	  //Code for drawing the gray color lines
      gridPaint.setColor(Color.GRAY); 
      // An alpha of 128 out of 255 makes the lines roughly half transparent.
      gridPaint.setAlpha(128); 
      //Draw columns 
      for (int i = 0; i < columns; i++)
    	  {
          
    	  	// Lines fall at colWidth*(i+1). For a width of 480 they are at x = 120, 240, 360 and
    	  	// 480, so the last one sits on the right edge.
    	  	canvas.drawLine(colWidth + (i*colWidth), 0, colWidth + (i*colWidth), f_Height, gridPaint);
          
    	  }
      //Draw rows
      gridPaint.setStyle(Paint.Style.STROKE);
      // i and y always advance together, and i = 0 is skipped. With three rows only y = 1 and y =
      // 2 are drawn, at 266 and 532 for a height of 800.
      for (int i = 0, y = 0; i < rows; i++, y++)
    	  {
          
    	  if(i != 0)
    		  canvas.drawLine(0,rowHeight*y,f_Width,rowHeight*y,gridPaint);
    	  }
  }
}
