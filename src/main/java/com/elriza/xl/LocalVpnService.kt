/*
 * Each start intent first tears down any running tunnel and engine, then either stops or builds an
 * IPv4 tunnel from V2raySDK.config and hands its descriptor to Tun2socks. tun owns that descriptor
 * until close(), and progress is reported through V2raySDK's running flag and callback.
 */
package com.elriza.xl

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import tun2socks.Tun2socks

/**
 * The VPN that sends the chosen apps' traffic to the packet engine, which passes it through the
 * SOCKS5 line of V2raySDK.config.
 */
class LocalVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before either branch, so a repeated start never leaves two tunnels or engines open.
        close()
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        val config = V2raySDK.config
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(1500)
            .addAddress(InetAddress.getByName("10.8.0.2"), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName("8.8.8.8"))
        if (config.mode.contains("白名单")) {
            config.proxyApp.forEach { builder.addAllowedApplication(it) }
        } else {
            // Keeps this app's own connection to the SOCKS5 server outside the tunnel.
            builder.addDisallowedApplication(packageName)
        }
        // establish() gives null when the user's VPN consent is missing or revoked.
        tun = builder.establish()
        val fd = tun?.fd
        if (fd == null) {
            V2raySDK.callback?.onFailed("establish() returned null")
            stopSelf()
            return START_NOT_STICKY
        }
        Tun2socks.start(fd, config.host, config.port, config.userName, config.password, config.localDomain)
        V2raySDK.isRunning().value = true
        V2raySDK.callback?.onStarted()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        close()
        super.onDestroy()
    }

    private fun close() {
        // The engine stops before the descriptor it was given is closed beneath it.
        Tun2socks.stop()
        tun?.close()
        tun = null
        V2raySDK.isRunning().value = false
    }

    companion object {
        const val ACTION_STOP = "com.elriza.xl.STOP"
    }
}
