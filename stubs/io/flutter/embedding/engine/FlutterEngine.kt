/*
 * Stand-in for Flutter's engine: it holds only the Dart executor's binary messenger, through which
 * method channels register their handlers.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(val context: Context) {

    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
