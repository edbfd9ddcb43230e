package com.apex.vpn.models

/** The "start" call's options, read by Gson from its JSON. Addresses carry a prefix, e.g. 172.19.0.1/30. */
data class VpnOptions(
    val enable: Boolean = false,
    val mtu: Int? = null,
    val stack: String? = null,
    val ipv4Address: String? = null,
    val ipv6Address: String? = null,
)
