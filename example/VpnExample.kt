// The Flutter host's part, run by `mvn -B test -Dtest=VpnExample`: Robolectric starts MainActivity and this
// class, as the Dart side, drives the "vpn" channel through a permission grant, then prints what it saw.
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.apex.vpn.MainActivity
import com.apex.vpn.services.ApexVpnService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.TunnelExecutor

@RunWith(RobolectricTestRunner::class)
class VpnExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The app's connect step records that the user wants the tunnel.
        app.getSharedPreferences("apex_vpn_state", Context.MODE_PRIVATE).edit().putBoolean("should_run", true).commit()
        // The system's part: bindService reaches this service.
        val service = Robolectric.buildService(ApexVpnService::class.java).create().get()
        val intent = Intent(app, ApexVpnService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, ApexVpnService::class.java), service.onBind(intent),
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger

        fun settle() {
            TunnelExecutor.executor.submit {}.get()
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun send(method: String, arguments: Any? = null) {
            val reply = dart.send("vpn", method, arguments)
            while (!reply.answered) settle()
            settle()
            val answer = if (!reply.implemented) "not implemented" else reply.errorCode?.let { "error $it" } ?: reply.value
            println("$method -> $answer")
        }

        send("hasUsableIpv6")
        send("start", mapOf("data" to """{"enable":true,"mtu":1500,"stack":"system","ipv4Address":"172.19.0.1/30"}"""))
        val dialog = shadowOf(activity).nextStartedActivityForResult
        println("consent dialog started (request ${dialog.requestCode}); the user allows it")
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, null)
        settle()
        send("setCoreIpv6", mapOf("enable" to true))
        send("stop")
        dart.sent.forEach { println("to Dart: ${it.method} ${it.arguments}") }
    }
}
