/*
 * Checks ServiceState's rules for its state file in noBackupFilesDir: a missing file or blank
 * content reads as STOPPED, content is trimmed before use, setRunning(true) stores CONNECTING, and
 * ERROR does not count as running.
 */
package com.solsator.proxywrapper

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServiceStateTest {
    @Test
    fun stateFileRules() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("STOPPED", ServiceState.getState(app)) // no file yet
        // Surrounding spaces and the newline test that the content is trimmed before it is
        // compared.
        File(app.noBackupFilesDir, "proxy_service_state").writeText(" CONNECTED\n")
        assertTrue(ServiceState.isRunning(app))
        ServiceState.setRunning(app, true)
        assertEquals("CONNECTING", ServiceState.getState(app))
        assertTrue(ServiceState.isRunning(app))
        ServiceState.setState(app, "ERROR")
        assertFalse(ServiceState.isRunning(app))
        ServiceState.setState(app, "  ")
        assertEquals("STOPPED", ServiceState.getState(app))
    }
}
