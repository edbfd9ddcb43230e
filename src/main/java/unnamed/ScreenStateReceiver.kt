/*
 * Cancels the stats refresh on screen-off and restarts it through VpnPlugin on screen-on; other
 * actions are ignored.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The notification refresh runs only while the screen is on. */
class ScreenStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_OFF -> {
                VpnPlugin.statsJob?.cancel()
                // Setting statsJob to null makes it show that no refresh is running.
                VpnPlugin.statsJob = null
            }
            Intent.ACTION_SCREEN_ON -> VpnPlugin.restartStatsJob()
        }
    }
}
