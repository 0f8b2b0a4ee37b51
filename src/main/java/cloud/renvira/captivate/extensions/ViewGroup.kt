package cloud.renvira.captivate.extensions

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import cloud.renvira.captivate.R

private const val PROGRESS_OVERLAY_TAG = "progressOverlay"

/**
 * The overlay is a direct child of the group, found by its tag, holding a progress bar (child 0),
 * a label (child 1) and a cancel button (child 2).
 */
private fun ViewGroup.progressOverlay(): LinearLayout? =
    (0 until childCount).map { getChildAt(it) }.firstOrNull { it.tag == PROGRESS_OVERLAY_TAG } as? LinearLayout

fun ViewGroup.showProgress(label: String? = null, onCancel: (() -> Unit)? = null) {
    val overlay = progressOverlay() ?: LinearLayout(context).apply {
        tag = PROGRESS_OVERLAY_TAG
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(ContextCompat.getColor(context, R.color.colorOverlay))
        // Takes every touch, so the content below can't be used while it shows.
        isClickable = true
        // Above raised children such as a floating action button.
        ViewCompat.setElevation(this, 100 * resources.displayMetrics.density)

        val width = (200 * resources.displayMetrics.density).toInt()
        addView(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal), LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(TextView(context).apply {
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        })
        addView(Button(context).apply { text = "Cancel" })

        this@showProgress.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    (overlay.getChildAt(0) as ProgressBar).isIndeterminate = true
    (overlay.getChildAt(1) as TextView).apply {
        text = label ?: ""
        visibility = if (label == null) View.GONE else View.VISIBLE
    }
    (overlay.getChildAt(2) as Button).apply {
        visibility = if (onCancel == null) View.GONE else View.VISIBLE
        setOnClickListener {
            onCancel?.invoke()
            this@showProgress.hideProgress()
        }
    }
}

/**
 * Does nothing when no overlay is showing.
 */
fun ViewGroup.updateProgress(progress: Int, label: String) {
    val overlay = progressOverlay() ?: return
    (overlay.getChildAt(0) as ProgressBar).apply {
        isIndeterminate = false
        this.progress = progress
    }
    (overlay.getChildAt(1) as TextView).apply {
        text = label
        visibility = View.VISIBLE
    }
}

fun ViewGroup.hideProgress() {
    progressOverlay()?.let { removeView(it) }
}
