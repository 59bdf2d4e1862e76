// Stand-in for Anko's view properties (org.jetbrains.anko textResource, imageResource, dimen, ...):
// write-only properties as the app uses them, and the obfuscated names h, f, g as delegates.
package org.jetbrains.anko

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat

private fun noGetter(): Nothing = throw UnsupportedOperationException("Property does not have a getter")

fun Context.dimen(resource: Int): Int = resources.getDimensionPixelSize(resource)

var TextView.textResource: Int
    get() = noGetter()
    set(v) = setText(v)

var TextView.hintResource: Int
    get() = noGetter()
    set(v) = setHint(v)

var TextView.textColor: Int
    get() = noGetter()
    set(v) = setTextColor(v)

var TextView.textColorResource: Int
    get() = noGetter()
    set(v) = setTextColor(ContextCompat.getColor(context, v))

var TextView.textSizeDimen: Int
    get() = noGetter()
    set(v) = setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(v))

var ImageView.imageResource: Int
    get() = noGetter()
    set(v) = setImageResource(v)

var View.backgroundResource: Int
    get() = noGetter()
    set(v) = setBackgroundResource(v)

var View.backgroundColor: Int
    get() = noGetter()
    set(v) = setBackgroundColor(v)

object h {
    @JvmStatic fun a(view: View, color: Int) { view.backgroundColor = color }
    @JvmStatic fun a(view: ImageView, res: Int) { view.imageResource = res }
    @JvmStatic fun b(view: View, res: Int) { view.backgroundResource = res }
    @JvmStatic fun c(view: TextView, res: Int) { view.textResource = res }
}

object f {
    @JvmStatic fun a(view: TextView, colorRes: Int) { view.textColorResource = colorRes }
}

object g {
    @JvmStatic fun a(ctx: Context, res: Int): Int = ctx.dimen(res)
}
