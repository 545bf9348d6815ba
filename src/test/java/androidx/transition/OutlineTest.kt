package androidx.transition

import android.app.assist.AssistStructure
import android.view.ContextThemeWrapper
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import io.flutter.embedding.android.FlutterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import androidx.transition.`ViewUtilsApi21$$ExternalSyntheticApiModelOutline2` as Outline

@RunWith(RobolectricTestRunner::class)
class OutlineTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), com.google.android.material.R.style.Theme_MaterialComponents_Light)

    @Test
    fun textInputLayoutAutofill() {
        val layout = TextInputLayout(ctx).apply { addView(TextInputEditText(context)) }
        assertSame(layout.autofillId, Outline.m(layout))
        val structure = AssistStructure.ViewNodeBuilder()
        Outline.m(layout, structure, 0)
        assertEquals("android.widget.LinearLayout", structure.viewNode.className)
        val virtual = AssistStructure.ViewNodeBuilder()
        Outline.`m$1`(layout, virtual, 0)
        assertNull(virtual.viewNode.className)
    }

    @Test
    fun viewAttributes() {
        val bar = AppBarLayout(ctx)
        Outline.m(bar, true)
        assertTrue(bar.isKeyboardNavigationCluster)

        val pager = ViewPager2(ctx)
        val attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.orientation, "vertical").build()
        val styleable = androidx.viewpager2.R.styleable.ViewPager2
        View.sDebugViewAttributes = true
        try {
            Outline.m(pager, ctx, styleable, attrs, ctx.obtainStyledAttributes(attrs, styleable), 0, 0)
            assertEquals(setOf(android.R.attr.orientation), pager.attributeSourceResourceMap.keys)
        } finally { View.sDebugViewAttributes = false }
    }

    @Test
    fun binderAndClassLoader() {
        assertEquals("ru.garsaria.Test", Outline.m("ru.garsaria.Test").interfaceDescriptor)
        val parent = Thread.currentThread().contextClassLoader
        val loader = Outline.m(tmp.root.path + "/none.dex", parent)
        assertSame(parent, loader.parent)
    }

    @Test
    fun tempFilesAndPaths() {
        val file = Outline.m(tmp.root.toPath(), "call", null, arrayOf())
        assertTrue(file.toFile().isFile && file.fileName.toString().endsWith(".tmp"))
        assertThrows(IOException::class.java) { Outline.m(tmp.root.toPath().resolve("missing"), "call", ".png", arrayOf()) }
        assertTrue(Outline.m(tmp.root.toPath(), "calls", arrayOf()).toFile().isDirectory)
        assertEquals(tmp.root, Outline.m(tmp.root.toPath()))
    }

    @Test
    fun resourcesLoaderAndBackDispatcher() {
        assertTrue(Outline.m().providers.isEmpty())
        val activity = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()
        assertSame(activity.onBackInvokedDispatcher, Outline.m(activity))
    }
}
