/*
 * Tests PlayerActivity against the academy stub, with AppTest.play acting as the media player that
 * reads the local stream. The tests compare the stream with the plain lesson in stubs/lesson.bin,
 * whole and by ranges, and cover closing on a refused token and stopping the StreamServer when the
 * player dies before its manifest arrives. They also check progress reports and resuming, episode
 * switching and the moving watermark, driving time through the main looper's clock.
 */
package com.tallenex.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.FileNotFoundException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class PlayerActivityTest extends AppTest {

    private static final String LINK = "rejistorplayer://play?token=play-demo";

    /** Plays on to the given second and lets the 10 s progress task run. */
    private static void watchTo(Activity player, int second) {
        // A duration of 600000 ms is 600 s, so second 30 reads as 5% and second 60 as 10%; the 10
        // s idle lets the progress task fire once.
        VideoView video = video(player);
        shadowOf(video).setDuration(600000);
        video.seekTo(second * 1000);
        idle(10000);
    }

    @Test
    public void playsTheLinkedLessonDecryptedFromTheLocalStream() throws Exception {
        Activity player = open(LINK).get();
        // Equality with the plain file shows the stream decrypts the whole lesson from offset 0.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/lesson.bin")), play(player));
        assertEquals(ShadowVideoView.START, shadowOf(video(player)).getCurrentVideoState());
        assertNotNull(find(player, "الکترونیک پایه · فصل ۱"));
        assertNotNull(find(player, "ولتاژ و جریان"));
    }

    @Test
    public void streamServesRangesAndNothingElse() throws Exception {
        Activity player = open(LINK).get();
        play(player);
        String stream = shadowOf(video(player)).getVideoPath();
        byte[] lesson = Files.readAllBytes(Path.of("stubs/lesson.bin"));
        // 1001 is 62 blocks of 16 plus 9, so the stream must start its counter at block 62 and
        // skip 9 key-stream bytes; the range end 2499 is inclusive, hence 2500 in copyOfRange.
        // 19990 is 1249 blocks plus 6, read on to the end.
        assertArrayEquals(Arrays.copyOfRange(lesson, 1001, 2500), read(stream, "bytes=1001-2499"));
        assertArrayEquals(Arrays.copyOfRange(lesson, 19990, lesson.length), read(stream, "bytes=19990-"));
        try {
            // The 404 for any other path surfaces from HttpURLConnection as FileNotFoundException.
            read(stream.replace("/stream", "/other"), null);
            throw new AssertionError("served another path");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void badTokenShowsTheServersErrorAndCloses() throws Exception {
        // Both an unknown token and a play token on an exam link end with the server's error toast
        // and the screen finishing.
        for (String link : new String[] {"rejistorplayer://play?token=wrong", "rejistorplayer://exam?token=play-demo"}) {
            Activity screen = open(link).get();
            await(screen::isFinishing);
            assertEquals(link, "نشست معتبر نیست یا پایان یافته است.", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Threads that run a local stream server's loops, which end when the server stops. */
    private static Set<Thread> streamThreads() {
        // Finds threads that have a frame inside a StreamServer lambda, which covers the acceptor
        // loop and any serve thread.
        Set<Thread> threads = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, frames) -> {
            if (Arrays.stream(frames).anyMatch(frame -> frame.getClassName().equals(StreamServer.class.getName()) && frame.getMethodName().startsWith("lambda$"))) threads.add(thread);
        });
        return threads;
    }

    @Test
    public void playerClosedBeforeTheManifestArrivesStopsItsStreamServer() throws Exception {
        Set<Thread> before = streamThreads();
        // The app's manifest request connects to this socket and waits; only after the activity is
        // destroyed is it relayed to the real stub, so the reply arrives late.
        try (ServerSocket late = new ServerSocket(0)) {
            System.setProperty("academy.api", "http://127.0.0.1:" + late.getLocalPort());
            ActivityController<? extends Activity> controller = open(LINK);
            try (Socket app = late.accept(); Socket server = new Socket("127.0.0.1", academy.port())) {
                controller.pause().stop().destroy();
                new Thread(() -> relay(app, server)).start();
                new Thread(() -> relay(server, app)).start();
                // Not await: the main looper stays still, so the new server is seen before the UI runs.
                for (int i = 0; i < 500 && before.containsAll(streamThreads()); i++) Thread.sleep(20);
                Set<Thread> acceptor = streamThreads();
                acceptor.removeAll(before);
                // With the looper still, only the new server's acceptor has appeared; await then
                // runs the looper so the destroyed player handles the manifest, and the acceptor
                // must end, which needs its socket closed.
                assertEquals(1, acceptor.size());
                await(() -> !acceptor.iterator().next().isAlive());
            }
        }
    }

    /** Copies what one socket receives to the other. */
    private static void relay(Socket from, Socket to) {
        try {
            // transferTo copies until end of stream; an exception when either socket closes just
            // ends the copy.
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (Exception ignored) {
        }
    }

    @Test
    public void progressFillsTheBarAndPlaylistRowAndPlaybackResumesThere() throws Exception {
        ActivityController<? extends Activity> controller = open(LINK);
        Activity player = controller.get();
        play(player);
        watchTo(player, 30);
        await(() -> find(player, "۵٪ دیده‌شده") != null);
        find(player, "فهرست").performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("۱. ولتاژ و جریان — ۵٪ دیده‌شده", list.getListView().getAdapter().getItem(0));
        list.dismiss();
        controller.pause().stop().destroy();

        Activity again = open(LINK).get();
        play(again);
        // Reopening resumes at the reported 30 s, and the bar shows the same 5%.
        assertEquals(30000, video(again).getCurrentPosition());
        assertNotNull(find(again, "۵٪ دیده‌شده"));
    }

    @Test
    public void failedReportIsSentAgainFromItsOlderStart() throws Exception {
        Activity player = open(LINK).get();
        play(player);
        academy.stop();
        watchTo(player, 30);
        // Gives the failing report time to fail before the stub comes back; the 10% label then
        // needs the lost 0 to 30 s span sent together with 30 to 60 s.
        Thread.sleep(500);
        restartAcademy();
        watchTo(player, 60);
        await(() -> find(player, "۱۰٪ دیده‌شده") != null);
    }

    @Test
    public void nextPreviousListAndEndOfLessonSwitchEpisodes() throws Exception {
        Activity player = open(LINK).get();
        play(player);
        find(player, "قسمت بعد").performClick();
        await(() -> find(player, "قانون اهم") != null);

        // The completion listener is called directly, standing in for the end of playback, and
        // must offer the next episode.
        shadowOf(video(player)).getOnCompletionListener().onCompletion(null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("قسمت بعدی: مقاومت‌های سری و موازی", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> find(player, "مقاومت‌های سری و موازی") != null);

        find(player, "قسمت قبل").performClick();
        await(() -> find(player, "قانون اهم") != null);

        find(player, "فهرست").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await(() -> find(player, "ولتاژ و جریان") != null);
    }

    @Test
    public void refusedSwitchShowsItsErrorAndKeepsTheEpisode() throws Exception {
        Activity player = open(LINK).get();
        play(player);
        find(player, "قسمت بعد").performClick();
        await(() -> find(player, "قانون اهم") != null);
        // Restarting forgets tokens minted since the data file loaded, so the next switch is
        // refused and the current episode stays.
        restartAcademy();
        find(player, "قسمت بعد").performClick();
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("نشست معتبر نیست یا پایان یافته است.", ShadowToast.getTextOfLatestToast());
        assertNotNull(find(player, "قانون اهم"));
    }

    @Test
    public void watermarkShowsTheStudentAndMovesEveryFiveSeconds() throws Exception {
        Activity player = open(LINK).get();
        await(() -> find(player, "سارا احمدی · شناسه ۱۰۴۲") != null);
        // The same LayoutParams object is read after each 5 s step, so this works only while the
        // activity moves the watermark by changing its margins in place.
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) find(player, "سارا احمدی · شناسه ۱۰۴۲").getLayoutParams();
        Set<String> places = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            idle(5000);
            places.add(place.leftMargin + "," + place.topMargin);
        }
        assertTrue(places.toString(), places.size() > 1);
    }
}
