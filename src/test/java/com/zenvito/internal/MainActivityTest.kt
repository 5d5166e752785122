/*
 * Checks MainActivity's answers on its method channels and the click intents of its search widget.
 * Each call sends a MethodCall through the engine's binary messenger with a Reply that records
 * which of success, error or notImplemented ran. The migration tests seed and read the default
 * shared preferences. The audio trainer tests register launcher activities in Robolectric's
 * package manager, so that startActivity can find, or fail to find, a target app.
 */
package com.zenvito.internal

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.preference.PreferenceManager
import android.view.View
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Stands for the Dart side: keeps what a channel answered. */
class Reply : MethodChannel.Result {
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false
    override fun success(result: Any?) { value = result }
    /**
     * Only the code is kept; the message and details are dropped.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { this.errorCode = errorCode }
    override fun notImplemented() { notImplemented = true }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, taken through
     * create, start and resume by setup.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        // The reply is read as soon as send returns, so these tests count on the handler answering
        // within send.
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), reply)
        return reply
    }

    @Test
    fun migrationPathsPointAtTheDatabaseAndPrivateFolder() {
        assertEquals(activity.getDatabasePath("zenvito.db").absolutePath, call("zenvito/migration", "getPathToCardsDatabase").value)
        val structure = call("zenvito/migration", "getPathToPrivateGroupStructure").value as String
        assertTrue(structure.endsWith("/structure.dat"))
        // The folder holding the structure file must already exist, though the file itself need
        // not.
        assertTrue(java.io.File(structure).parentFile!!.isDirectory)
        assertTrue((call("zenvito/migration", "getPathToPrivateGroupContents").value as String).endsWith("/contents.dat"))
        assertTrue((call("zenvito/migration", "getPathToPrivateGroupChanges").value as String).endsWith("/changes.log"))
    }

    @Test
    fun legacyPreferencesAreReadWithTheirAbsentMarkers() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putInt("chineseForm", 20).putString("username", "mei").putBoolean("hideQuizPromo", true).commit()
        val keys = mapOf("keys" to arrayListOf("hideQuizPromo", "missing"))
        // An int or string key that is absent comes back mapped to null rather than left out; for
        // booleans, as checked below, an absent key reads false.
        assertEquals(mapOf("chineseForm" to 20, "missing" to null),
            call("zenvito/migration", "getLegacyPreferenceInts", mapOf("keys" to arrayListOf("chineseForm", "missing"))).value)
        assertEquals(mapOf("username" to "mei", "missing" to null),
            call("zenvito/migration", "getLegacyPreferenceStrings", mapOf("keys" to arrayListOf("username", "missing"))).value)
        val bools = call("zenvito/migration", "getLegacyPreferenceBools", keys).value as Map<*, *>
        assertEquals(true, bools["hideQuizPromo"])
        assertEquals(false, bools["missing"])
    }

    @Test
    fun migrationErrorsForMissingKeysAndUnknownMethods() {
        // Without a keys argument the answer is KEYS_MISSING. The lines below show this check
        // comes before the method name: an unknown method answers notImplemented only when keys
        // are given.
        assertEquals("KEYS_MISSING", call("zenvito/migration", "getLegacyPreferenceInts", emptyMap<String, Any>()).errorCode)
        val unknown = call("zenvito/migration", "getSomethingElse", mapOf("keys" to arrayListOf<String>()))
        assertTrue(unknown.notImplemented)
        assertEquals("KEYS_MISSING", call("zenvito/migration", "getSomethingElse").errorCode)
    }

    @Test
    fun removeLegacyPreferencesDeletesTheKeys() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        prefs.edit().putString("username", "mei").putInt("chineseForm", 10).commit()
        val keys = arrayListOf("username")
        // The answer echoes the list of removed keys, and keys not listed, such as chineseForm,
        // stay.
        assertEquals(keys, call("zenvito/migration", "removeLegacyPreferences", mapOf("keys" to keys)).value)
        assertFalse(prefs.contains("username"))
        assertTrue(prefs.contains("chineseForm"))
    }

    private fun install(packageName: String) {
        // The MAIN/LAUNCHER filter lets an intent for this package resolve; the class name is the
        // same for the full and the free package.
        val component = ComponentName(packageName, "com.quanetia.chineselistener.controllers.MenuActivity")
        shadowOf(activity.packageManager).addActivityIfNotPresent(component)
        shadowOf(activity.packageManager).addIntentFilterForActivity(component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun trainerArguments() = mapOf("login" to "mei", "password" to "secret", "cardIds" to arrayListOf("12", "40"))

    @Test
    fun audioTrainerStartsTheFullAppWithLoginAndCards() {
        // With activity checking on, Robolectric throws for a started intent that no activity
        // resolves, so a missing trainer app shows up as a failed start.
        shadowOf(activity.application).checkActivities(true)
        install("com.quanetia.chineselistener")
        assertEquals(true, call("zenvito/external_apps", "startAudioTrainer", trainerArguments()).value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("com.quanetia.chineselistener", started.component!!.packageName)
        assertEquals("mei", started.getStringExtra("account-username"))
        // Each card ID gets ":5" appended, so "12" becomes "12:5".
        assertEquals(arrayListOf("12:5", "40:5"), started.getStringArrayListExtra("list-contents"))
    }

    @Test
    fun audioTrainerFallsBackOnTheFreeAppThenFails() {
        shadowOf(activity.application).checkActivities(true)
        // No trainer package is installed yet, so the call answers false; once the free package
        // alone is installed, it is started instead.
        assertEquals(false, call("zenvito/external_apps", "startAudioTrainer", trainerArguments()).value)
        install("com.quanetia.chineselistenerlite")
        assertEquals(true, call("zenvito/external_apps", "startAudioTrainer", trainerArguments()).value)
        assertEquals("com.quanetia.chineselistenerlite", shadowOf(activity).nextStartedActivity.component!!.packageName)
        // Without a password and card IDs the call answers false even though an app is installed.
        assertEquals(false, call("zenvito/external_apps", "startAudioTrainer", mapOf("login" to "mei")).value)
    }

    @Test
    fun everySearchWidgetOpensTheDictionarySearch() {
        val context = RuntimeEnvironment.getApplication()
        val manager = AppWidgetManager.getInstance(context)
        val ids = shadowOf(manager).createWidgets(SearchWidgetProvider::class.java, R.layout.search_widget, 2)
        // onUpdate runs again for the first widget only, yet the loop clicks the search box,
        // button and title of both widgets.
        SearchWidgetProvider().onUpdate(context, manager, intArrayOf(ids[0]))
        for (id in ids) {
            for (viewId in intArrayOf(R.id.search_box, R.id.search_button, R.id.search_title)) {
                shadowOf(manager).getViewFor(id).findViewById<View>(viewId).performClick()
                val intent = shadowOf(context).nextStartedActivity
                assertEquals(Uri.parse("tc-dictionary://?action=search"), intent.data)
                // Resolving the intent checks that its search URI reaches MainActivity through the
                // app's declared filters, not only that some intent was sent.
                val target = context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
                assertEquals(MainActivity::class.java.name, target)
            }
        }
    }
}
