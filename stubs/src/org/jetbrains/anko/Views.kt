// Stand-in for Anko's view properties (org.jetbrains.anko textResource, imageResource, dimen, ...):
// write-only properties as the app uses them.
package org.jetbrains.anko

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * A read compiles here and throws at run time; Anko marks these getters deprecated at error level,
 * so a read does not compile.
 */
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
