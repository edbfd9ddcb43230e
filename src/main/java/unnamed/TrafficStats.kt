/*
 * Computes download and upload rates from the device's total byte counters between refresh calls,
 * and names the highest-scored active network. start takes the baseline and each later refresh
 * divides the growth by the elapsed time. stop zeroes lastAt, so the next refresh only records a
 * new baseline. The rates and label are volatile, for readers on other threads.
 */
package unnamed

import android.net.NetworkCapabilities
import android.os.SystemClock
import java.util.Locale

/** The device's traffic rates for the notification, and the label of the primary network. */
object TrafficStats {
    @Volatile var downRate = 0L
    @Volatile var upRate = 0L
    @Volatile var networkLabel: String? = null
    private var lastRx = 0L
    private var lastTx = 0L
    private var lastAt = 0L

    fun start() {
        lastRx = android.net.TrafficStats.getTotalRxBytes()
        lastTx = android.net.TrafficStats.getTotalTxBytes()
        lastAt = SystemClock.elapsedRealtime()
        downRate = 0
        upRate = 0
    }

    fun stop() {
        lastAt = 0L
        downRate = 0
        upRate = 0
    }

    /** Bytes moved since the last refresh, per second of the time between. */
    fun refresh() {
        val now = SystemClock.elapsedRealtime()
        val rx = android.net.TrafficStats.getTotalRxBytes()
        val tx = android.net.TrafficStats.getTotalTxBytes()
        // A zero lastAt, after stop or before start, skips the rate, as does zero elapsed time.
        // For example, 2048 bytes over 1000 ms gives 2048 B/s.
        if (lastAt in 1 until now) {
            // coerceAtLeast(0) stops a counter that went backwards from giving a negative rate.
            downRate = ((rx - lastRx) * 1000 / (now - lastAt)).coerceAtLeast(0)
            upRate = ((tx - lastTx) * 1000 / (now - lastAt)).coerceAtLeast(0)
        }
        lastRx = rx
        lastTx = tx
        lastAt = now
        val primary = synchronized(VpnPlugin.activeNetworks) {
            VpnPlugin.activeNetworks.entries.minWithOrNull(EntryComparator())?.value
        }
        networkLabel = when {
            primary == null -> null
            primary.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            primary.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            primary.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile"
            else -> "Other"
        }
    }

    fun formatRate(bytes: Long): String {
        var value = bytes.toDouble()
        var unit = 0
        // The value is divided by 1024 until it drops below 1024 or reaches TB. 2048 gives "2.0
        // KB", 500 stays "500 B", and larger values stay in TB.
        while (value >= 1024 && unit < UNITS.size - 1) {
            value /= 1024
            unit++
        }
        return if (unit == 0) "$bytes B" else String.format(Locale.US, "%.1f %s", value, UNITS[unit])
    }

    private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")
}
