/*
 * Both VpnTunnel services use showForeground, which posts an ongoing notification under
 * FOREGROUND_ID. ApexService has no VPN interface: establish hands the core fd 0. Its stop removes
 * the notification and ends the service.
 */
package com.apex.vpn.services

import android.app.Service
import android.content.Intent
import com.apex.vpn.models.VpnOptions
import unnamed.TunnelBinder
import unnamed.VpnTunnel
import unnamed.notificationBuilder

/** Runs the core without a VPN interface, for a "start" with enable false. */
class ApexService : Service(), VpnTunnel {
    override fun onBind(intent: Intent?) = TunnelBinder(this)

    override fun establish(options: VpnOptions) = 0

    override fun stop() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun setForeground(title: String, content: String) = showForeground(this, title, content)
}

internal fun showForeground(service: Service, title: String, content: String) {
    service.startForeground(
        FOREGROUND_ID,
        service.notificationBuilder().setContentTitle(title).setContentText(content).setOngoing(true).build(),
    )
}

/**
 * Both services share this id, so each update replaces the earlier foreground notification.
 */
internal const val FOREGROUND_ID = 1
