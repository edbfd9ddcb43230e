/*
 * Connects the Flutter engine to the VPN code. It adds VpnPlugin, opens the "vpn" channel and
 * publishes a PermissionRequest that holds this activity. It also sends each VpnState change to
 * Dart as "vpnState", with the run state and the network label. The consent dialog's answer comes
 * back through onActivityResult. That method either runs the queued continuation or records that
 * the tunnel is no longer wanted and tells Dart.
 */
package com.apex.vpn

import android.content.Context
import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import unnamed.PermissionRequest
import unnamed.TrafficStats
import unnamed.VpnPlugin
import unnamed.VpnState
import java.lang.ref.WeakReference

class MainActivity : FlutterActivity() {
    private var stateListener: Runnable? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(VpnPlugin)
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "vpn")
        // The WeakReference lets the shared VpnState hold the request without keeping a destroyed
        // activity reachable.
        VpnState.request = PermissionRequest(channel, REQUEST_VPN, WeakReference(this))
        val listener = Runnable {
            channel.invokeMethod(
                "vpnState",
                mapOf("runState" to VpnState.runState.current().name, "network" to TrafficStats.networkLabel),
            )
        }
        stateListener = listener
        VpnState.listeners.add(listener)
    }

    @Deprecated("The consent dialog answers through the activity result.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val req = VpnState.permissionRequest() ?: return
        if (requestCode != req.requestCode) return
        req.requesting = false
        // onDone is cleared before it runs, so a repeated result for the same request finds
        // nothing to run.
        val done = req.onDone
        req.onDone = null
        if (resultCode == RESULT_OK) {
            done?.run()
        } else {
            // Clearing should_run means a later VpnState.restore leaves the run in STOP instead of
            // moving it to PENDING.
            getSharedPreferences("apex_vpn_state", Context.MODE_PRIVATE)
                .edit().putBoolean("should_run", false).apply()
            req.channel.invokeMethod("vpnPermissionDenied", null)
        }
    }

    override fun onDestroy() {
        // The listener captures this engine's channel, so it is removed before the engine goes
        // away.
        VpnState.listeners.remove(stateListener)
        super.onDestroy()
    }

    companion object {
        const val REQUEST_VPN = 0x5650
    }
}
