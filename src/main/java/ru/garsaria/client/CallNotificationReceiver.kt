/*
 * Shows and removes the app's call notifications: a ringing incoming-call alert started by a
 * broadcast, a persistent in-call notification with a running timer, and clean-up of missed-call
 * entries. onReceive handles "call_invite" only while the process is not in the foreground. On a
 * worker thread it clears the old alert, fetches the caller's avatar through CallApi, posts the
 * alert and then reports "ringing" through CallApi. On Android 12 and later both notifications use
 * the platform CallStyle; older versions draw them from RemoteViews layouts. Taps open
 * MainActivity with "call_id" and "call_action" extras, while decline goes as a broadcast to
 * CallActionReceiver.
 */
package ru.garsaria.client

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat

/**
 * The "type" extra of the received intent selects the action. The companion holds helpers that
 * other code calls directly, without a receiver instance.
 */
class CallNotificationReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Fixed id for the incoming alert, so each new invite replaces the previous one and
         * "call_end" can cancel it by id alone.
         */
        const val NOTIF_ID          = 7001
        const val CHANNEL_ID        = "incoming_call_v2"   // обычный канал
        /**
         * Channel sound and usage cannot be changed once a channel exists, so each audio usage
         * chosen per API level gets its own channel id.
         */
        const val CHANNEL_RING      = "incoming_call_ring"  // канал с рингтоном (CallStyle, Android 12+)
        const val ONGOING_CHANNEL_ID = "ongoing_call_v2"
        /**
         * Kept separate from NOTIF_ID so the in-call entry and an incoming alert can be shown at
         * the same time.
         */
        const val ONGOING_NOTIF_ID  = 7002

        /**
         * Показывает постоянное уведомление "Текущий разговор" пока звонок активен.
         * callId — id звонка (для перехода), callerName — имя собеседника,
         * startedAtMs — время начала соединения, от которого отсчитывает таймер.
         */
        fun showOngoing(ctx: Context, callId: String, callerName: String, isVideo: Boolean, startedAtMs: Long) {
            // The avatar fetch blocks, so the work runs on a new thread rather than the caller's;
            // any exception is only logged, and then no notification appears.
            Thread {
                try {
                    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // The channel is created only if absent; no sound and no vibration keep the
                    // in-call entry silent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        nm.getNotificationChannel(ONGOING_CHANNEL_ID) == null) {
                        nm.createNotificationChannel(
                            NotificationChannel(
                                ONGOING_CHANNEL_ID,
                                "Текущий разговор",
                                NotificationManager.IMPORTANCE_DEFAULT,
                            ).apply {
                                description = "Уведомление во время разговора"
                                setSound(null, null)
                                enableVibration(false)
                            }
                        )
                    }

                    // Загружаем аватар собеседника синхронно
                    val avatarBmp = CallApi.fetchPeerAvatar(ctx, callId)
                    // With no avatar the notification is simply posted without a picture.
                    val circleAvatar = avatarBmp?.let { circleCrop(it) }

                    // The two intents differ in action string and request code, e.g. for callId
                    // "42" the actions are "OG_show_42" and "OG_hangup_42", so they stay distinct
                    // PendingIntents.
                    val openPi = ongoingIntent(ctx, callId, "show")
                    val hangupPi = ongoingIntent(ctx, callId, "hangup")

                    // With setUsesChronometer, setWhen(startedAtMs) makes the timer count up from
                    // connection time, so a connection begun 90 s before posting shows 1:30 at
                    // once.
                    val builder = NotificationCompat.Builder(ctx, ONGOING_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(callerName)
                        .setContentText(if (isVideo) "Активный видеозвонок" else "Активный аудиозвонок")
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setGroup("kasko_ongoing_call")
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setColorized(true)
                        .setColor(0xFF1C75BB.toInt())
                        // Chronometer: отсчитывает с реального времени соединения
                        .setUsesChronometer(true)
                        .setShowWhen(true)
                        .setWhen(startedAtMs)
                        .setContentIntent(openPi)

                    // On API 31+, CallStyle.forOngoingCall supplies the hang-up button; the
                    // full-screen intent is passed with highPriority false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // API 31+: CallStyle.forOngoingCall (без foreground service нужен full-screen intent)
                        builder.setFullScreenIntent(openPi, false)
                        val callerPerson = Person.Builder()
                            .setName(callerName)
                            .also { p -> circleAvatar?.let { p.setIcon(IconCompat.createWithBitmap(it)) } }
                            .build()
                        builder.setStyle(NotificationCompat.CallStyle.forOngoingCall(callerPerson, hangupPi))
                    } else {
                        // Before Android 12 the same RemoteViews serves as both the collapsed and
                        // the expanded view, with hang-up wired to og_hangup.
                        val ongoingView = RemoteViews(ctx.packageName, R.layout.call_ongoing).apply {
                            setTextViewText(R.id.og_name, callerName)
                            circleAvatar?.let { setImageViewBitmap(R.id.og_avatar, it) }
                            setOnClickPendingIntent(R.id.og_hangup, hangupPi)
                        }
                        builder
                            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                            .setCustomContentView(ongoingView)
                            .setCustomBigContentView(ongoingView)
                    }

                    // The fixed id makes each call replace the previous in-call notification
                    // instead of adding another.
                    nm.notify(ONGOING_NOTIF_ID, builder.build())
                } catch (e: Exception) {
                    Log.e("CallRecv", "showOngoing failed", e)
                }
            }.start()
        }

        /**
         * Does nothing if no in-call notification is shown; any exception is swallowed.
         */
        fun cancelOngoing(ctx: Context) {
            try {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(ONGOING_NOTIF_ID)
            } catch (_: Exception) {}
        }

        /** Убирает все пропущенные уведомления для данного диалога из шторки. */
        fun cancelMissed(ctx: Context, conversationId: String) {
            // Matches on the tag only, whatever the notification id, so every entry tagged e.g.
            // "missed_abc" for conversation "abc" is removed; errors are ignored.
            try {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val tag = "missed_${conversationId}"
                nm.activeNotifications
                    .filter { it.tag == tag }
                    .forEach { nm.cancel(it.tag, it.id) }
            } catch (_: Exception) {}
        }

        /**
         * Cuts the centred square of side min(width, height), e.g. 200x120 gives x=40, y=0, size
         * 120, and masks it to a circle.
         */
        fun circleCrop(src: Bitmap): Bitmap {
            val size = minOf(src.width, src.height)
            val x = (src.width - size) / 2
            val y = (src.height - size) / 2
            val square = Bitmap.createBitmap(src, x, y, size, size)
            // ARGB_8888 keeps an alpha channel, so the corners outside the circle can stay
            // transparent.
            val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // The opaque circle drawn first acts as the mask; with SRC_IN the later bitmap draw
            // keeps pixels only where the circle is.
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(square, Rect(0, 0, size, size), RectF(0f, 0f, size.toFloat(), size.toFloat()), paint)
            return out
        }

        private fun ongoingIntent(ctx: Context, callId: String, action: String): PendingIntent {
            val intent = Intent(ctx, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("call_id", callId); putExtra("call_action", action)
                this.action = "OG_${action}_$callId"
            }
            // The "og" prefix keeps these request codes apart from openPending's action+callId
            // codes for the same call; FLAG_UPDATE_CURRENT refreshes the extras of a matching
            // intent.
            return PendingIntent.getActivity(ctx, ("og$action$callId").hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    /**
     * Types other than "call_invite" and "call_end" are ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getStringExtra("type")) {
            "call_invite" -> {
                // While the app is in the foreground no alert is shown and no "ringing" is
                // reported.
                if (isAppForeground(context)) return
                // An invite without "call_id" is dropped, since every intent and the server report
                // need it.
                val callId = intent.getStringExtra("call_id") ?: return
                // A missing or blank name falls back to the generic incoming-call title.
                val callerName = intent.getStringExtra("caller_name")?.takeIf { it.isNotBlank() } ?: "Входящий звонок"
                val isVideo = intent.getStringExtra("media") == "video"
                Log.d("CallRecv", "call_invite id=$callId name=$callerName video=$isVideo")
                val appCtx = context.applicationContext
                // goAsync keeps the broadcast alive past onReceive; finish is called in the
                // finally block whatever happens on the thread.
                val pending = goAsync()
                Thread {
                    try {
                        // Снимаем предыдущее уведомление звонка перед показом нового
                        notificationManager(appCtx).cancel(NOTIF_ID)
                        // Waits 350 ms between removing the old alert and posting the new one.
                        Thread.sleep(350)
                        val avatarBmp = CallApi.fetchPeerAvatar(appCtx, callId)
                        showCallNotification(appCtx, callId, callerName, avatarBmp, isVideo)
                        // "ringing" is reported only after the notification is posted; if posting
                        // throws, no report is sent.
                        CallApi.post(appCtx, callId, "ringing")
                    } finally {
                        pending.finish()
                    }
                }.start()
            }
            "call_end"    -> notificationManager(context).cancel(NOTIF_ID)
        }
    }

    private fun showCallNotification(
        ctx: Context, callId: String, callerName: String,
        avatarBitmap: Bitmap?, isVideo: Boolean,
    ) {
        val nm = notificationManager(ctx)
        // API 31+ gets CHANNEL_RING with ringtone usage; older versions get CHANNEL_ID with alarm
        // usage.
        val useCallStyle = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

        // На API 31+ — канал с рингтоном и USAGE_NOTIFICATION_RINGTONE,
        // на API < 31 — обычный канал с USAGE_ALARM.
        val chId = if (useCallStyle) CHANNEL_RING else CHANNEL_ID
        createChannel(ctx, nm, chId,
            usage = if (useCallStyle) AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                    else AudioAttributes.USAGE_ALARM)

        val statusText = if (isVideo) "Входящий видеозвонок" else "Входящий звонок"
        val openPi    = openPending(ctx, callId, "show")
        val answerPi  = openPending(ctx, callId, "answer")
        // Decline goes as a broadcast to CallActionReceiver rather than opening MainActivity,
        // unlike show and answer.
        val declinePi = declinePending(ctx, callId)

        val circleAvatar = avatarBitmap?.let { circleCrop(it) }

        // PRIORITY_MAX and a full-screen intent with highPriority true let the alert open the call
        // screen over the lock screen on versions before channels took over priority.
        val builder = NotificationCompat.Builder(ctx, chId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(callerName)
            .setContentText(statusText)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(openPi)
            .setFullScreenIntent(openPi, true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+: CallStyle создаёт встроенный большой layout с аватаром и кнопками.
            val caller = Person.Builder()
                .setName(callerName)
                .setImportant(true)
                .also { b -> circleAvatar?.let { b.setIcon(IconCompat.createWithBitmap(it)) } }
                .build()
            val callStyle = NotificationCompat.CallStyle
                .forIncomingCall(caller, declinePi, answerPi)
            // The verification line is added only for video calls.
            if (isVideo) callStyle.setVerificationText("Видеозвонок")
            builder.setCategory(NotificationCompat.CATEGORY_CALL).setStyle(callStyle)
        } else {
            // До Android 12: кастомный RemoteViews
            builder
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(callNotificationView(ctx, callerName, statusText, circleAvatar, answerPi, declinePi))
                .setCustomBigContentView(callNotificationView(ctx, callerName, statusText, circleAvatar, answerPi, declinePi))
        }

        // FLAG_INSISTENT is set on the built Notification because the builder here does not set
        // it; the sound then repeats until the alert is cancelled.
        val notification = builder.build()
        // FLAG_INSISTENT — звук повторяется, пока уведомление не снято
        notification.flags = notification.flags or Notification.FLAG_INSISTENT
        nm.notify(NOTIF_ID, notification)
    }

    /**
     * The layout is inflated twice by the caller, giving separate instances for the collapsed and
     * the expanded views.
     */
    private fun callNotificationView(
        ctx: Context, name: String, status: String,
        avatar: Bitmap?, answerPi: PendingIntent, declinePi: PendingIntent,
    ): RemoteViews =
        RemoteViews(ctx.packageName, R.layout.call_notification_big).apply {
            setTextViewText(R.id.call_name, name)
            setTextViewText(R.id.call_subtitle, status)
            avatar?.let { setImageViewBitmap(R.id.call_avatar, it) }
            setOnClickPendingIntent(R.id.btn_answer, answerPi)
            setOnClickPendingIntent(R.id.btn_decline, declinePi)
        }

    /**
     * Request code and action both come from action+callId, e.g. "answer42" and "CALL_answer_42",
     * so show and answer for one call never overwrite each other's extras.
     */
    private fun openPending(ctx: Context, callId: String, action: String): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("call_id", callId); putExtra("call_action", action)
            this.action = "CALL_${action}_$callId" // уникальный action чтобы не переиспользовать
        }
        return PendingIntent.getActivity(ctx, (action + callId).hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * The "d" prefix separates decline request codes from the activity intents of the same call.
     */
    private fun declinePending(ctx: Context, callId: String): PendingIntent {
        val intent = Intent(ctx, CallActionReceiver::class.java).apply {
            putExtra("call_id", callId)
            this.action = "CALL_decline_$callId" // уникальный action — иначе FLAG_UPDATE_CURRENT перезаписывает callId у всех
        }
        return PendingIntent.getBroadcast(ctx, ("d$callId").hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * No-op before API 26 or if the channel already exists, so changed sound or vibration settings
     * here do not reach a channel created earlier.
     */
    private fun createChannel(ctx: Context, nm: NotificationManager, channelId: String, usage: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (nm.getNotificationChannel(channelId) != null) return
        val soundUri = Uri.parse("android.resource://${ctx.packageName}/${R.raw.ringtone}")
        val audioAttrs = AudioAttributes.Builder()
            .setUsage(usage)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        nm.createNotificationChannel(
            NotificationChannel(channelId, "Входящие звонки", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Входящие звонки от агента/клиента"
                setSound(soundUri, audioAttrs)
                enableVibration(true)
                // Vibration starts with no delay, runs 800 ms, then pauses 1000 ms.
                vibrationPattern = longArrayOf(0, 800, 1000)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        )
    }

    private fun notificationManager(ctx: Context) =
        ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** true если процесс на переднем плане (IMPORTANCE_FOREGROUND) — тогда wakeup-звонок не показываем. */
    private fun isAppForeground(ctx: Context): Boolean {
        // If the service or the process list is unavailable the app counts as background, so the
        // alert is still shown.
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val procs = am.runningAppProcesses ?: return false
        val pkg = ctx.packageName
        // Only the process whose name equals the package name is checked, and only
        // IMPORTANCE_FOREGROUND counts as foreground.
        return procs.any { it.processName == pkg && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
    }
}
