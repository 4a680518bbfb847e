/*
 * Drives audio recording from the web page in two ways. One is the recording screen, opened as a
 * boomerang page, whose record, play and return buttons are clicked. The other is the
 * startOrStopAudioClip call, whose answer code is 200 on success and 555 on refusal. Each
 * recording lands in AFApplication.APP_DATA under the requested name, and the test fills that file
 * itself. The recorder singleton in AudioClipManager is cleared before every test, so a running
 * recording cannot carry into the next one.
 */
package com.taldalin.hybrid.android.peripheral;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.widget.Button;

import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.R;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.util.AudioClipManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static com.taldalin.hybrid.android.peripheral.Screens.back;
import static com.taldalin.hybrid.android.peripheral.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioClipJobsTest {

    /** The recorder singleton outlives a test. */
    @Before
    public void noRecording() {
        // Without this, a recording left running would make the first start in the next test
        // answer 555, as a second start does below.
        ReflectionHelpers.setStaticField(AudioClipManager.class, "instance", null);
    }

    private static int clip(MainActivity page, String file, String state) throws Exception {
        // The bridge answer wraps the result under value; only its numeric code is compared.
        return Pages.call(page, "startOrStopAudioClip", file, state).getJSONObject("value").getInt("code");
    }

    /** The microphone's output: Robolectric's recorder writes nothing, so the test writes the recording where it points. */
    private static void speak(String path) throws Exception {
        Files.write(new File(path).toPath(), new byte[]{'#', '!', 'A', 'M', 'R'});
    }

    /** AudioClipActivity: record, stop, play back, return; the clip's URL reaches the page. */
    @Test
    public void recordedClipPlaysBackAndItsUrlReachesPage() throws Exception {
        MainActivity page = Screens.openMain();
        // The screen takes requestCode 9 and the callback template from param, and later fills %s
        // with the clip's file URL, as the final assertion shows.
        Pages.call(page, "_open_a_page", new JSONObject().put("type", "boomerang").put("page", AudioClipActivity.class.getName())
                .put("param", new JSONObject().put("file", "a1.amr").put("callback", "javascript:onAudio('%s')").put("requestCode", 9)));
        AudioClipActivity screen = open(page, AudioClipActivity.class);
        Button record = screen.findViewById(R.id.btnRecord);
        Button play = screen.findViewById(R.id.btnPlay);
        String path = AFApplication.APP_DATA + "a1.amr";

        record.performClick();
        // The recorder is read from the screen's mRecorder field only after the first click, since
        // recording starts there.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(screen, "mRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(path, recorder.getOutputPath());
        // Play stays disabled until the recording has stopped.
        assertFalse(play.isEnabled());
        speak(path);
        record.performClick();
        // The label returns to the idle text without the test's help, so the loop sleeps and
        // drains the main looper for at most 100 rounds of 100 ms, about ten seconds.
        for (int i = 0; i < 100 && !"开始录音".equals(record.getText().toString()); i++) {
            Thread.sleep(100);
            Pages.idle();
        }
        assertEquals("开始录音", record.getText().toString());
        assertTrue(play.isEnabled());

        // The shadow player gets a 500 ms clip for this path; idling 600 ms below runs past its
        // end, so the completion restores the play label.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(500, 0));
        play.performClick();
        Pages.idle();
        assertEquals("停止放音", play.getText().toString());
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("放音", play.getText().toString());

        screen.findViewById(R.id.btnReturn).performClick();
        back(page, screen);
        assertEquals("javascript:onAudio('file://" + path + "')", Pages.lastScript(page));
    }

    /**
     * Closing the screen while recording releases the recorder; a recorder that cannot start (microphone
     * denied) gives the buttons back; a param with no file closes the screen.
     */
    @Test
    public void abandonedFailedOrUnnamedRecordingEndsCleanly() throws Exception {
        MainActivity page = Screens.openMain();
        Pages.call(page, "_open_a_page", new JSONObject().put("type", "boomerang").put("page", AudioClipActivity.class.getName())
                .put("param", new JSONObject().put("file", "a6.amr").put("callback", "javascript:onAudio('%s')").put("requestCode", 9)));
        // The same start intent builds two screens below, one abandoned mid-recording and one with
        // a failing recorder.
        Intent start = Screens.request(page);
        ActivityController<AudioClipActivity> c = Robolectric.buildActivity(AudioClipActivity.class, start).setup();
        c.get().findViewById(R.id.btnRecord).performClick();
        MediaRecorder recording = ReflectionHelpers.getField(c.get(), "mRecorder");
        // The full teardown while still recording must leave the recorder released.
        c.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recording).getState());

        AudioClipActivity screen = Robolectric.buildActivity(AudioClipActivity.class, start).setup().get();
        // The stub replaces the screen's recorder before the first click: setAudioSource throws,
        // so recording never starts, and stop throws too in case the screen tries to stop it.
        ReflectionHelpers.setField(screen, "mRecorder", new MediaRecorder() {
            @Override
            public void setAudioSource(int source) {
                throw new RuntimeException("setAudioSource failed.");
            }

            @Override
            public void stop() {
                throw new IllegalStateException();
            }
        });
        Button record = screen.findViewById(R.id.btnRecord);
        record.performClick();
        // Up to 50 rounds of 100 ms let the failure reach the main thread and the record label
        // reset.
        for (int i = 0; i < 50 && !"开始录音".equals(record.getText().toString()); i++) {
            Thread.sleep(100);
            Pages.idle();
        }
        // An enabled return button shows the screen gave its buttons back after the failure.
        assertTrue(screen.findViewById(R.id.btnReturn).isEnabled());

        // A param with no file key makes the screen finish during setup.
        assertTrue(Robolectric.buildActivity(AudioClipActivity.class, new Intent().putExtra("param", "{}")).setup().get().isFinishing());
    }

    /** startOrStopAudioClip: start, stop (file kept), start, stop and delete (file gone). */
    @Test
    public void pageStartsStopsAndDeletesRecording() throws Exception {
        MainActivity page = Screens.openMain();
        assertEquals(200, clip(page, "a2.amr", "开始录音"));
        speak(AFApplication.APP_DATA + "a2.amr");
        assertEquals(200, clip(page, "a2.amr", "停止录音"));
        assertTrue(new File(AFApplication.APP_DATA + "a2.amr").exists());

        assertEquals(200, clip(page, "a3.amr", "开始录音"));
        speak(AFApplication.APP_DATA + "a3.amr");
        // The third state stops the recorder and deletes the file, unlike the plain stop above.
        assertEquals(200, clip(page, "a3.amr", "停止并删除录音"));
        assertFalse(new File(AFApplication.APP_DATA + "a3.amr").exists());
    }

    /** 555 for a name leaving the folder, a second start, or a stop with nothing recording. */
    @Test
    public void refusedRecordingsAnswer555() throws Exception {
        MainActivity page = Screens.openMain();
        // The parent-folder step in the name is refused before any recording starts, so the stop
        // just after also finds nothing recording.
        assertEquals(555, clip(page, "../a4.amr", "开始录音"));
        assertEquals(555, clip(page, "a4.amr", "停止录音"));
        assertEquals(200, clip(page, "a4.amr", "开始录音"));
        // a4 is still recording, so a start under another name is refused.
        assertEquals(555, clip(page, "a5.amr", "开始录音"));
        assertEquals(200, clip(page, "a4.amr", "停止并删除录音"));
    }
}
