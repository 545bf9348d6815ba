/*
 * Shows a small floating call window over other apps while a call is running, with the caller's
 * name, avatar, a running timer and mute, speaker and hang-up buttons. The singleton keeps the
 * attached view and its window manager, so only one overlay exists at a time. Button presses and a
 * plain tap on the window go out as strings through onAction, and the caller must set onAction
 * before these events happen. The hide method must run before show can build a new window; until
 * then, repeat calls to show only refresh the icons.
 */
package ru.garsaria.client

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

object CallOverlay {
    /**
     * Both view and wm are set only after addView succeeds and are cleared together in hide, so a
     * non-null view means the window is attached.
     */
    private var view: View? = null
    private var wm: WindowManager? = null
    var onAction: ((String) -> Unit)? = null   // "mute" | "speaker" | "hangup" | "tap"

    fun hasPermission(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

    @SuppressLint("ClickableViewAccessibility")
    fun show(ctx: Context, name: String, avatar: Bitmap?, startedMs: Long,
             muted: Boolean, speaker: Boolean, bluetooth: Boolean) {
        if (!hasPermission(ctx)) return
        // A repeat call keeps the first name, avatar and timer start; only the icons change.
        if (view != null) { update(muted, speaker, bluetooth); return }
        try {
            val wmgr = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val v = LayoutInflater.from(ctx).inflate(R.layout.call_overlay, null)

            v.findViewById<TextView>(R.id.ov_name).text = name
            avatar?.let { v.findViewById<ImageView>(R.id.ov_avatar).setImageBitmap(it) }

            // The timer base is moved back by the wall-clock time already passed; for a call that
            // started 90000 ms ago, the base is now minus 90000 and the display opens at 01:30.
            val chronometer = v.findViewById<Chronometer>(R.id.ov_timer)
            // таймер отсчитывается от момента startedMs
            chronometer.base = SystemClock.elapsedRealtime() -
                    (System.currentTimeMillis() - startedMs)
            chronometer.start()

            v.findViewById<ImageButton>(R.id.ov_mic).setOnClickListener { onAction?.invoke("mute") }
            v.findViewById<ImageButton>(R.id.ov_speaker).setOnClickListener { onAction?.invoke("speaker") }
            v.findViewById<ImageButton>(R.id.ov_hangup).setOnClickListener { onAction?.invoke("hangup") }

            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else
                @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE

            // FLAG_NOT_FOCUSABLE leaves input focus with the app underneath; x and y are pixel
            // offsets from the top-left corner.
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            ).apply { gravity = Gravity.TOP or Gravity.START; x = 24; y = 140 }

            // The touch listener changes this same lp object, so a drag moves the window that was
            // added with it.
            setupDragAndTap(v, lp, wmgr)
            wmgr.addView(v, lp)
            view = v; wm = wmgr
            // This runs after view is set, because update returns at once while view is null.
            update(muted, speaker, bluetooth)
        } catch (e: Exception) { }
    }

    /**
     * Nothing happens if the bitmap is null or no overlay is shown.
     */
    fun setAvatar(bm: Bitmap?) {
        bm?.let { view?.findViewById<ImageView>(R.id.ov_avatar)?.setImageBitmap(it) }
    }

    fun update(muted: Boolean, speaker: Boolean, bluetooth: Boolean) {
        val v = view ?: return
        v.findViewById<ImageButton>(R.id.ov_mic)
            .setImageResource(if (muted) R.drawable.ic_mic_off else R.drawable.ic_mic)
        // Speaker takes priority over bluetooth, so if both are true the volume-up icon is shown.
        val spk = when {
            speaker -> R.drawable.ic_volume_up
            bluetooth -> R.drawable.ic_bluetooth
            else -> R.drawable.ic_volume_off
        }
        v.findViewById<ImageButton>(R.id.ov_speaker).setImageResource(spk)
    }

    fun hide() {
        val v = view ?: return
        try { v.findViewById<Chronometer>(R.id.ov_timer).stop() } catch (e: Exception) {}
        try { wm?.removeView(v) } catch (e: Exception) {}
        view = null; wm = null
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupDragAndTap(v: View, lp: WindowManager.LayoutParams, wmgr: WindowManager) {
        // The drag state lives in this closure and is reset on each ACTION_DOWN, so every gesture
        // is measured from where it began.
        var x0 = 0; var y0 = 0; var tx = 0f; var ty = 0f; var moved = false
        v.findViewById<View>(R.id.ov_root).setOnTouchListener { _, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    x0 = lp.x; y0 = lp.y; tx = e.rawX; ty = e.rawY; moved = false; true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = (e.rawX - tx).toInt(); val dy = (e.rawY - ty).toInt()
                    // The window follows even small moves, but a shift of 12 px or less on both
                    // axes still counts as a tap.
                    if (Math.abs(dx) > 12 || Math.abs(dy) > 12) moved = true
                    lp.x = x0 + dx; lp.y = y0 + dy
                    try { wmgr.updateViewLayout(v, lp) } catch (e: Exception) {}
                    true
                }
                // Any other action returns false and is not consumed.
                MotionEvent.ACTION_UP -> { if (!moved) onAction?.invoke("tap"); true }
                else -> false
            }
        }
    }
}
