/*
 * Config and callback are stored before startService because the service reads them only later, in
 * its own onStartCommand. Start and stop both go through startService, so every request passes
 * through the service's close() first.
 */
package com.elriza.xl

import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import com.elriza.xl.bean.Socks5Config
import com.elriza.xl.extension.toast

/**
 * Starts and stops LocalVpnService, and holds what it runs with: the config, the callback and
 * the running flag that the screen observes.
 */
object V2raySDK {
    private val running = MutableLiveData(false)
    var config = Socks5Config()
        private set
    var callback: LocalCallback? = null
        private set

    fun isRunning(): MutableLiveData<Boolean> = running

    fun startSocks5Proxy(context: Context, config: Socks5Config, callback: LocalCallback) {
        this.config = config
        this.callback = callback
        context.startService(Intent(context, LocalVpnService::class.java))
    }

    fun stopSocks5Proxy(context: Context, needToast: Boolean) {
        // If the service isn't running, this creates it just to close and stop; the toast shows
        // before that happens.
        context.startService(Intent(context, LocalVpnService::class.java).setAction(LocalVpnService.ACTION_STOP))
        if (needToast) {
            toast(context, "已停止加速")
        }
    }
}
