/*
 * Links VpnPlugin to the bound tunnel service and runs core calls off the main thread. The
 * service's TunnelBinder gives its VpnTunnel to the connection, which stores it in VpnPlugin and
 * then calls handleStartService. The tasks wrap TunnelCore calls for the single-thread executor,
 * so they run one at a time in submit order. ResultCallback posts the outcome back to the main
 * thread to answer the channel.
 */
package unnamed

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.apex.vpn.models.VpnOptions
import io.flutter.plugin.common.MethodChannel
import tunnel.TunnelCore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** What the bound service offers the plugin: ApexVpnService with an interface, ApexService without. */
interface VpnTunnel {
    fun establish(options: VpnOptions): Int
    fun stop()
    fun setForeground(title: String, content: String)
}

class TunnelBinder(val tunnel: VpnTunnel) : Binder()

class VpnServiceConnection : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // A binder that is not a TunnelBinder makes this cast throw ClassCastException.
        VpnPlugin.boundService = (service as TunnelBinder).tunnel
        VpnPlugin.serviceBound = true
        VpnPlugin.handleStartService()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        VpnPlugin.boundService = null
        VpnPlugin.serviceBound = false
    }
}

object TunnelSupport {
    @Volatile var hasIpv6Address: Boolean? = null
}

object TunnelExecutor {
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
}

class StartTunnelTask(
    private val fd: Int,
    private val ipv6: Boolean,
    private val mtu: Int,
    private val stack: String,
    private val address: String,
) : Runnable {
    override fun run() {
        // A start failure is not rethrown; its message is kept in VpnState.pendingError.
        runCatching { TunnelCore.start(fd, ipv6, mtu, stack, address) }
            .onFailure { VpnState.pendingError = it.message ?: it.toString() }
    }
}

class StopTask : Runnable {
    override fun run() = TunnelCore.stop()
}

class DnsTask(private val dns: String) : Runnable {
    override fun run() = TunnelCore.applyDns(dns)
}

class Ipv6Task(private val enable: Boolean, private val callback: ResultCallback) : Runnable {
    /**
     * Any exception from applyIpv6 becomes the callback's error, and null means success.
     */
    override fun run() = callback.done(runCatching { TunnelCore.applyIpv6(enable) }.exceptionOrNull())
}

/** Answers the channel on the main thread: the switch the core took, or the core's error. */
class ResultCallback(private val enable: Boolean, private val result: MethodChannel.Result) {
    fun done(error: Throwable?) {
        Handler(Looper.getMainLooper()).post {
            if (error == null) result.success(enable) else result.error("core_error", error.message, null)
        }
    }
}
