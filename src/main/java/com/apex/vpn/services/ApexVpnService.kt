/*
 * Implements VpnTunnel on Android's VpnService. establish builds the TUN interface from VpnOptions
 * and keeps its descriptor, and stop or onDestroy closes it. The companion's instance exposes the
 * live service between onCreate and onDestroy. Binds carrying the VpnService action get the
 * platform binder, and other binds get a TunnelBinder.
 */
package com.apex.vpn.services

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.apex.vpn.R
import com.apex.vpn.models.VpnOptions
import unnamed.TunnelBinder
import unnamed.VpnTunnel
import java.net.Inet4Address
import java.net.InetAddress

class ApexVpnService : VpnService(), VpnTunnel {
    /**
     * This owns the interface descriptor: it is closed before a new one replaces it and on stop or
     * destroy.
     */
    private var tun: ParcelFileDescriptor? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        instance = null
        tun?.close()
        tun = null
        super.onDestroy()
    }

    // The system binds with the VpnService action; the plugin binds for the tunnel.
    override fun onBind(intent: Intent?) =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else TunnelBinder(this)

    // The START_VPN start keeps the service alive while the plugin unbinds and rebinds.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    /** Builds the interface and returns its fd; throws when the system refuses. */
    override fun establish(options: VpnOptions): Int {
        // A null or non-positive MTU becomes 9000, then it is clamped to 576..9000. For example,
        // 100 gives 576, 0 gives 9000 and 1500 stays.
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu((options.mtu?.takeIf { it > 0 } ?: 9000).coerceIn(576, 9000))
        addAddress(builder, options.ipv4Address, "0.0.0.0")
        addAddress(builder, options.ipv6Address, "::")
        // The earlier interface is closed before a new one is built.
        tun?.close()
        // Builder.establish returns null when the app has not been prepared, for example when
        // consent is missing or revoked.
        val fd = builder.establish() ?: throw IllegalStateException("VPN not prepared")
        tun = fd
        return fd.fd
    }

    private fun addAddress(builder: Builder, cidr: String?, defaultRoute: String) {
        if (cidr.isNullOrEmpty()) return
        val parts = cidr.split('/')
        val address = InetAddress.getByName(parts[0])
        builder.addAddress(address, parts.getOrNull(1)?.toInt() ?: if (address is Inet4Address) 32 else 128)
        builder.addRoute(InetAddress.getByName(defaultRoute), 0)
    }

    override fun stop() {
        tun?.close()
        tun = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun setForeground(title: String, content: String) = showForeground(this, title, content)

    companion object {
        @Volatile
        var instance: ApexVpnService? = null
    }
}
