package ru.garsaria.client

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The Decline button of the incoming-call notification. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val callId = intent.getStringExtra("call_id") ?: return
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(CallNotificationReceiver.NOTIF_ID)
        val appCtx = context.applicationContext
        val pending = goAsync()
        Thread {
            try { CallApi.post(appCtx, callId, "decline") } finally { pending.finish() }
        }.start()
    }
}
