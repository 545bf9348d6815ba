package ru.garsaria.client

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    companion object {
        const val CHANNEL = "ru.garsaria.client/calls"
    }

    private lateinit var channel: MethodChannel

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler { call, result ->
            if (onFlutterCall(call, result)) result.success(null)
        }
        CallOverlay.onAction = { action -> channel.invokeMethod("overlayAction", action) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleCallIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleCallIntent(intent)
    }

    /** Hands the call and action that a notification put on the intent to the Flutter side. */
    private fun handleCallIntent(intent: Intent) {
        val callId = intent.getStringExtra("call_id") ?: return
        val action = intent.getStringExtra("call_action") ?: return
        if (action == "answer") {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(CallNotificationReceiver.NOTIF_ID)
        }
        channel.invokeMethod("callAction", mapOf("call_id" to callId, "call_action" to action))
    }

    /** The Flutter side's calls during a call; false when the answer was already given. */
    private fun onFlutterCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        val ctx = applicationContext
        when (call.method) {
            "showOngoing" -> CallNotificationReceiver.showOngoing(ctx, call.argument("callId")!!,
                call.argument("callerName")!!, call.argument("isVideo")!!, call.argument<Number>("startedAtMs")!!.toLong())
            "cancelOngoing" -> CallNotificationReceiver.cancelOngoing(ctx)
            "cancelMissed" -> CallNotificationReceiver.cancelMissed(ctx, call.argument("conversationId")!!)
            "overlayHasPermission" -> { result.success(CallOverlay.hasPermission(ctx)); return false }
            "showOverlay" -> {
                CallOverlay.show(ctx, call.argument("name")!!, null, call.argument<Number>("startedMs")!!.toLong(),
                    call.argument("muted")!!, call.argument("speaker")!!, call.argument("bluetooth")!!)
                val callId: String = call.argument("callId")!!
                Thread {
                    val avatar = CallApi.fetchPeerAvatar(ctx, callId)
                    runOnUiThread { CallOverlay.setAvatar(avatar) }
                }.start()
            }
            "updateOverlay" -> CallOverlay.update(call.argument("muted")!!, call.argument("speaker")!!, call.argument("bluetooth")!!)
            "hideOverlay" -> CallOverlay.hide()
            else -> { result.notImplemented(); return false }
        }
        return true
    }
}
