package ru.garsaria.client

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.WindowManager
import callserver.CallServer
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.nio.file.Paths
import java.util.function.BiConsumer

/**
 * The README's start: the stub server with stubs/avatars, Robolectric in Android's place, and this
 * class in the host's and the Flutter side's. Run: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun twoCalls() {
        val app = RuntimeEnvironment.getApplication()
        val nm = app.getSystemService(NotificationManager::class.java)
        val server = CallServer(0, Paths.get("stubs/avatars"))
        // The Flutter side saved the server's address and the session token with shared_preferences.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putString("flutter.base_url", server.baseUrl()).putString("flutter.token", "demo").commit()
        DartExecutor.dartSide = BiConsumer { _, call -> println("flutter: got ${call.method} ${call.arguments}") }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        fun flutter(method: String, args: Map<String, Any>? = null) = println("app: $method -> ${dart(main.get(), method, args)}")
        fun ringing(callId: String): Notification {
            push(app, "type" to "call_invite", "call_id" to callId, "caller_name" to "Анна", "media" to "video")
            val n = await { nm.activeNotifications.find { it.id == CallNotificationReceiver.NOTIF_ID }?.notification }
            println("app: notification \"${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: " +
                "${n.extras.getCharSequence(Notification.EXTRA_TEXT)}\", buttons ${n.actions.map { it.title }}")
            await { server.statuses.find { it == "$callId ringing" } }
            return n
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList()) // app in the background

        println("-- call-1 arrives; the user presses Answer")
        main.newIntent(shadowOf(ringing("call-1").actions[1].actionIntent).savedIntent)
        println("app: incoming-call notifications left: ${nm.activeNotifications.count { it.id == CallNotificationReceiver.NOTIF_ID }}")
        flutter("showOngoing", mapOf("callId" to "call-1", "callerName" to "Анна", "isVideo" to true, "startedAtMs" to System.currentTimeMillis()))
        val ongoing = await { nm.activeNotifications.find { it.id == CallNotificationReceiver.ONGOING_NOTIF_ID }?.notification }
        println("app: ongoing notification \"${ongoing.extras.getCharSequence(Notification.EXTRA_TEXT)}\"")
        ShadowSettings.setCanDrawOverlays(true) // the user's grant
        flutter("overlayHasPermission")
        flutter("showOverlay", mapOf("callId" to "call-1", "name" to "Анна", "startedMs" to System.currentTimeMillis(),
            "muted" to false, "speaker" to true, "bluetooth" to false))
        val overlay = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.single { it.id == R.id.ov_root }
        println("app: overlay shown; the user presses mute and hang-up")
        overlay.findViewById<View>(R.id.ov_mic).performClick()
        overlay.findViewById<View>(R.id.ov_hangup).performClick()
        flutter("hideOverlay")
        flutter("cancelOngoing")

        println("-- call-2 arrives; the user presses Decline")
        ringing("call-2").actions[0].actionIntent.send()
        await { server.statuses.find { it == "call-2 decline" } }
        println("app: incoming-call notifications left: ${nm.activeNotifications.count { it.id == CallNotificationReceiver.NOTIF_ID }}")
        println("server: statuses recorded ${server.statuses}")
        server.stop()
    }
}
