/*
 * Robolectric tests of the launcher MainActivity and BackMusicService, covering the play button's
 * click sound, the delayed start of GraffitiActivity and the music codes the activities send.
 * ActivityControllers drive the lifecycle. Robolectric only records the services the activities
 * start, so musicCodes drains those records, and the service is built and fed the same codes by
 * hand to see what each code does to its player. The private fields clickSound and player are read
 * by reflection, so renaming them breaks these tests.
 */
package com.Brarevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;

import com.Brarevio.Util.BackMusicService;
import com.awesomephotoworld.GraffitiTShirtDesigner.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class LauncherTest extends AppTestBase {

    /**
     * Drains every service start recorded since the last call, so each call sees only newer
     * starts. Each start must target BackMusicService, and a start without a music extra is
     * collected as 0.
     */
    private static List<Integer> musicCodes() {
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> codes = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals(BackMusicService.class.getName(), intent.getComponent().getClassName());
            codes.add(intent.getIntExtra("music", 0));
        }
        return codes;
    }

    @Test
    public void playSoundsThenSpinsAndOpensTheEditor() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(R.id.buttonPlay).performClick();

        // This is read before any wait, so the click sound must already be playing when
        // performClick returns.
        MediaPlayer click = ReflectionHelpers.getField(launcher, "clickSound");
        assertTrue(click.isPlaying());
        // The wait is split into 499 and then 1, which pins the editor's start to the 500th step:
        // nothing has started at 499, and GraffitiActivity has started one step later.
        idle(499);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        idle(1);
        assertEquals(GraffitiActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(((AnimationDrawable) launcher.findViewById(R.id.buttonPlay).getBackground()).isRunning());
    }

    @Test
    public void eachResumeReleasesTheClickSoundBeforeMakingOne() {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        MediaPlayer first = ReflectionHelpers.getField(launcher.get(), "clickSound");
        launcher.pause().resume();
        // END is the shadow state after release, so the resume discarded the earlier player; the
        // click then plays the one that resume made.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        launcher.get().findViewById(R.id.buttonPlay).performClick();
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(launcher.get(), "clickSound")).isPlaying());
    }

    @Test
    public void musicPlaysOnResumePausesAndStops() {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(List.of(1), musicCodes());
        // The service is built here and given start ids 1 to 4, one for each code the launcher is
        // expected to send.
        ServiceController<BackMusicService> service = Robolectric.buildService(BackMusicService.class,
                new Intent().putExtra("music", 1)).create().startCommand(0, 1);
        MediaPlayer player = ReflectionHelpers.getField(service.get(), "player");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        launcher.pause();
        assertEquals(List.of(2), musicCodes());
        // Code 2 pauses and code 1 resumes the very player object read above, so neither code
        // makes a new player.
        service.withIntent(new Intent().putExtra("music", 2)).startCommand(0, 2);
        assertFalse(player.isPlaying());
        service.withIntent(new Intent().putExtra("music", 1)).startCommand(0, 3);
        assertTrue(player.isPlaying());

        launcher.stop();
        assertEquals(List.of(3), musicCodes());
        service.withIntent(new Intent().putExtra("music", 3)).startCommand(0, 4);
        assertNull(ReflectionHelpers.getField(service.get(), "player"));
    }

    @Test
    public void musicStaysSilentWhileSoundIsOff() {
        // commit writes synchronously, so the sound-off flag is stored before the service starts;
        // with it off, code 1 creates no player.
        RuntimeEnvironment.getApplication().getSharedPreferences("UDATA", 0).edit().putBoolean("soundOn", false).commit();
        BackMusicService service = Robolectric.buildService(BackMusicService.class,
                new Intent().putExtra("music", 1)).create().startCommand(0, 1).get();
        assertNull(ReflectionHelpers.getField(service, "player"));
    }

    @Test
    public void movingBetweenTheAppsScreensSendsOnlyPlay() {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        launcher.get().findViewById(R.id.buttonPlay).performClick();
        idle(500);
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        // The launcher pauses before the editor's setup and stops after it, the order Android uses
        // when one activity opens another.
        launcher.pause();
        ActivityController<GraffitiActivity> editor = Robolectric.buildActivity(GraffitiActivity.class, next).setup();
        launcher.stop();
        editor.get().findViewById(R.id.btnSelectPattern).performClick();
        editor.pause().stop();
        // Only code 1 is expected. None of these pauses or stops, nor opening the pattern picker,
        // may send code 2 or 3 while the user stays within the app's screens.
        assertEquals(List.of(1, 1, 1), musicCodes());
    }
}
