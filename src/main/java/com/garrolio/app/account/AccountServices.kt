/*
 * Lazily builds one process-wide account stack (a cookie-backed HTTP client, one
 * GeoBeaconsAccountApi and an AccountRepository) and hands out views over that single API. Every
 * accessor first calls repository(context). On first use that runs create, which sets apiInstance,
 * so the later !! dereferences hold. Record changes are broadcast through a shared flow to whoever
 * is collecting at that moment.
 */
package com.garrolio.app.account

import android.content.Context
import com.garrolio.app.beacons.ClientBeaconsApi
import com.garrolio.app.beacons.ClientGeolocationApi
import com.garrolio.app.catalog.ClientCatalogApi
import com.garrolio.app.dashboard.ClientDashboardApi
import com.garrolio.app.records.MaterialCreationApi
import com.garrolio.app.records.MaterialCreationHttpApi
import com.garrolio.app.records.RecordApi
import com.garrolio.app.records.RecordChange
import com.garrolio.app.records.RecordHttpApi
import com.garrolio.app.util.PrefsManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

object AccountServices {
    /**
     * There is no replay, so a change emitted while nobody collects is lost. If collectors fall
     * more than 16 items behind, tryEmit fails and recordChanged silently drops the change.
     */
    private val changes = MutableSharedFlow<RecordChange>(extraBufferCapacity = 16)
    val recordChanges: SharedFlow<RecordChange> = changes.asSharedFlow()
    /**
     * SupervisorJob keeps one failed restore from cancelling the scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Volatile so the unlocked first check in repository sees a fully published value from another
     * thread.
     */
    @Volatile private var instance: AccountRepository? = null
    @Volatile private var apiInstance: GeoBeaconsAccountApi? = null

    fun recordChanged(change: RecordChange) {
        changes.tryEmit(change)
    }

    /**
     * Each call wraps the shared API in a new RecordHttpApi.
     */
    fun recordApi(context: Context): RecordApi {
        repository(context)
        return RecordHttpApi(apiInstance!!)
    }

    fun materialCreationApi(context: Context): MaterialCreationApi {
        repository(context)
        return MaterialCreationHttpApi(apiInstance!!)
    }

    fun repository(context: Context): AccountRepository =
        instance ?: synchronized(this) {
            // The second check inside the lock stops two threads that both passed the first check
            // from creating two stacks. applicationContext keeps the singleton from holding on to
            // an Activity.
            instance ?: create(context.applicationContext).also { instance = it }
        }

    fun restore(context: Context) {
        val accountRepository = repository(context)
        // Returns at once; the restore itself runs later on the main dispatcher.
        scope.launch { accountRepository.restore() }
    }

    fun beaconsApi(context: Context): ClientBeaconsApi {
        repository(context)
        return ClientGeolocationApi(apiInstance!!)
    }

    fun dashboardApi(context: Context): ClientDashboardApi {
        repository(context)
        // Returns the same shared object that catalogApi returns.
        return apiInstance!!
    }

    fun catalogApi(context: Context): ClientCatalogApi {
        repository(context)
        return apiInstance!!
    }

    internal fun mobileGatewayApi(context: Context): GeoBeaconsAccountApi {
        repository(context)
        return apiInstance!!.captureSession()
    }

    private fun create(context: Context): AccountRepository {
        val baseUrl = PrefsManager(context).accountBaseUrl.toHttpUrl()
        val cookies = AccountCookies(
            origin = baseUrl,
            store = EncryptedAccountSessionStore(context),
        )
        val client = OkHttpClient.Builder()
            .cookieJar(cookies)
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
        val api = GeoBeaconsAccountApi(baseUrl, client)
        // This write happens before repository stores the result in instance, so any thread that
        // sees instance non-null also sees apiInstance.
        apiInstance = api
        return AccountRepository(api, cookies)
    }
}
