/*
 * A Gallery with one shared image width. setImageWidth writes it into the layout params of each
 * current child and requests a new layout. ResourceImageAdapter reads imageWidth for the children
 * it builds later. Setting the same width again does nothing.
 */
package pl.polidea.coverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Gallery;

/**
 * A Gallery whose images all take the width given to setImageWidth.
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {

    int imageWidth = LayoutParams.WRAP_CONTENT;

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageWidth(int imageWidth) {
        if (this.imageWidth == imageWidth)
            return;
        this.imageWidth = imageWidth;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.getLayoutParams().width = imageWidth;
        }
        requestLayout();
    }
}
