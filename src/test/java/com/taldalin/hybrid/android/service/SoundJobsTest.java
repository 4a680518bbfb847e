/*
 * Tests the page's sound calls, which keep two static players in NativeBaseMethod. playersTwo
 * wraps a MediaPlayer used by voice, voiceOnce and stop. player wraps a SoundPool used by
 * voicePrompts, voicePromptOnce and stopPlayer. The page resolves a bare file name against
 * www/static/voice under its files directory. The shadows are given the file's duration, so
 * looping and completion show up as the main looper is advanced. Stopping releases the player and
 * clears its static field.
 */
package com.taldalin.hybrid.android.service;

import android.media.MediaPlayer;

import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.android.NativeBaseMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundJobsTest {

    private MainActivity page;
    private String path;

    /** The main page, with ding.mp3 (300 ms) in the pages' voice folder. */
    @Before
    public void pageWithVoiceFile() throws Exception {
        // Both statics outlive a single test, so they are cleared here and each test starts with
        // no player.
        ReflectionHelpers.setStaticField(NativeBaseMethod.class, "playersTwo", null);
        ReflectionHelpers.setStaticField(NativeBaseMethod.class, "player", null);
        page = com.taldalin.hybrid.android.peripheral.Screens.openMain();
        File voice = new File(page.getFilesDir(), "www/static/voice/ding.mp3");
        voice.getParentFile().mkdirs();
        Files.write(voice.toPath(), new byte[]{'I', 'D', '3'});
        path = voice.getPath();
        // A duration of 300 ms with no preparation delay, so one play ends after 300 ms of looper
        // time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    private ShadowMediaPlayer mediaPlayer() {
        MediaPlayer mp = ((PlayersTwo) ReflectionHelpers.getStaticField(NativeBaseMethod.class, "playersTwo")).sp;
        // Shows the page resolved ding.mp3 to the file written in setup.
        assertEquals(DataSource.toDataSource(path), shadowOf(mp).getDataSource());
        return shadowOf(mp);
    }

    private ShadowSoundPool soundPool() {
        return shadowOf(((Player) ReflectionHelpers.getStaticField(NativeBaseMethod.class, "player")).sp);
    }

    /** voice loops the file until stop; voiceOnce plays it once and lets the player go. */
    @Test
    public void mediaPlayerSoundsLoopPlayOnceAndStop() throws Exception {
        Pages.call(page, "voice", "ding.mp3");
        ShadowMediaPlayer looping = mediaPlayer();
        assertTrue(looping.isReallyPlaying());
        // 700 ms covers more than two plays of 300 ms, so the player still playing means the loop
        // restarted.
        shadowOf(page.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(looping.isReallyPlaying());
        Pages.call(page, "stop");
        // END means the player was released, not just stopped.
        assertEquals(ShadowMediaPlayer.State.END, looping.getState());
        assertNull(ReflectionHelpers.getStaticField(NativeBaseMethod.class, "playersTwo"));

        Pages.call(page, "voiceOnce", "ding.mp3");
        ShadowMediaPlayer once = mediaPlayer();
        assertTrue(once.isReallyPlaying());
        // 400 ms passes the 300 ms end, after which a single play is released and reaches END.
        shadowOf(page.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(ShadowMediaPlayer.State.END, once.getState());
    }

    /**
     * A playback error ends the loop instead of restarting the failed player, and stop releases a player
     * whose stop throws, as a device's does in the error state.
     */
    @Test
    public void loopEndsOnErrorAndStopReleasesAFailedPlayer() throws Exception {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(300, 0);
        // The error fires 100 ms into playback, before the first end at 300 ms.
        info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
        Pages.call(page, "voice", "ding.mp3");
        ShadowMediaPlayer looping = mediaPlayer();
        shadowOf(page.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertFalse(looping.isReallyPlaying());

        PlayersTwo players = new PlayersTwo();
        // Assigned straight to sp, bypassing the page, so only PlayersTwo.stop is exercised.
        MediaPlayer failed = players.sp = new MediaPlayer() {
            @Override
            public void stop() {
                throw new IllegalStateException();
            }
        };
        players.stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(failed).getState());
    }

    /** voicePrompts loops the loaded sample, voicePromptOnce plays it once, stopPlayer releases the pool. */
    @Test
    public void soundPoolPromptsLoopPlayOnceAndStop() throws Exception {
        Pages.call(page, "voicePrompts", "ding.mp3");
        // Reports the sample as loaded; the play request is checked after this.
        soundPool().notifyPathLoaded(path, true);
        // A loop value of -1 repeats without end; the value 0 below plays once.
        assertEquals(-1, soundPool().getPathPlaybacks(path).get(0).loop);
        Pages.call(page, "stopPlayer");
        assertNull(ReflectionHelpers.getStaticField(NativeBaseMethod.class, "player"));

        Pages.call(page, "voicePromptOnce", "ding.mp3");
        soundPool().notifyPathLoaded(path, true);
        assertEquals(0, soundPool().getPathPlaybacks(path).get(0).loop);
        // a later prompt plays too, without stopPlayer in between
        String dong = new File(new File(path).getParent(), "dong.mp3").getPath();
        Pages.call(page, "voicePromptOnce", "dong.mp3");
        soundPool().notifyPathLoaded(dong, true);
        assertEquals(1, soundPool().getPathPlaybacks(dong).size());
    }
}
