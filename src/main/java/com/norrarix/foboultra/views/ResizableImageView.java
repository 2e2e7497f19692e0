/*
 * An ImageView that sizes itself to its drawable's aspect ratio, keeping the larger offered
 * dimension and deriving the other one; without a drawable it measures as usual.
 */
package com.norrarix.foboultra.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {
    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if (d != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // With 300 wide, 200 high and a 100x50 drawable, width is larger, so height becomes
            // ceil(300*50/100)=150. The spec modes are ignored.
            if(height >= width){
                width = (int) Math.ceil((float) height * (float) d.getIntrinsicWidth() / d.getIntrinsicHeight());
            } else {
                height = (int) Math.ceil((float) width * (float) d.getIntrinsicHeight() / d.getIntrinsicWidth());
            }
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
