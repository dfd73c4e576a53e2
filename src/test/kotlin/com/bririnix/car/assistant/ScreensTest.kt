/*
 * Inflates the main screen, the settings dialog and the floating overlay, each through its
 * generated view binding and under the theme that screen uses, and checks that one known view in
 * each carries its expected id. Each inflater wraps the Robolectric application in a
 * ContextThemeWrapper, so the layouts inflate with that theme's attributes available.
 */
package com.bririnix.car.assistant

import android.view.LayoutInflater
import androidx.appcompat.view.ContextThemeWrapper
import com.bririnix.car.assistant.databinding.ActivityMainBinding
import com.bririnix.car.assistant.databinding.DialogSettingsBinding
import com.bririnix.car.assistant.databinding.OverlayFloatingBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private fun inflater(theme: Int) =
        LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme))

    @Test
    fun theThreeScreensInflateThroughTheirBindings() {
        val main = ActivityMainBinding.inflate(inflater(R.style.Theme_Loki))
        val settings = DialogSettingsBinding.inflate(inflater(R.style.Theme_Loki_Dialog))
        val overlay = OverlayFloatingBinding.inflate(inflater(R.style.Theme_Loki_Transparent))
        assertEquals(R.id.tvStatus, main.tvStatus.id)
        assertEquals(R.id.switchElevenLabs, settings.switchElevenLabs.id)
        assertEquals(R.id.transcriptPanel, overlay.transcriptPanel.id)
    }
}
