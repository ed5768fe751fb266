/*
 * Starts the app from a link as Android would, with Robolectric as its host, against the academy
 * server that -Dacademy.api names (the stand-in in stubs/ here). It does the host's part only:
 * launches MainActivity with the link (or none), follows the activity it starts, feeds the
 * VideoView from the app's own StreamServer, runs the main looper for -Dseconds (12 by default)
 * and prints the texts of the screen, the dialogs and the toasts that showed. Not part of the
 * normal test run:
 *   mvn -q test -Dtest=Start -Dacademy.api=http://127.0.0.1:8765 -Dlink='rejistorplayer://play?token=play-demo'
 */
package com.tallenex.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Activity screen = AppTest.open(System.getProperty("link")).get();
        System.out.println("== " + screen.getClass().getSimpleName());
        String fed = null;
        int toasts = 0, dialogs = 0;
        for (int step = 0; step < 10 * Integer.getInteger("seconds", 12); step++) {
            Thread.sleep(20);
            AppTest.idle(100);
            VideoView video = AppTest.video(screen);
            String path = video == null ? null : shadowOf(video).getVideoPath();
            if (path != null && !path.equals(fed)) {
                fed = path;
                System.out.println("stream " + path + ": " + AppTest.play(screen).length + " bytes read, playing");
            }
            for (; toasts < ShadowToast.shownToastCount(); toasts++) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            for (; dialogs < ShadowDialog.getShownDialogs().size(); dialogs++) {
                Dialog dialog = ShadowDialog.getShownDialogs().get(dialogs);
                AppTest.idle(0);
                System.out.println("dialog: " + AppTest.texts(dialog.getWindow().getDecorView()));
            }
        }
        System.out.println((screen.isFinishing() ? "closed: " : "screen: ") + AppTest.texts(screen.getWindow().getDecorView()));
    }
}
