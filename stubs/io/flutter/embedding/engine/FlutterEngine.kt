/*
 * Stand-in for the Flutter engine, which is not rebuilt: it runs no Dart code and only holds the
 * messenger through which the Dart side reaches the platform channels.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.DartMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = DartMessenger()
    }
}
