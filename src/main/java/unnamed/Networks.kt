/*
 * Tracks the device's networks for VpnPlugin. The callback writes each network's capabilities into
 * the shared activeNetworks map. On a change it asks VpnPlugin to update, and on a loss it runs
 * NetworkUtils.callback. EntryComparator ranks entries by VpnPlugin.scoreNetwork. DnsLookup reads
 * a network's DNS servers as text. pushNetworkState sends the list and key to Dart on the main
 * thread, which the channel requires.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.Inet6Address

/** Keeps VpnPlugin.activeNetworks in step with the system's networks. */
class NetworkCallbackHandler : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        // The writers here and the reader in TrafficStats.refresh all synchronize on the map
        // itself.
        synchronized(VpnPlugin.activeNetworks) { VpnPlugin.activeNetworks[network] = networkCapabilities }
        VpnPlugin.updateNetworks(false)
    }

    override fun onLost(network: Network) {
        synchronized(VpnPlugin.activeNetworks) { VpnPlugin.activeNetworks.remove(network) }
        NetworkUtils.callback?.run()
    }
}

object NetworkUtils {
    @Volatile var callback: Runnable? = null

    /** True when a network other than a VPN has a global IPv6 address. */
    fun hasUsableIpv6(context: Context): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        // A network whose capabilities read as null gives null rather than false, so it is skipped
        // like a VPN.
        return manager.allNetworks.any { network ->
            manager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == false &&
                manager.getLinkProperties(network)?.linkAddresses.orEmpty().any {
                    val address = it.address
                    // Link-local (fe80::/10), loopback, site-local (fec0::/10) and unique-local
                    // addresses are rejected. Masking the low bit of the first byte and matching
                    // 0xfc covers fc00::/7, for example fdfe::1; 2001:db8::5 passes.
                    address is Inet6Address && !address.isLinkLocalAddress && !address.isLoopbackAddress &&
                        !address.isSiteLocalAddress && (address.address[0].toInt() and 0xfe) != 0xfc
                }
        }
    }
}

/** Orders activeNetworks entries by VpnPlugin.scoreNetwork, highest first. */
class EntryComparator : Comparator<Map.Entry<Network, NetworkCapabilities>> {
    /**
     * b's score is compared before a's, so higher scores sort first and minWith over this
     * comparator picks the best network.
     */
    override fun compare(a: Map.Entry<Network, NetworkCapabilities>, b: Map.Entry<Network, NetworkCapabilities>) =
        VpnPlugin.scoreNetwork(b.value).compareTo(VpnPlugin.scoreNetwork(a.value))
}

object DnsLookup {
    fun dnsServers(manager: ConnectivityManager, network: Network): List<String> =
        manager.getLinkProperties(network)?.dnsServers.orEmpty().mapNotNull { it.hostAddress }
}

/** Sends the DNS list and the primary network's key to Dart. */
suspend fun pushNetworkState(channel: MethodChannel, rawDns: String, key: String?) = withContext(Dispatchers.Main) {
    channel.invokeMethod("networkState", mapOf("dns" to rawDns, "key" to key))
}
