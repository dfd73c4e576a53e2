/*
 * Drives the settings dialog and the floating overlay through the running activity, using the
 * AppRig helpers for launching, the activity controller, queued relay replies and the log. The
 * first test opens the dialog from the settings button and checks the values it shows. It then
 * checks that an empty access key keeps the dialog open, that saved values appear again on
 * reopening, and that the new key and switches reach the relay request and the spoken reply. The
 * second test stops the activity and checks that the overlay window appears only once drawing over
 * other apps is allowed, and that it shows the transcript. It also checks that the overlay's exit
 * button removes it, that its settings button brings MainActivity back with the dialog open, and
 * that starting the activity removes the overlay.
 */
package com.bririnix.car.assistant

import android.hardware.camera2.CameraManager
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.bririnix.car.assistant.databinding.DialogSettingsBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class SettingsOverlayTest : AppRig() {

    private fun openSettings(button: View): Pair<AlertDialog, DialogSettingsBinding> {
        button.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The binding is rebuilt from the parent of the access-key field, taken as the root of the
        // settings layout, so bind() can look up the other views beneath it.
        return dialog to DialogSettingsBinding.bind(dialog.findViewById<View>(R.id.etAccessKey)!!.parent as View)
    }

    @Test
    fun settingsAreSavedShownAgainAndTakeEffect() {
        // One fake camera with id "0" is registered before launch, so each camera spinner lists
        // "Auto" and then "0", as checked below.
        shadowOf(app.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        launch()
        var (dialog, s) = openSettings(activity.findViewById(R.id.btnSettings))
        // With nothing saved yet, the key field starts from the build's secret.
        assertEquals(BuildConfig.LOKI_SECRET, s.etAccessKey.text.toString())
        assertEquals(app.getString(R.string.setting_location_granted), s.tvLocationStatus.text)
        assertEquals(listOf("Auto", "0"), (0 until s.spinnerRearCamera.count).map { s.spinnerRearCamera.getItemAtPosition(it) })
        s.etAccessKey.setText("")
        // An empty key is refused: pressing the positive button leaves the dialog showing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        s.etAccessKey.setText("settings-key")
        s.switchAutoStart.isChecked = false
        s.switchBackendStt.isChecked = true
        s.switchElevenLabs.isChecked = false
        // Position 1 is camera "0", since position 0 is "Auto".
        s.spinnerFrontCamera.setSelection(1)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(app.getString(R.string.status_tap_to_wake), activity.findViewById<android.widget.TextView>(R.id.tvStatus).text)

        s = openSettings(activity.findViewById(R.id.btnSettings)).second
        assertEquals("settings-key", s.etAccessKey.text.toString())
        assertEquals(listOf(false, true, false), listOf(s.switchAutoStart, s.switchBackendStt, s.switchElevenLabs).map { it.isChecked })
        assertEquals("0", s.spinnerFrontCamera.selectedItem)
        assertEquals("Auto", s.spinnerRearCamera.selectedItem)

        replyText("Quiet voice.")
        driverSays("hello")
        // The saved key, not the build secret, must be the X-Loki-Secret header of the next relay
        // request.
        assertEquals("settings-key", nextRequest().getHeader("X-Loki-Secret"))
        waitFor { log().contains("Loki: Quiet voice.") }
        // With the ElevenLabs switch off, the reply is expected to be spoken by the platform
        // TextToSpeech.
        assertEquals("Quiet voice.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun overlayFloatsWhileStoppedWhenAllowedAndExitRemovesIt() {
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // The overlay is found among the window manager's added views as the one that holds the
        // transcript panel.
        fun overlay() = windows.views.firstOrNull { it.findViewById<View>(R.id.transcriptPanel) != null }
        launch()
        replyText("On my way.")
        driverSays("hello")
        waitFor { log().contains("Loki: On my way.") }

        controller.pause().stop()
        // Without the draw-over-apps permission, stopping adds no overlay.
        assertEquals(null, overlay())
        controller.restart().start().resume()

        ShadowSettings.setCanDrawOverlays(true)
        controller.pause().stop()
        val floating = overlay()!!
        assertTrue(floating.findViewById<android.widget.TextView>(R.id.tvLog).text.contains("On my way."))
        floating.findViewById<View>(R.id.btnExit).performClick()
        assertEquals(null, overlay())

        controller.restart()
        controller.pause().stop()
        overlay()!!.findViewById<View>(R.id.btnSettings).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Starting the activity again is expected to remove the overlay.
        controller.start()
        assertEquals(null, overlay())
    }
}
