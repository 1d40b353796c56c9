/*
 * Draws an agent-typing bubble, with an avatar and a stepped ellipsis animation, beneath the last
 * adapter item of a RecyclerView while typing is on. setAgentTyping stores the flag and avatar
 * URL, getItemOffsets reserves a gap under the last item, and onDrawOver inflates and measures the
 * bubble once. After that, each onDrawOver pass translates the canvas to the last item's bottom
 * and draws the bubble there. The bubble is inflated without being attached to the parent, so it
 * is laid out and drawn by hand, and the redraw loop that steps the animation runs only while
 * typing is true.
 */
package ui.typing

import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.content.PicassoProvider
import app.messaging.ui.ColorRes
import app.messaging.ui.DrawableRes
import app.messaging.ui.LayoutIds
import app.messaging.ui.LpIds
import avatar.AvatarTransformation

/**
 * Draws a typing indicator below the last adapter item while `typing` is true. The indicator view
 * is inflated once, on the first `onDrawOver` pass.
 */
class TypingIndicatorDecoration : RecyclerView.ItemDecoration() {

    /**
     * Assigned only when onDrawOver inflates rootView; setAgentTyping checks rootView before
     * touching it.
     */
    private lateinit var avatarView: ImageView
    private var typing: Boolean = false
    private var rootView: View? = null

    /**
     * Uptime of the last frame change; starting at 0 makes the first drawn pass advance at once.
     */
    private var lastFrameTime: Long = 0
    /**
     * Index of the frame shown in ellipsisView, kept below the frame count by the modulo in
     * drawEllipsisFrame.
     */
    private var frameIndex: Int = 0
    private var agentAvatarUrl: String = ""
    private var animation: AnimationDrawable? = null
    private lateinit var ellipsisView: ImageView

    private fun drawEllipsisFrame(canvas: Canvas) {
        val time = SystemClock.uptimeMillis()
        // Frames are stepped by hand rather than by starting the AnimationDrawable; with no
        // AnimationDrawable this returns before drawing, so no bubble appears.
        val anim = animation ?: return

        val frameDuration = anim.getDuration(frameIndex)
        // Advances at most one frame per draw, once the current frame's duration has passed; e.g.
        // with three 200 ms frames at index 2, a draw 250 ms later sets index 3 % 3 = 0.
        if (lastFrameTime + frameDuration < time) {
            lastFrameTime = time
            frameIndex += 1
            frameIndex %= anim.getNumberOfFrames()
            ellipsisView.setImageDrawable(anim.getFrame(frameIndex))
        }
        // Depends on `onDrawOver` having inflated `rootView` before this is called.
        rootView!!.draw(canvas)
    }

    /**
     * Measures the view against the parent's width and lays it out at the origin.
     */
    private fun layoutIndicator(v: View, parent: RecyclerView) {
        if (v.layoutParams == null) {
            v.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        // Width is exact to the parent and height unspecified; getChildMeasureSpec subtracts the
        // parent's padding, so a WRAP_CONTENT view gets at most the parent width minus padding and
        // any height it needs.
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        val childWidthSpec = ViewGroup.getChildMeasureSpec(
            widthSpec,
            parent.paddingLeft + parent.paddingRight,
            v.layoutParams.width
        )
        val childHeightSpec = ViewGroup.getChildMeasureSpec(
            heightSpec,
            parent.paddingTop + parent.paddingBottom,
            v.layoutParams.height
        )
        v.measure(childWidthSpec, childHeightSpec)
        // Laid out at the origin, and onDrawOver positions it by translating the canvas; this runs
        // only at inflation, so the size reflects the parent at that moment.
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
    }

    private fun loadAvatar(avatarView: ImageView, agentAvatarUrl: String) {
        // An empty URL shows the built-in agent icon tinted with MULTIPLY.
        if (TextUtils.isEmpty(agentAvatarUrl)) {
            avatarView.setImageResource(
                DrawableRes.lp_messaging_ui_ic_agent_avatar
            )
            avatarView.setColorFilter(
                ContextCompat.getColor(
                    avatarView.getContext(),
                    ColorRes.agent_avatar_icon_color
                ),
                PorterDuff.Mode.MULTIPLY
            )
        } else {
            avatarView.setImageResource(DrawableRes.lp_messaging_ui_ic_agent_avatar)
            // Clears any tint left by an empty-URL call so the loaded picture isn't coloured; the
            // icon stays until Picasso replaces it, since no placeholder is set.
            avatarView.colorFilter = null
            PicassoProvider.getPicasso(avatarView.context).load(agentAvatarUrl)
                .noPlaceholder().transform(AvatarTransformation()).into(avatarView)
        }
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        if (parent.adapter == null) {
            // adapter isn't set yet --nothing we can do about that
            return
        }
        val position = parent.getChildAdapterPosition(view)
        // Only the last adapter position gets the gap, and only while typing. Until `onDrawOver`
        // inflates `rootView`, its height counts as 0.
        if (typing && position == parent.adapter!!.itemCount - 1) {
            // The gap is the bubble height plus 2 px, e.g. a 48 px bubble gives 50; before
            // inflation it is 2.
            outRect.bottom = (rootView?.height ?: 0) * 1 + 2
        } else {
            outRect.bottom = 0
        }
    }

    override fun onDrawOver(
        canvas: Canvas,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.onDrawOver(canvas, parent, state)
        val adapter = parent.adapter ?: return
        if (rootView == null) {
            // Inflated against parent so its layout params resolve, but not attached; it is drawn
            // manually below.
            rootView = LayoutInflater.from(parent.context).inflate(
                LayoutIds.lpmessaging_ui_chat_bubble_agent_is_typing,
                parent,
                false
            )
            avatarView =
                rootView!!.findViewById<View>(LpIds.lpui_agent_bubbleAvatar) as ImageView
            // With an empty URL the layout's own avatar image is kept.
            if (agentAvatarUrl.isNotEmpty()) {
                loadAvatar(avatarView, agentAvatarUrl)
            }
            ellipsisView =
                rootView!!.findViewById<View>(LpIds.lpui_agent_is_typing_animated_indicator) as ImageView
            // Null if the indicator's drawable isn't an AnimationDrawable, in which case
            // drawEllipsisFrame draws nothing.
            animation = ellipsisView.drawable as? AnimationDrawable
            layoutIndicator(rootView!!, parent)
        }
        // Returning here also skips the invalidate below, which ends the redraw loop once typing
        // stops.
        if (!typing) {
            ellipsisView.setVisibility(View.GONE)
            return
        } else {
            ellipsisView.setVisibility(View.VISIBLE)
        }
        val bottomView = if (parent.layoutManager != null) {
            // Null when the last item isn't laid out, e.g. scrolled off screen, so the bubble is
            // drawn only while that item is visible.
            parent.layoutManager!!.findViewByPosition(adapter.itemCount - 1)
        } else {
            null
        }
        if (bottomView != null) {
            canvas.save()
            // Moves the origin to the last item's bottom edge, into the gap reserved by
            // getItemOffsets.
            canvas.translate(0f, bottomView.bottom.toFloat())
            drawEllipsisFrame(canvas)
            canvas.restore()
        }
        // Requests another draw on every typing pass, which is what lets drawEllipsisFrame step
        // the frames.
        parent.invalidate()
    }

    /**
     * Only stores state and requests no redraw or relayout; the avatar is reloaded only when the
     * bubble exists and typing is true, otherwise the stored URL is used at inflation.
     */
    fun setAgentTyping(typing: Boolean, agentAvatarUrl: String) {
        this.typing = typing
        this.agentAvatarUrl = agentAvatarUrl
        if (rootView != null && typing) {
            loadAvatar(avatarView, agentAvatarUrl)
        }
    }

    companion object {}

}
