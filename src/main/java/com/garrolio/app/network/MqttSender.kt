/*
 * Publishes a text value to an MQTT broker through a HiveMQ MQTT 3 async client that is kept
 * between calls while host and port stay the same. publish rejects a blank host, then either
 * reuses the stored client or drops it and builds a new one. A new client connects, with optional
 * TLS and username/password auth, before handing off to doPublish. doPublish sends at QoS 1 and
 * reports through onResult. disconnect resets the shared client, host and port fields, so the next
 * publish always builds a fresh client. Results arrive on MQTT callback threads, not on the
 * caller's thread.
 */
package com.garrolio.app.network

import android.util.Log
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient
import com.hivemq.client.mqtt.mqtt3.Mqtt3Client
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * Envoi d'une valeur vers un broker MQTT. Conserve la connexion d'un envoi au
 * suivant lorsque la configuration broker (hôte et port) est stable.
 */
class MqttSender {
    private var client: Mqtt3AsyncClient? = null
    private var connectedHost: String? = null
    private var connectedPort: Int = -1

    /**
     * Publie [payload] sur [topic] via le broker [host]:[port]. On connecte a la
     * demande (ou on reutilise la connexion existante) et on publie en QoS 1.
     * [onResult] recoit le statut sur le thread de rappel MQTT.
     */
    fun publish(
        host: String,
        port: Int,
        username: String,
        password: String,
        useTls: Boolean,
        topic: String,
        payload: String,
        onResult: (ok: Boolean, detail: String) -> Unit,
    ) {
        if (host.isBlank()) {
            onResult(false, "Hôte MQTT vide")
            return
        }
        val existing = client
        // Only host and port decide reuse, so changing the credentials or the TLS flag alone keeps
        // the current client and its original settings.
        if (existing != null && connectedHost == host && connectedPort == port) {
            doPublish(existing, topic, payload, onResult)
            return
        }
        // Closes and forgets any client for another broker before the replacement is stored in the
        // shared fields.
        disconnect()
        // A random UUID suffix gives every new client a distinct MQTT client identifier.
        val newClient = Mqtt3Client.builder()
            .identifier("garrolio-" + UUID.randomUUID())
            .serverHost(host)
            .serverPort(port)
            .apply { if (useTls) sslWithDefaultConfig() }
            .buildAsync()
        client = newClient
        connectedHost = host
        connectedPort = port
        val connect = newClient.connectWith()
        // A blank username connects without authentication, and the password is then ignored.
        if (username.isNotBlank()) {
            connect.simpleAuth()
                .username(username)
                .password(password.toByteArray(StandardCharsets.UTF_8))
                .applySimpleAuth()
        }
        // Publishing waits for the connect future, so a failed connection reports an error through
        // onResult and nothing is sent. The failed client is dropped, so the next publish builds
        // a new one.
        connect.send().whenComplete { _, error ->
            if (error != null) {
                Log.w(TAG, "Echec connexion MQTT: ${error.message}")
                if (client === newClient) disconnect()
                onResult(false, "Connexion MQTT échouée: ${error.message}")
            } else {
                doPublish(newClient, topic, payload, onResult)
            }
        }
    }

    private fun doPublish(
        mqttClient: Mqtt3AsyncClient,
        topic: String,
        payload: String,
        onResult: (Boolean, String) -> Unit,
    ) {
        // At-least-once delivery means the broker acknowledges the message, but the message may
        // arrive more than once.
        mqttClient.publishWith()
            .topic(topic)
            .qos(MqttQos.AT_LEAST_ONCE)
            .payload(payload.toByteArray(StandardCharsets.UTF_8))
            .send()
            .whenComplete { _, error ->
                if (error != null) {
                    Log.w(TAG, "Echec publication MQTT: ${error.message}")
                    onResult(false, "Publication échouée: ${error.message}")
                } else {
                    onResult(true, "Publié sur $topic")
                }
            }
    }

    fun disconnect() {
        // Any exception from closing is logged and swallowed, so the fields below are always
        // reset.
        try { client?.disconnect() } catch (e: Exception) {
            Log.w(TAG, "Erreur déconnexion MQTT: ${e.message}")
        }
        client = null
        connectedHost = null
        connectedPort = -1
    }

    companion object { private const val TAG = "MqttSender" }
}
