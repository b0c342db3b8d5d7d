// Stand-in for Tapadoo's Alerter (com.tapadoo.android:alerter, not served from the package registries
// here): show() puts a plain banner (icon, title, text on the colour) at the top of the activity's
// content, in place of any earlier one. No animation and no timed dismissal; a tap removes it.
package com.tapadoo.alerter

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

class Alerter private constructor(private val activity: Activity) {
    private var title = ""
    private var text = ""
    private var icon = 0
    private var color = 0

    fun setTitle(title: String) = apply { this.title = title }
    fun setText(text: String) = apply { this.text = text }
    fun setIcon(@DrawableRes icon: Int) = apply { this.icon = icon }
    fun setBackgroundColorRes(@ColorRes color: Int) = apply { this.color = color }

    /** Call on the main thread. */
    fun show() {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        content.findViewWithTag<LinearLayout>(TAG)?.let(content::removeView)
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        val banner = LinearLayout(activity).apply {
            tag = TAG
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            if (color != 0) setBackgroundColor(activity.getColor(color))
            addView(ImageView(activity).apply { if (icon != 0) setImageResource(icon) })
            addView(TextView(activity).apply { text = title })
            addView(TextView(activity).apply { text = this@Alerter.text })
            setOnClickListener { content.removeView(this) }
        }
        content.addView(banner, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))
    }

    companion object {
        private const val TAG = "com.tapadoo.alerter.Alerter"

        @JvmStatic
        fun create(activity: Activity): Alerter = Alerter(activity)
    }
}
