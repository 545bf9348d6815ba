package ru.garsaria.client

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import callserver.CallServer
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.BiConsumer
import kotlin.math.abs

/** The push service's data message, as it reaches the app. */
fun push(app: Context, vararg extras: Pair<String, String>) = app.sendBroadcast(
    Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
        .apply { extras.forEach { putExtra(it.first, it.second) } })

/** Runs the main looper until get gives a value: receivers and threads finish on their own. */
fun <T> await(get: () -> T?): T {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

/** A call from the Flutter side on MainActivity's channel; gives the app's answer. */
fun dart(main: MainActivity, method: String, args: Map<String, Any>? = null): Any? {
    var answer: Any? = "none"
    main.flutterEngine.dartExecutor.invokeFromDart(MainActivity.CHANNEL, MethodCall(method, args), object : MethodChannel.Result {
        override fun success(result: Any?) { answer = result }
        override fun notImplemented() { answer = "notImplemented" }
    })
    return answer
}

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)
    private val server = CallServer(0, Paths.get("stubs/avatars"))
    private val toFlutter = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        prefs(server.baseUrl())
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        DartExecutor.dartSide = BiConsumer { _, call -> toFlutter += "${call.method} ${call.arguments}" }
    }

    @After
    fun tearDown() {
        server.stop()
        CallOverlay.hide()
    }

    private fun prefs(baseUrl: String?) = app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
        .putString("flutter.base_url", baseUrl).putString("flutter.token", "t1").commit()

    private fun push(vararg extras: Pair<String, String>) = push(app, *extras)

    private fun shown(id: Int) = nm.activeNotifications.find { it.id == id }?.notification

    private fun ring(callId: String, name: String = "Анна", media: String = "audio", title: String = name): Notification {
        push("type" to "call_invite", "call_id" to callId, "caller_name" to name, "media" to media)
        return await { shown(CallNotificationReceiver.NOTIF_ID)?.takeIf { it.extras.getCharSequence(Notification.EXTRA_TITLE) == title } }
    }

    private fun personIcon(n: Notification) =
        n.extras.getParcelable(Notification.EXTRA_CALL_PERSON, android.app.Person::class.java)!!.icon

    @Test
    fun callInviteReplacesEarlierNotificationAndReportsRinging() {
        nm.notify(CallNotificationReceiver.NOTIF_ID, Notification.Builder(app, "x").setContentTitle("old").build())
        val n = ring("call-1")
        assertEquals("Входящий звонок", n.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(CallNotificationReceiver.CHANNEL_RING, n.channelId)
        assertNotNull(n.fullScreenIntent); assertNotNull(n.contentIntent)
        assertEquals(2, n.actions.size)
        assertEquals(48, personIcon(n).bitmap.width)
        await { server.statuses.takeIf { "call-1 ringing" in it } }
        assertEquals(1, nm.activeNotifications.size)

        val video = ring("call-2", name = " ", media = "video", title = "Входящий звонок")
        assertEquals("Входящий видеозвонок", video.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertNull(personIcon(video))
    }

    @Test
    fun callInviteIgnoredInForegroundOrWithoutCallId() {
        push("type" to "call_invite", "caller_name" to "Анна")
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(RunningAppProcessInfo().apply {
            processName = app.packageName; importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }))
        push("type" to "call_invite", "call_id" to "call-1")
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertEquals(0, nm.activeNotifications.size)
        assertTrue(server.statuses.isEmpty())
    }

    @Test
    fun callInviteWithoutServerRingsWithoutAvatar() {
        prefs(null)
        assertNull(personIcon(ring("call-1")))
    }

    @Test
    fun callEndRemovesIncomingCallNotification() {
        ring("call-1")
        push("type" to "call_end", "call_id" to "call-1")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shown(CallNotificationReceiver.NOTIF_ID))
    }

    @Test
    fun answerAndTapOpenMainActivityAndReachFlutter() {
        val n = ring("call-1")
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(n.actions[1].actionIntent).savedIntent).setup()
        assertEquals(listOf("callAction {call_id=call-1, call_action=answer}"), toFlutter)
        assertNull(shown(CallNotificationReceiver.NOTIF_ID))

        main.newIntent(shadowOf(ring("call-2").contentIntent).savedIntent)
        assertEquals("callAction {call_id=call-2, call_action=show}", toFlutter.last())
        assertNotNull(shown(CallNotificationReceiver.NOTIF_ID))
    }

    @Test
    fun declineRemovesNotificationAndReportsDecline() {
        ring("call-1").actions[0].actionIntent.send()
        await { server.statuses.takeIf { "call-1 decline" in it } }
        assertNull(shown(CallNotificationReceiver.NOTIF_ID))
    }

    @Test
    fun circleCropGivesRoundSquare() {
        val out = CallNotificationReceiver.circleCrop(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        assertEquals(20, out.width); assertEquals(20, out.height)
        assertEquals(Color.RED, out.getPixel(10, 10))
        assertEquals(0, Color.alpha(out.getPixel(0, 0)))
    }

    @Test
    fun beforeAndroid12TheNotificationUsesItsOwnLayout() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            val n = ring("call-1")
            assertEquals(CallNotificationReceiver.CHANNEL_ID, n.channelId)
            assertEquals(R.layout.call_notification_big, n.contentView.layoutId)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun ongoingCallNotificationWithHangUp() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        dart(main.get(), "showOngoing", mapOf("callId" to "call-1", "callerName" to "Анна", "isVideo" to true, "startedAtMs" to 1_000L))
        val n = await { shown(CallNotificationReceiver.ONGOING_NOTIF_ID) }
        assertEquals("Активный видеозвонок", n.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        assertEquals(1_000L, n.`when`)
        assertNotNull(n.fullScreenIntent) // CallStyle without a foreground service is refused on Android 12+
        assertEquals(48, personIcon(n).bitmap.width)
        main.newIntent(shadowOf(n.actions[0].actionIntent).savedIntent)
        assertEquals("callAction {call_id=call-1, call_action=hangup}", toFlutter.last())
        dart(main.get(), "cancelOngoing")
        assertNull(shown(CallNotificationReceiver.ONGOING_NOTIF_ID))
    }

    @Test
    fun cancelMissedRemovesOnlyThatConversation() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        nm.notify("missed_a", 1, Notification.Builder(app, "x").build())
        nm.notify("missed_b", 2, Notification.Builder(app, "x").build())
        dart(main, "cancelMissed", mapOf("conversationId" to "a"))
        assertEquals(listOf("missed_b"), nm.activeNotifications.map { it.tag })
    }

    private fun overlayViews() =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.filter { it.id == R.id.ov_root }

    private fun icon(v: View, id: Int) = shadowOf(v.findViewById<ImageButton>(id).drawable).createdFromResId

    private fun touch(v: View, action: Int, x: Float) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0f, 0))

    @Test
    fun overlayShowsUpdatesSendsActionsAndHides() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val state = mapOf("muted" to false, "speaker" to false, "bluetooth" to false)
        val show = state + mapOf("callId" to "call-1", "name" to "Анна", "startedMs" to System.currentTimeMillis() - 65_000)
        assertEquals(false, dart(main, "overlayHasPermission"))
        dart(main, "showOverlay", show)
        assertTrue(overlayViews().isEmpty())

        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, dart(main, "overlayHasPermission"))
        dart(main, "showOverlay", show)
        val v = overlayViews().single()
        assertEquals("Анна", v.findViewById<TextView>(R.id.ov_name).text)
        assertTrue(abs(SystemClock.elapsedRealtime() - v.findViewById<Chronometer>(R.id.ov_timer).base - 65_000) < 2_000)
        assertEquals(R.drawable.ic_mic, icon(v, R.id.ov_mic))
        await { (v.findViewById<ImageView>(R.id.ov_avatar).drawable as? BitmapDrawable)?.takeIf { it.bitmap.width == 64 } }

        dart(main, "updateOverlay", state + ("muted" to true))
        assertEquals(R.drawable.ic_mic_off, icon(v, R.id.ov_mic))
        listOf(R.id.ov_mic, R.id.ov_speaker, R.id.ov_hangup).forEach { v.findViewById<View>(it).performClick() }
        touch(v, MotionEvent.ACTION_DOWN, 0f); touch(v, MotionEvent.ACTION_UP, 0f)
        assertEquals(listOf("mute", "speaker", "hangup", "tap").map { "overlayAction $it" }, toFlutter)
        assertEquals("notImplemented", dart(main, "unknown"))

        dart(main, "hideOverlay")
        assertTrue(overlayViews().isEmpty())
    }

    @Test
    fun overlaySpeakerBeatsBluetoothAndDragSendsNoTap() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowSettings.setCanDrawOverlays(true)
        CallOverlay.show(app, "Анна", null, 0, false, true, true)
        val v = overlayViews().single()
        assertEquals(R.drawable.ic_volume_up, icon(v, R.id.ov_speaker))
        CallOverlay.update(false, false, true)
        assertEquals(R.drawable.ic_bluetooth, icon(v, R.id.ov_speaker))
        touch(v, MotionEvent.ACTION_DOWN, 0f); touch(v, MotionEvent.ACTION_MOVE, 20f); touch(v, MotionEvent.ACTION_UP, 20f)
        assertTrue(toFlutter.isEmpty())
    }
}
