/*
 * Plain mutable holder; LocalVpnService tunnels only proxyApp's packages when mode contains 白名单,
 * otherwise every app but this one.
 */
package com.elriza.xl.bean

/**
 * The SOCKS5 line and the routing choices that LocalActivity.startProxy fills in for V2raySDK.
 */
class Socks5Config {
    var host: String = ""
    var port: Int = 0
    var userName: String = ""
    var password: String = ""
    var proxyApp: List<String> = emptyList()
    var localDomain: String = ""
    var mode: String = ""
}
