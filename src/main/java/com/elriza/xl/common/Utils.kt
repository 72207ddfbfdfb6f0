/*
 * Tags debug lines with the caller's simple class name, e.g. com.elriza.xl.LocalCallback gives
 * LocalCallback.
 */
package com.elriza.xl.common

import android.util.Log

object Utils {
    /**
     * Logs message under the calling class's name, with the method, file and line that place names.
     */
    fun log(message: String, place: StackTraceElement) {
        Log.d(place.className.substringAfterLast('.'), "${place.methodName}(${place.fileName}:${place.lineNumber}) $message")
    }
}
