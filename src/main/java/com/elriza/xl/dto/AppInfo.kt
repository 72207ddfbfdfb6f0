/*
 * Holds one installed app's label, package name and icon together.
 */
package com.elriza.xl.dto

import android.graphics.drawable.Drawable

data class AppInfo(val appName: String, val packageName: String, val appIcon: Drawable)
