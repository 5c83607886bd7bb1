/*
 * Sets the shared AppVariables.speechEnabled flag to whether text-to-speech initialization
 * reported success.
 */
package app.tts;

import android.speech.tts.TextToSpeech;

import com.lorronia.bxla.AppVariables;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    @Override
    public void onInit(final int initStatus) {
        AppVariables.speechEnabled = (initStatus == TextToSpeech.SUCCESS);
    }
}
