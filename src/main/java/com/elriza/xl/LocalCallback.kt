/*
 * Neither method changes state or shows the user anything; the outcome reaches only the debug log
 * through Utils.log.
 */
package com.elriza.xl

import com.elriza.xl.common.Utils

/**
 * What V2raySDK reports to once the VPN service has tried to start: it logs the outcome.
 */
class LocalCallback {
    fun onStarted() {
        Utils.log("加速已启动", Thread.currentThread().stackTrace[2])
    }

    fun onFailed(reason: String) {
        Utils.log("加速启动失败: $reason", Thread.currentThread().stackTrace[2])
    }
}
