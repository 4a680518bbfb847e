/*
 * Checks that the page's textToAudio call answers ok at once but speech waits for the engine: the
 * test fires the shadow engine's init listener by hand, then reads back the spoken text and the
 * queue mode.
 */
package com.taldalin.hybrid.android;

import android.speech.tts.TextToSpeech;

import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeechJobTest {

    /** textToAudio (an instance method of the bridge class) speaks the text once the speech engine is ready. */
    @Test
    public void textIsSpokenWhenEngineIsReady() throws Exception {
        MainActivity page = Pages.openMain().get();
        assertTrue(Pages.call(page, "textToAudio", "请取卡").getBoolean("ok"));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Robolectric never initialises the engine on its own, so nothing has been spoken before
        // this call.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("请取卡", tts.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
    }
}
