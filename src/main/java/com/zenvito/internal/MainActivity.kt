/*
 * Hosts the Flutter UI and bridges two kinds of native requests from Dart over method channels
 * that are registered once the engine is configured. The migration channel reports absolute paths
 * to legacy database and private group files, and reads or deletes legacy default
 * SharedPreferences for a caller-supplied key list. The external-apps channel builds an explicit
 * launch intent carrying login details and card ids, then tries the full package before the free
 * one. Every handled call answers through its MethodChannel.Result exactly once, either with
 * success, error or notImplemented.
 */
package com.zenvito.internal

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * This is the entry point of the Android app.
 *
 * This activity also contains the preferences migration code.
 */

class MainActivity: FlutterActivity() {

    /**
     * The four path methods need no arguments; every other method name must supply a "keys" list,
     * and unknown names reach notImplemented only after that list has been checked.
     */
    private fun handleMigrationCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "getPathToCardsDatabase") {
            result.success(activity.getDatabasePath("zenvito.db").absolutePath)

        } else if (call.method == "getPathToPrivateGroupStructure") {
            // getDir creates the "private" directory if it does not exist, so the returned path's
            // parent exists even when the file itself does not.
            result.success(File(activity.getDir("private", Context.MODE_PRIVATE), "structure.dat").absolutePath)

        } else if (call.method == "getPathToPrivateGroupContents") {
            result.success(File(activity.getDir("private", Context.MODE_PRIVATE), "contents.dat").absolutePath)

        } else if (call.method == "getPathToPrivateGroupChanges") {
            result.success(File(activity.getDir("private", Context.MODE_PRIVATE), "changes.log").absolutePath)

        } else {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
            // Get preference keys
            val keys = call.argument<ArrayList<String>>("keys")
            Log.i("MIGRATION", "Importing legacy preferences")

            // A missing keys argument is reported as an error instead of being treated as an empty
            // list.
            if (keys == null)
                result.error("KEYS_MISSING", "Argument 'keys' was not provided.", null)
            else when (call.method) {
                "removeLegacyPreferences" -> {
                    // All removals are batched in one editor so they are written together by a
                    // single synchronous commit.
                    val e = prefs.edit()
                    for (k in keys)
                        e.remove(k)
                    if (e.commit())
                        result.success(keys) // keys is broadcasted as a sign that a success occured
                    else
                        result.error("error", null, null)
                }
                "getLegacyPreferenceInts" -> result.success(keys.associate {
                    // -1 serves as the "absent" marker, so a missing key yields null; a key that
                    // really stores -1 is also reported as null.
                    Pair(it,
                        prefs.getInt(it, -1).let{if(it == -1) null else it})
                })
                "getLegacyPreferenceStrings" -> result.success(keys.associate {
                    // Missing keys map to null in the returned map.
                    Pair(it, prefs.getString(it, null))
                })
                "getLegacyPreferenceBools" -> result.success(keys.associate {
                    // Missing keys are reported as false, so absence cannot be told apart from a
                    // stored false.
                    Pair(it, prefs.getBoolean(it, false))
                })
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Replies true only when an activity was actually started, and false for missing arguments or
     * when neither package is installed.
     */
    private fun handleExternalAppsCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "startAudioTrainer") {
            val id = call.argument<String>("login")
            val pwd = call.argument<String>("password")
            val words = call.argument<ArrayList<String>>("cardIds")

            // Missing arguments produce a false reply rather than a channel error, so Dart only
            // ever sees a boolean.
            if (id == null || pwd == null || words == null) {
                result.success(false)
            } else {
                Log.i("EXTERNAL_APPS", "Launching Audio Trainer with " + words.size + " word(s)")
                try {
                    // Try to start full version
                    activity.startActivity(activity.createAudioTrainerIntent(id, pwd, words, false))
                    result.success(true)
                } catch(_: ActivityNotFoundException) {
                    try {
                        Log.i("EXTERNAL_APPS", "Falling back on Audio Trainer Free")
                        // Try to start free version
                        activity.startActivity(activity.createAudioTrainerIntent(id, pwd, words, true))
                        result.success(true)
                    } catch(_: ActivityNotFoundException) {
                        result.success(false)
                    }
                }
            }
        }
    }

    /**
     * The component is set explicitly, so the intent can only reach the named activity in the
     * chosen package and never a chooser; startActivity throws ActivityNotFoundException if that
     * package is absent.
     */
    fun createAudioTrainerIntent(login: String, password: String, cardIds: ArrayList<String>, freeVersion: Boolean): Intent {
        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        // NEW_TASK lets the other app open in its own task, and CLEAR_TOP with
        // RESET_TASK_IF_NEEDED brings up that activity fresh instead of stacking on an existing
        // one.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED

        // Add required information for account logging
        intent.putExtra("account-username", login)
        intent.putExtra("account-password", password)

        // Add list of cardIds to listen
        intent.putExtra("list-training", true)
        // Each id is given a ":5" suffix, so ids "12" and "40" are sent as "12:5" and "40:5".
        val cardIdsList = ArrayList<String>()
        for (id in cardIds) {
            // Identifies Audio Trainer words
            cardIdsList.add(id + ":5")
        }
        intent.putStringArrayListExtra("list-contents", cardIdsList)

        // Both variants use the same activity class name, and only the package name differs.
        intent.component = ComponentName(
            if (freeVersion) "com.quanetia.chineselistenerlite" else "com.quanetia.chineselistener",
            "com.quanetia.chineselistener.controllers.MenuActivity"
        )
        return intent
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // These channel names have to match the ones used on the Dart side, or calls from Dart
        // find no handler.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "zenvito/migration")
            .setMethodCallHandler { call, result -> handleMigrationCall(this, call, result) }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "zenvito/external_apps")
            .setMethodCallHandler { call, result -> handleExternalAppsCall(this, call, result) }
    }

}
