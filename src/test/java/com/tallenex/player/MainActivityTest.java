/*
 * Checks MainActivity in both roles: as launcher, showing logo, version and two buttons and
 * running a silent update check, and as the target of links, which it forwards to PlayerActivity
 * or ExamActivity with their token before finishing. The update tests depend on the academy stub's
 * version reply and on the installed versionCode that Robolectric reports.
 */
package com.tallenex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    /**
     * Collects buttons in depth-first view order, so index 0 is the courses button and index 1 the
     * update check; reordering the layout changes which button a test taps.
     */
    private static List<Button> buttons(Activity activity) {
        List<Button> buttons = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView())) if (view instanceof Button) buttons.add((Button) view);
        return buttons;
    }

    @Test
    public void launcherShowsLogoVersionAndOpensCourses() throws Exception {
        Activity main = open(null).get();
        ImageView logo = (ImageView) views(main.getWindow().getDecorView()).stream().filter(v -> v instanceof ImageView).findFirst().get();
        assertNotNull(logo.getDrawable());
        // The version label ends with the installed versionName, which this test expects to be
        // 1.2.
        assertTrue(texts(main.getWindow().getDecorView()).stream().anyMatch(text -> text.endsWith(" 1.2")));
        buttons(main).get(0).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://academy.example/#academy-courses", web.getDataString());
    }

    @Test
    public void launchOffersNewerVersionAndItsButtonOpensTheDownload() throws Exception {
        Activity main = open(null).get();
        // Moving the clock 1.2 s lets the automatic check start; await then runs the looper until
        // its background request returns and the dialog is posted.
        idle(1200);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("نسخهٔ تازه", shadowOf(dialog).getTitle().toString());
        assertEquals("نسخهٔ 1.3 آماده است.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted handling so that the download intent is recorded.
        idle(0);
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://academy.example/download/rejistor-player-1.3.apk", download.getDataString());
    }

    @Test
    public void updateButtonTellsUpToDateOrFailureWhileTheLaunchStaysSilent() throws Exception {
        // With the installed versionCode raised to 4, the stub's newest code is not greater, so
        // neither check finds an update.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.tallenex.player").versionCode = 4;
        Activity main = open(null).get();
        // Lets the automatic check start and finish; since auto is true, it must show neither
        // toast nor dialog.
        idle(1200);
        Thread.sleep(300);
        idle(0);
        buttons(main).get(1).performClick();
        await(() -> ShadowToast.shownToastCount() > 0);
        // Waits again, so that a late reply from the automatic check would appear as a second
        // toast and break the count of 1.
        Thread.sleep(300);
        idle(0);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("برنامه به‌روز است.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the stub stopped, latestVersion throws, found is null, and the manual check shows
        // the failure toast.
        academy.stop();
        buttons(main).get(1).performClick();
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("بررسی به‌روزرسانی انجام نشد.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOpenPlayerOrExamWithTheirTokenAndOthersKeepTheLauncher() throws Exception {
        // Custom-scheme play and exam links with a token open their activity; an https link and a
        // play link without a token leave the launcher open.
        String[][] cases = {
            {"rejistorplayer://play?token=play-demo", PlayerActivity.class.getName()},
            {"rejistorplayer://exam?token=exam-demo", ExamActivity.class.getName()},
            {"https://academy.example/play?token=play-demo", null},
            {"rejistorplayer://play", null},
        };
        for (String[] c : cases) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(c[0]))).setup().get();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(c[0], c[1], started == null ? null : started.getComponent().getClassName());
            // The launcher finishes exactly when it forwards a link.
            assertEquals(c[0], c[1] != null, main.isFinishing());
            if (started != null) assertEquals(Uri.parse(c[0]).getQueryParameter("token"), started.getStringExtra("token"));
        }
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(launcher.get().isFinishing());
        // A link delivered to a running launcher through onNewIntent is forwarded as well.
        launcher.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rejistorplayer://exam?token=exam-demo")));
        assertEquals(ExamActivity.class.getName(), shadowOf(launcher.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
