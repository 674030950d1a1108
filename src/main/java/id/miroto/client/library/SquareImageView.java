/*
 * Image view that turns square when exactly one side of its measure spec is fixed, copying that
 * side's size to the other, and otherwise measures as a normal ImageView.
 */
package id.miroto.client.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Width EXACTLY 240 with height AT_MOST 600 gives 240x240; when both sides are EXACTLY, or
        // neither is, super decides and the result need not be square.
        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            // Fit width
            setMeasuredDimension(widthSize, widthSize);
        } else if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
            // Fit height
            setMeasuredDimension(heightSize, heightSize);
        } else {
            // Fit Parent
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
