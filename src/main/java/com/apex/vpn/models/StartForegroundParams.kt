/*
 * The title and text of a foreground notification, carried as one value.
 */
package com.apex.vpn.models

data class StartForegroundParams(val title: String, val content: String)
