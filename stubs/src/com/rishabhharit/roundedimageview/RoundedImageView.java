// Stand-in for RoundedImageView (com.rishabhharit.roundedimageview): a plain ImageView; the app only
// loads pictures into it.
package com.rishabhharit.roundedimageview;

import android.content.Context;
import android.util.AttributeSet;

import android.widget.ImageView;

/**
 * Images keep square corners in this stub, unlike the library's view, which draws them with
 * rounded corners.
 */
public class RoundedImageView extends ImageView {
    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
