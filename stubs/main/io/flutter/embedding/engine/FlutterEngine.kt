// Stand-in for the Flutter embedding's FlutterEngine: its Dart executor's messenger and the plugin registry.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val plugins = Plugins()

    /** Detaches every plugin, as the engine does when its activity goes. */
    fun destroy() = plugins.removeAll()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    inner class Plugins {
        private val added = ArrayList<FlutterPlugin>()
        private val binding = FlutterPlugin.FlutterPluginBinding(dartExecutor.binaryMessenger)

        fun add(plugin: FlutterPlugin) {
            added.add(plugin)
            plugin.onAttachedToEngine(binding)
        }

        fun removeAll() {
            added.forEach { it.onDetachedFromEngine(binding) }
            added.clear()
        }
    }
}
