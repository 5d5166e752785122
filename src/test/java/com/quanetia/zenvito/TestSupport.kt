package com.quanetia.zenvito

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.quanetia.zenvito.platform.TCPlatformContext
import com.quanetia.zenvito.shared.model.TCCardStore
import com.quanetia.zenvito.shared.model.TCContentGroup
import com.quanetia.zenvito.shared.model.TCUser
import com.quanetia.zenvito.shared.utils.TCDownloadTask
import com.zenvito.syncserver.SyncServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The sync server replacement on loopback with its sample data, shared by all tests. */
object TestServer {
    val address: String by lazy { SyncServer(File("stubs/syncserver-data")).start() }

    fun use() {
        TCDownloadTask.serverAddress = address
        // lifecycle keeps the first Application in a static factory; each test has its own
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }
}

fun context(): TCPlatformContext = TCPlatformContext.Implementation.platformContextFromContext(RuntimeEnvironment.getApplication())

/** Runs the main looper until the condition holds: background tasks answer on it. */
fun waitFor(what: String = "condition", seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** A verified user as the account screen leaves one after logging in; returns the root list. */
fun logIn(username: String = "mei", password: String = "secret", verifiedKind: Int = 0): TCContentGroup {
    val user = TCUser.getShared(context())
    user.username = username
    user.password = password
    user.verified = true
    user.verifiedKind = verifiedKind
    user.saveToDatabase(context())
    return TCCardStore.getShared(context()).root!!
}
