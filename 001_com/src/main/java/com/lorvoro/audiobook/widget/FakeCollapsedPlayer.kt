/*
 * A LinearLayout that fulfils the CollapsedPlayer interface with empty bodies, so listener, reset,
 * show, hide and release calls do nothing.
 */
package com.lorvoro.audiobook.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import audioplayer.CollapsedPlayer

class FakeCollapsedPlayer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, styleAttr: Int = 0
) : LinearLayout(context, attrs, styleAttr), CollapsedPlayer {
    override fun setPlaybackStatusListener(playbackStatusListener: CollapsedPlayer.PlaybackStatusListener?) {}
    override fun reset() {}
    override fun show() {
    }

    override fun hide() {
    }

    override fun release() {}
}
