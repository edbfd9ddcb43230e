// Stand-in for the TUN device: under Robolectric VpnService.Builder.establish() returns null, so this shadow
// hands back a real ParcelFileDescriptor (a temporary file) in the device's place.
package tunnel

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @Implementation
    protected fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File.createTempFile("tun", null).apply { deleteOnExit() },
        ParcelFileDescriptor.MODE_READ_WRITE,
    )
}
