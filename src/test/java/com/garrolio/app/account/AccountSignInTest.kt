/*
 * Signs in with the seed account through the account repository and checks how the session carries
 * across a simulated process restart, made by FreshApp.restart clearing the in-memory singletons.
 * A successful login leaves a session that a new repository shows as CHECKING until restore()
 * confirms it; a wrong password leaves only an error in memory and nothing behind after a restart.
 */
package com.garrolio.app.account

import com.garrolio.stubs.ServiceStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountSignInTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceStub
    private val seedAccount = ClientAccount("5f0c1a2e-7b3d-4e8a-9c61-2d4f8a0b1c01", 101, "Garrolio Démo", "Pacific/Tahiti")

    @Before fun start() { service = FreshApp.start(app) }
    @After fun stop() = FreshApp.finish(service)

    @Test
    fun seedLoginConnectsAndTheSessionSurvivesARestart() = runBlocking {
        val repository = AccountServices.repository(app)
        // Blanks around the e-mail address still give a successful login.
        repository.login("  ${FreshApp.EMAIL} ", FreshApp.PASSWORD)
        assertEquals(AccountState(AccountStatus.CONNECTED, seedAccount), repository.state.value)

        FreshApp.restart()
        val restarted = AccountServices.repository(app)
        // restart() cleared the singleton, so a new repository is built.
        assertNotSame(repository, restarted)
        // The new process reads the encrypted session: the cached account shows while it checks.
        assertEquals(AccountState(AccountStatus.CHECKING, seedAccount), restarted.state.value)
        restarted.restore()
        assertEquals(AccountState(AccountStatus.CONNECTED, seedAccount), restarted.state.value)
    }

    @Test
    fun wrongPasswordShowsInvalidCredentialsAndKeepsNoSession() = runBlocking {
        val repository = AccountServices.repository(app)
        // Only the password differs from FreshApp.PASSWORD.
        repository.login(FreshApp.EMAIL, "balise-2024")
        val state = repository.state.value
        // Every field other than error keeps its default value.
        assertEquals(AccountState(error = AccountError.INVALID_CREDENTIALS), state)
        // The error maps to a string resource whose French text is checked.
        assertEquals("Adresse e-mail ou mot de passe incorrect.", app.getString(AccountMessages.error(state.error!!)))

        FreshApp.restart()
        // The default state means nothing about the session was stored.
        assertEquals(AccountState(), AccountServices.repository(app).state.value)
    }
}
