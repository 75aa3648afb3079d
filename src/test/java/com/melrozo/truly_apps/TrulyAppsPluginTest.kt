/*
 * Robolectric tests that call TrulyAppsPlugin through an Engine on its channel and check both the
 * answers and the activities it starts. resolves registers an activity of a package for an intent
 * with the shadow package manager. started takes the next started activity off Robolectric's
 * queue, so each check on it sees the starts in order.
 */
package com.melrozo.truly_apps

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.net.Uri
import android.view.View
import com.google.android.gms.common.util.`zzc$$ExternalSyntheticApiModelOutline0` as Wrap
import com.melrozo.Engine
import com.melrozo.NOT_IMPLEMENTED
import com.melrozo.app
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony.ShadowSms

@RunWith(RobolectricTestRunner::class)
class TrulyAppsPluginTest {
    private val engine = Engine(TrulyAppsPlugin(), TrulyAppsPlugin.CHANNEL)
    private val sms = "com.melrozo.sms"

    /** Makes [intent] resolve to an activity of [pkg]. */
    private fun resolves(intent: Intent, pkg: String) = shadowOf(app.packageManager).addResolveInfoForIntent(intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })

    /**
     * nextStartedActivity removes what it returns and gives null when nothing more was started.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    @Test fun installedOpenAndOpenTexts() {
        resolves(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(sms), sms)
        assertEquals(true, engine.call("installed", mapOf("id" to sms)))
        // An empty id is reported as not installed.
        assertEquals(false, engine.call("installed", mapOf("id" to "")))
        assertEquals(true, engine.call("open", mapOf("id" to sms)))
        // Other flags are masked off, so the test only expects the package to be opened in a new
        // task.
        assertEquals(sms to Intent.FLAG_ACTIVITY_NEW_TASK, started().let { it.`package` to (it.flags and Intent.FLAG_ACTIVITY_NEW_TASK) })
        assertEquals(true, engine.call("openTexts", mapOf("id" to sms, "address" to "", "body" to "")))
        // With an empty address and body, the address extra is still put but no body extra is.
        started().let { assertTrue(it.hasExtra("smsAddress") && !it.hasExtra("sms_body")) }
        engine.call("openTexts", mapOf("id" to sms, "address" to "4155550123", "body" to "hi"))
        assertEquals("hi", started().getStringExtra("sms_body"))
        // A package that resolves to no activity gives false.
        assertEquals(false, engine.call("openTexts", mapOf("id" to "com.missing")))
        assertSame(NOT_IMPLEMENTED, engine.call("unknown"))
    }

    @Test fun storeOpensTheStoreAppElseTheWebPage() {
        // With activity checks on, Robolectric throws ActivityNotFoundException for an intent that
        // nothing resolves, so store answers false until a target is registered.
        shadowOf(app).checkActivities(true)
        assertEquals(false, engine.call("store", mapOf("id" to sms)))
        resolves(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$sms")), "browser")
        assertEquals(true, engine.call("store", mapOf("id" to sms)))
        assertEquals("https", started().data!!.scheme)
        // Once the store app's own intent resolves, it is started in place of the web page.
        resolves(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$sms")).setPackage("com.android.vending"), "com.android.vending")
        engine.call("store", mapOf("id" to sms))
        assertEquals("market", started().data!!.scheme)
        // An empty id gives false.
        assertEquals(false, engine.call("store", mapOf("id" to "")))
    }

    @Test fun defaultSmsAndOpenSms() {
        ShadowSms.setDefaultSmsPackage(sms)
        assertEquals(sms, engine.call("defaultSms"))
        shadowOf(app).checkActivities(true)
        resolves(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), sms)
        assertEquals(true, engine.call("openSms"))
        assertEquals(Intent.ACTION_SENDTO, started().action)
    }

    @Test fun platformCallWrappers() {
        // Decode options are inputs: the decoder takes the requested config and color space from them.
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val options = BitmapFactory.Options()
        Wrap.m(options, Bitmap.Config.RGB_565)
        Wrap.m(options, ColorSpace.get(ColorSpace.Named.DISPLAY_P3))
        // BitmapFactory decodes to the options' preferred config when one is set, so the PNG's own
        // ARGB_8888 does not decide the result.
        assertEquals(Bitmap.Config.RGB_565, BitmapFactory.decodeByteArray(png, 0, png.size, options).config)
        // ColorSpace.get returns one shared instance per named space, so assertSame can compare
        // them.
        assertSame(ColorSpace.get(ColorSpace.Named.DISPLAY_P3), options.inPreferredColorSpace)
        val view = FlutterView(app)
        Wrap.m(view, View.IMPORTANT_FOR_AUTOFILL_NO)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO, view.importantForAutofill)
        // setup drives the activity through create, start and resume before get returns it.
        assertNotNull(Wrap.m(Robolectric.buildActivity(FlutterActivity::class.java).setup().get()))
        assertSame(app.classLoader, Wrap.m("", app.classLoader).parent)
        assertNotNull(Wrap.m(4, 4).build())
    }
}
