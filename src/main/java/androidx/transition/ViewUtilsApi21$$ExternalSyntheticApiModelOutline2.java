/*
 * Groups static one-line forwarders, named m or m$1 and told apart by parameter types or name,
 * that pass their arguments unchanged to one Android, Java NIO, Material, ViewPager2 or Flutter
 * call and return its result. No state is kept and no call order is needed, and any exception
 * comes straight from the wrapped call.
 */
package androidx.transition;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.loader.ResourcesLoader;
import android.os.Binder;
import android.util.AttributeSet;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;
import android.window.OnBackInvokedDispatcher;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputLayout;

import dalvik.system.DelegateLastClassLoader;

import io.flutter.embedding.android.FlutterActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

public final class ViewUtilsApi21$$ExternalSyntheticApiModelOutline2 {
    public static AutofillId m(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    public static Binder m(String descriptor) {
        return new Binder(descriptor);
    }

    /**
     * The returned loader looks up classes in dexPath first and asks the parent classLoader only
     * when they are not found there.
     */
    public static DelegateLastClassLoader m(String dexPath, ClassLoader classLoader) {
        return new DelegateLastClassLoader(dexPath, classLoader);
    }

    /**
     * A null suffix gives ".tmp", so prefix "log" and suffix null yield a name such as
     * "log123.tmp" inside path.
     */
    public static Path m(Path path, String prefix, String suffix, FileAttribute[] attributes) throws IOException {
        return Files.createTempFile(path, prefix, suffix, attributes);
    }

    /**
     * The new directory is created inside path, and any failure to create it surfaces as the
     * IOException.
     */
    public static Path m(Path path, String prefix, FileAttribute[] attributes) throws IOException {
        return Files.createTempDirectory(path, prefix, attributes);
    }

    public static void m(AppBarLayout appBarLayout, boolean isCluster) {
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }

    public static void m(TextInputLayout textInputLayout, ViewStructure viewStructure, int flags) {
        textInputLayout.onProvideAutofillStructure(viewStructure, flags);
    }

    public static OnBackInvokedDispatcher m(FlutterActivity flutterActivity) {
        return flutterActivity.getOnBackInvokedDispatcher();
    }

    /**
     * This works only for a path on the default file system; other paths make toFile throw
     * UnsupportedOperationException.
     */
    public static File m(Path path) {
        return path.toFile();
    }

    public static ResourcesLoader m() {
        return new ResourcesLoader();
    }

    public static void m(ViewPager2 viewPager2, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        viewPager2.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    public static void m_3() {
    }

    public static void m$1() {
    }

    /**
     * Shares its parameters with the m overload above and differs only in name, filling the
     * virtual autofill structure instead of the regular one.
     */
    public static void m$1(TextInputLayout textInputLayout, ViewStructure viewStructure, int flags) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, flags);
    }
}
