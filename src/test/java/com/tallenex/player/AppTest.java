/*
 * Base of the tests: a fresh stand-in academy server (stubs/) for each test, with Api pointed at
 * it, and the host's part that the runner Start shares: opening a link as Android would, running
 * the main looper while the app's threads answer, and walking the screen's views.
 */
package com.tallenex.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.AcademyServer;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    AcademyServer academy;

    @Before
    public void startAcademy() throws Exception {
        academy = AcademyServer.start("stubs/academy.properties", 0);
        System.setProperty("academy.api", "http://127.0.0.1:" + academy.port());
    }

    @After
    public void stopAcademy() {
        academy.stop();
    }

    /** Starts the stand-in anew from its data file, forgetting minted tokens and progress. */
    void restartAcademy() throws Exception {
        stopAcademy();
        startAcademy();
    }

    /** MainActivity launched with the link (or none), then the activity it starts, if any. */
    static ActivityController<? extends Activity> open(String link) throws Exception {
        Intent view = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, view).setup();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        if (next == null) return main;
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
    }

    /** Runs the main looper's due tasks while the app's threads work, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Moves the main looper's clock on, running what falls due. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static List<View> views(View view) {
        List<View> all = new ArrayList<>();
        all.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return all;
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : views(root)) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** The shown view with that text; null when there is none. */
    static TextView find(Activity activity, String text) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        }
        return null;
    }

    static VideoView video(Activity activity) {
        for (View view : views(activity.getWindow().getDecorView())) if (view instanceof VideoView) return (VideoView) view;
        return null;
    }

    /** The bytes at the address, asking for the range when it is not null. */
    static byte[] read(String address, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        if (range != null) connection.setRequestProperty("Range", range);
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * The media player's part: waits for the VideoView's address, reads the lesson from the app's
     * StreamServer and reports the player prepared. Returns the bytes read.
     */
    static byte[] play(Activity player) throws Exception {
        await(() -> shadowOf(video(player)).getVideoPath() != null);
        byte[] lesson = read(shadowOf(video(player)).getVideoPath(), null);
        shadowOf(video(player)).getOnPreparedListener().onPrepared(new MediaPlayer());
        return lesson;
    }
}
