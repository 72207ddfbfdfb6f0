/*
 * The companion lists and flags outlive any one builder, so LocalActivityTest reads them after the
 * service has run and clears them in its reset().
 */
package com.elriza.xl

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stands in for the device's VPN, which these machines lack: records which apps the tunnel was
 * asked to take or leave out, and hands back a file as the tunnel, or null when refuse is set.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    lateinit var builder: VpnService.Builder

    /**
     * Returning the real builder keeps the service's call chain working.
     */
    @Implementation
    fun addAllowedApplication(name: String): VpnService.Builder = builder.also { allowed += name }

    @Implementation
    fun addDisallowedApplication(name: String): VpnService.Builder = builder.also { disallowed += name }

    /**
     * The temp file gives a real descriptor whose fd reaches Tun2socks; tunnel keeps it so a test
     * can check the service closed it.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor? = if (refuse) null else ParcelFileDescriptor.open(
        File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE
    ).also { tunnel = it }

    companion object {
        val allowed = mutableListOf<String>()
        val disallowed = mutableListOf<String>()
        var tunnel: ParcelFileDescriptor? = null
        var refuse = false
    }
}
