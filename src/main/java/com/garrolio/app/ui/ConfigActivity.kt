/*
 * Edits the local gateway settings kept by PrefsManager: the push interval, the HTTP target and
 * the MQTT broker. onCreate fills the fields from the stored values; the save button writes them
 * back and closes the screen. A number that does not parse, or an interval below one second, keeps
 * the stored value.
 */
package com.garrolio.app.ui

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.garrolio.app.R
import com.garrolio.app.databinding.ActivityConfigBinding
import com.garrolio.app.ui.components.GeoUi
import com.garrolio.app.util.PrefsManager

class ConfigActivity : AppCompatActivity() {
    private lateinit var binding: ActivityConfigBinding
    private lateinit var prefs: PrefsManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityConfigBinding.inflate(layoutInflater)
        setContentView(binding.root)
        GeoUi.brandInsets(this, binding.configRoot, true)
        prefs = PrefsManager(this)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.etInterval.setText(prefs.intervalSeconds.toString())
        binding.switchHttp.isChecked = prefs.httpEnabled
        binding.etHttpUrl.setText(prefs.httpUrl)
        binding.switchMqtt.isChecked = prefs.mqttEnabled
        binding.etMqttHost.setText(prefs.mqttHost)
        binding.etMqttPort.setText(prefs.mqttPort.toString())
        binding.etMqttUsername.setText(prefs.mqttUsername)
        binding.etMqttPassword.setText(prefs.mqttPassword)
        binding.etMqttTopic.setText(prefs.mqttTopic)
        binding.switchMqttTls.isChecked = prefs.mqttTls
        binding.btnSave.setOnClickListener { save() }
    }

    private fun save() {
        prefs.intervalSeconds = binding.etInterval.text?.toString()?.trim()?.toIntOrNull()?.takeIf { it > 0 } ?: prefs.intervalSeconds
        prefs.httpEnabled = binding.switchHttp.isChecked
        prefs.httpUrl = binding.etHttpUrl.text?.toString()?.trim().orEmpty()
        prefs.mqttEnabled = binding.switchMqtt.isChecked
        prefs.mqttHost = binding.etMqttHost.text?.toString()?.trim().orEmpty()
        prefs.mqttPort = binding.etMqttPort.text?.toString()?.trim()?.toIntOrNull()?.takeIf { it in 1..65535 } ?: prefs.mqttPort
        prefs.mqttUsername = binding.etMqttUsername.text?.toString().orEmpty()
        prefs.mqttPassword = binding.etMqttPassword.text?.toString().orEmpty()
        prefs.mqttTopic = binding.etMqttTopic.text?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: prefs.mqttTopic
        prefs.mqttTls = binding.switchMqttTls.isChecked
        Toast.makeText(this, R.string.saved_ok, Toast.LENGTH_SHORT).show()
        finish()
    }
}
