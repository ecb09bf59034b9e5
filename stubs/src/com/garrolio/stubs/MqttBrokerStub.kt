// Stands in for the MQTT broker at prefs.mqttHost:prefs.mqttPort (embedded moquette on 127.0.0.1).
package com.garrolio.stubs

import io.moquette.broker.Server
import io.moquette.broker.config.IConfig
import io.moquette.broker.config.MemoryConfig
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptPublishMessage
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList

class MqttBrokerStub {
    class Message(val topic: String, val payload: String, val clientId: String?)

    /** Every PUBLISH the broker received, oldest first (filled asynchronously by moquette). */
    val messages: MutableList<Message> = CopyOnWriteArrayList()
    val host = "127.0.0.1"
    private val server = Server()
    /** The port given to start, else a free one picked there (moquette reports the configured port, so 0 would not tell). */
    var port = 0
        private set

    private val interceptor = object : AbstractInterceptHandler() {
        override fun getID() = "stubs-publish-recorder"
        override fun onSessionLoopError(error: Throwable) = Unit
        override fun onPublish(message: InterceptPublishMessage) {
            messages += Message(message.topicName, message.payload.toString(Charsets.UTF_8), message.clientID)
            // The base class releases the payload buffer.
            super.onPublish(message)
        }
    }

    fun start(port: Int = ServerSocket(0, 1, InetAddress.getByName(host)).use { it.localPort }): MqttBrokerStub = apply {
        this.port = port
        val properties = Properties().apply {
            setProperty(IConfig.HOST_PROPERTY_NAME, host)
            setProperty(IConfig.PORT_PROPERTY_NAME, port.toString())
            setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "true")
            setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false")
            setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false")
        }
        server.startServer(MemoryConfig(properties), listOf(interceptor))
    }

    fun stop() = server.stopServer()
}
