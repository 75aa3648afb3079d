/*
 * Most methods here are static one-line wrappers that each forward to a single Android framework
 * call or field write: image reader builders, the activity's back-invoked dispatcher,
 * delegate-last class loading, bitmap decode options and autofill importance. The empty methods do
 * nothing.
 */
package com.google.android.gms.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.ImageReader;
import android.window.OnBackInvokedDispatcher;

import dalvik.system.DelegateLastClassLoader;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterView;

public final class zzc$$ExternalSyntheticApiModelOutline0 {
    public static void m() {
    }

    public static ImageReader.Builder m(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static OnBackInvokedDispatcher m(FlutterActivity flutterActivity) {
        return flutterActivity.getOnBackInvokedDispatcher();
    }

    /**
     * The returned loader looks up classes in dexPath before asking parent.
     */
    public static DelegateLastClassLoader m(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    /**
     * Writes into the caller's options object, so only decodes later given these options are
     * affected.
     */
    public static void m(BitmapFactory.Options options, Bitmap.Config config) {
        options.inPreferredConfig = config;
    }

    public static void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    public static void m(FlutterView flutterView, int mode) {
        flutterView.setImportantForAutofill(mode);
    }

    public static void m$1() {
    }

    public static void m$2() {
    }
}
