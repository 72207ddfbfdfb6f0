// Stand-in for the native tun2socks core (no registry serves it): it keeps what LocalVpnService
// hands it and moves no packets between the tunnel and the SOCKS5 server.
package tun2socks

object Tun2socks {
    class Line(val fd: Int, val host: String, val port: Int, val user: String, val pass: String, val directDomains: String)

    var line: Line? = null
        private set

    fun start(fd: Int, host: String, port: Int, user: String, pass: String, directDomains: String) {
        line = Line(fd, host, port, user, pass, directDomains)
    }

    fun stop() {
        line = null
    }
}
