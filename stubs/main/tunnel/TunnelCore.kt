// Stand-in for the native tunnel core, which would read packets from the TUN fd. It keeps what the tunnel
// tasks hand it and whether it runs.
package tunnel

object TunnelCore {
    @Volatile var running = false
    @Volatile var fd = -1
    @Volatile var ipv6 = false
    @Volatile var mtu = 0
    @Volatile var stack = ""
    @Volatile var address = ""
    @Volatile var dns = ""
    @Volatile var ipv6Enabled = false

    fun start(fd: Int, ipv6: Boolean, mtu: Int, stack: String, address: String) {
        require(fd >= 0) { "bad tun fd $fd" }
        this.fd = fd; this.ipv6 = ipv6; this.mtu = mtu; this.stack = stack; this.address = address
        running = true
    }

    fun stop() {
        running = false
        fd = -1
    }

    fun applyDns(dns: String) { this.dns = dns }

    fun applyIpv6(enable: Boolean) { ipv6Enabled = enable }
}
