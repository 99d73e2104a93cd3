// Stand-in for TouchImageView (ooo.oxo.library.widget): only what this app calls.
package ooo.oxo.library.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * A plain ImageView; the app only sets a drawable on it.
 */
class TouchImageView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : ImageView(context, attrs)
