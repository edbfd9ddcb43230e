// Stand-in for the Flutter embedding's BinaryMessenger (no registry serves Flutter). It plays the Dart side's link:
// send() delivers a call to the handler registered under that channel name and hands back its answer, and
// every call the plugin invokes towards Dart is kept in `sent`.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val sent = java.util.concurrent.CopyOnWriteArrayList<MethodCall>()

    /** The Dart side calls [method] on [channel]; the answer is read from the returned Reply. */
    fun send(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** What a handler answered, once it has: [answered] turns true on success, error or notImplemented. */
    class Reply : MethodChannel.Result {
        @Volatile var answered = false
        @Volatile var value: Any? = null
        @Volatile var errorCode: String? = null
        @Volatile var implemented = true

        override fun success(result: Any?) { value = result; answered = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode; value = errorMessage; answered = true
        }
        override fun notImplemented() { implemented = false; answered = true }
    }
}
