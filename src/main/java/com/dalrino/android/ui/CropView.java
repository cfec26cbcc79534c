package com.dalrino.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Paints the area around the selection rectangle and the frame of the rectangle.
 */
public final class CropView extends View {

	/**
	 * Nothing is drawn while this is null.
	 */
	private Rect selectionRect;
	private final Paint paint;
	private Context context;

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
        paint = new Paint();
        this.context = context;
	}
	
	@Override
	public final void onDraw(Canvas canvas) {
		if (selectionRect != null) {

			// Determine surrounding areas to paint
			int width = canvas.getWidth();
			int height = canvas.getHeight();
			// the surround is shaded see-through, as the prepare screen's crop shades it
			paint.setARGB(125, 50, 50, 50);
			canvas.drawRect(0, 0, width, selectionRect.top, paint);
			canvas.drawRect(0, selectionRect.top, selectionRect.left, selectionRect.bottom + 1, paint);
			canvas.drawRect(selectionRect.right + 1, selectionRect.top, width, selectionRect.bottom + 1, paint);
			canvas.drawRect(0, selectionRect.bottom + 1, width, height, paint);

			// Draw the region
			paint.setColor(Color.CYAN);
			canvas.drawRect(selectionRect.left, selectionRect.top, selectionRect.right + 1, selectionRect.top + 2, paint);
			canvas.drawRect(selectionRect.left, selectionRect.top + 2, selectionRect.left + 2, selectionRect.bottom - 1, paint);
			canvas.drawRect(selectionRect.right - 1, selectionRect.top, selectionRect.right + 1, selectionRect.bottom - 1, paint);
			canvas.drawRect(selectionRect.left, selectionRect.bottom - 1, selectionRect.right + 1, selectionRect.bottom + 1, paint);

			// Request another update of the selection area after 80 ms
			postInvalidateDelayed(80L, selectionRect.left, selectionRect.top, selectionRect.right, selectionRect.bottom);
		}
	}
}
