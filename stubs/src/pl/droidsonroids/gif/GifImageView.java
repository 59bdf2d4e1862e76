// Stand-in for GifImageView (pl.droidsonroids.gif): a plain ImageView. The published library decodes
// GIFs in a native library that can't load on a JVM; here a GIF shows as a still image.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;

import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
