// Stands in for every outside host of a run: starts the service/relay/upload stand-in, the MQTT broker and the keystore provider, and points the app's settings at them.
package com.garrolio.stubs

import android.content.Context
import com.garrolio.app.util.PrefsManager

object StandIns {
    /** Account API, guest relay and custom upload endpoint; null until [start]. */
    var service: ServiceStub? = null
        private set
    var broker: MqttBrokerStub? = null
        private set

    /**
     * Starts what is not running yet (once per JVM/sandbox) and writes the endpoints into the app's
     * settings for [context]; call it before anything touches AccountServices, which keeps the base
     * URL it read first.
     */
    @Synchronized
    fun start(context: Context): StandIns = apply {
        AndroidKeyStoreStub.install()
        val service = this.service ?: ServiceStub().start().also { this.service = it }
        val broker = this.broker ?: MqttBrokerStub().start().also { this.broker = it }
        PrefsManager(context).apply {
            accountBaseUrl = service.baseUrl
            relayBaseUrl = service.origin
            httpUrl = service.ingestUrl
            httpEnabled = true
            mqttHost = broker.host
            mqttPort = broker.port
            mqttEnabled = true
        }
    }

    @Synchronized
    fun stop() {
        service?.stop()
        broker?.stop()
        service = null
        broker = null
    }
}
