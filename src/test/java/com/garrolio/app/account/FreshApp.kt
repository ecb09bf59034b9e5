// Test set-up: the stand-ins with freshly seeded service data, and a new app process (no account,
// gateway or database singleton left by an earlier test of this JVM).
package com.garrolio.app.account

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import com.garrolio.app.data.GatewayDatabase
import com.garrolio.app.network.MobileGateway
import com.garrolio.app.util.PrefsManager
import com.garrolio.stubs.ServiceStub
import com.garrolio.stubs.StandIns
import kotlinx.coroutines.runBlocking

internal object FreshApp {
    const val EMAIL = "demo@garrolio.example"
    const val PASSWORD = "balise-2025"
    private var work: WorkManagerImpl? = null

    /** Starts the stand-ins, then points the app at a service of its own so other tests' edits don't show; [finish] ends it. */
    fun start(app: Context): ServiceStub {
        StandIns.start(app)
        val service = ServiceStub().start()
        PrefsManager(app).apply {
            accountBaseUrl = service.baseUrl
            relayBaseUrl = service.origin
            httpUrl = service.ingestUrl
            scanConsent = true
        }
        // Work is run by the tests themselves: a test WorkManager runs nothing whose constraints it isn't told are met.
        work = WorkManagerImpl.getInstance()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        restart()
        return service
    }

    /** Leaves the process as later tests expect it: their own stand-ins' URLs read afresh, the WorkManager they started with. */
    fun finish(service: ServiceStub) {
        service.stop()
        restart()
        WorkManagerImpl.setDelegate(work)
    }

    /** Forgets what only lives in memory, as a restart of the process does. */
    fun restart() {
        listOf(AccountServices::class.java to "instance", AccountServices::class.java to "apiInstance",
            MobileGateway::class.java to "instance", GatewayDatabase::class.java to "instance").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // The ViewModel factory keeps the first test's Application; a new process has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    fun signIn(app: Context): AccountRepository = AccountServices.repository(app).also {
        runBlocking { it.login(EMAIL, PASSWORD) }
        check(it.state.value.status == AccountStatus.CONNECTED) { it.state.value }
    }
}
