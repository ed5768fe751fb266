/*
 * Drives ExamActivity through the exam-demo link against the academy stub that AppTest starts for
 * each test. Each test waits for the first question, which arrives from a background request, then
 * taps options and buttons found by their shown text, pauses and resumes the activity, or moves
 * the main looper's clock to run the countdown. Expected strings, colours and scores must match
 * the activity's layout and the stub's data exactly.
 */
package com.tallenex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ExamActivityTest extends AppTest {

    private static final String LINK = "rejistorplayer://exam?token=exam-demo";
    private static final String FIRST = "واحد مقاومت الکتریکی چیست؟";
    private static final String SECOND = "طبق قانون اهم، جریان برابر است با:";

    /**
     * Polls until the first question is on screen, since text lookups made before the questions
     * load return null.
     */
    private static Activity begin(ActivityController<? extends Activity> controller) throws Exception {
        await(() -> find(controller.get(), FIRST) != null);
        return controller.get();
    }

    /** Taps each option, then the next (or finish) button. */
    private static void answer(Activity exam, String... options) {
        // On the last question the next button is absent, so find returns null and the finish
        // button is tapped instead; an option not shown on the current question makes the click
        // throw.
        for (String option : options) {
            find(exam, option).performClick();
            TextView next = find(exam, "سوال بعد");
            (next != null ? next : find(exam, "پایان آزمون")).performClick();
        }
    }

    private static String text(Activity exam, int id) {
        return ((TextView) exam.findViewById(id)).getText().toString();
    }

    @Test
    public void questionsComeOneAtATimeKeepTheirAnswersAndMoveOnWhenTimeRunsOut() throws Exception {
        Activity exam = begin(open(LINK));
        assertNotNull(find(exam, "الکترونیک پایه"));
        // The counter and the 45 s countdown are checked before the clock moves at all.
        assertNotNull(find(exam, "۱ از ۴"));
        assertNotNull(find(exam, "۴۵"));
        for (String option : new String[] {"۱   ولت", "۲   اهم", "۳   آمپر", "۴   وات"}) assertNotNull(option, find(exam, option));
        find(exam, "۲   اهم").performClick();
        find(exam, "سوال بعد").performClick();
        assertNotNull(find(exam, SECOND));
        find(exam, "سوال قبل").performClick();
        // The tapped option keeps the highlight colour after leaving the question and coming back,
        // while an untapped one keeps the plain colour.
        assertEquals(Color.parseColor("#1B0C06"), find(exam, "۲   اهم").getCurrentTextColor());
        assertEquals(Color.parseColor("#F3F1EC"), find(exam, "۱   ولت").getCurrentTextColor());

        // 40 s of the 45 leave 5 on the clock; after a tap, the last 5 s run out and the exam
        // moves to the second question without next being pressed.
        idle(40000);
        assertNotNull(find(exam, "۵"));
        find(exam, "۱   ولت").performClick();
        idle(5000);
        assertNotNull(find(exam, SECOND));
    }

    @Test
    public void leavingPausesBehindAWarningAndTheFifthTimeSubmits() throws Exception {
        ActivityController<? extends Activity> controller = open(LINK);
        Activity exam = begin(controller);
        controller.pause();
        assertNotNull(find(exam, "امتحان متوقف شد"));
        assertEquals("تعداد هشدارها: ۱", text(exam, R.id.violationText));
        // A minute paused, longer than the 45 s limit, still leaves the first question on screen
        // after resuming.
        idle(60000);
        controller.resume();
        assertNotNull(find(exam, FIRST));
        exam.findViewById(R.id.resumeButton).performClick();
        assertNull(find(exam, "امتحان متوقف شد"));

        // Pauses two to four only raise the warning count; the fifth submits, and await covers the
        // submit request.
        for (int i = 2; i <= 4; i++) controller.pause().resume();
        assertNull(find(exam, "نتیجهٔ آزمون"));
        controller.pause();
        await(() -> exam.findViewById(R.id.resultText).isShown());
        assertTrue(text(exam, R.id.resultText).startsWith("به دلیل خروج مکرر از برنامه، آزمون به‌صورت خودکار پایان یافت. "));
    }

    @Test
    public void tapsWhileTheQuestionsLoadWaitForThem() throws Exception {
        // The socket accepts connections but never answers, so the questions request hangs while
        // next, a pause and resume, and the resume button are tapped; closing it makes the request
        // fail and the activity finish.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("academy.api", "http://127.0.0.1:" + silent.getLocalPort());
            ActivityController<? extends Activity> controller = open(LINK);
            Activity exam = controller.get();
            find(exam, "سوال بعد").performClick();
            controller.pause().resume();
            exam.findViewById(R.id.resumeButton).performClick();
            assertNull(find(exam, "امتحان متوقف شد"));
            silent.close();
            await(exam::isFinishing);
        }
    }

    @Test
    public void resultShowsPassAndScoreAndItsButtonOpensCertificates() throws Exception {
        Activity exam = begin(open(LINK));
        // These answers score 20 and pass; the button then opens the certificates page and
        // finishes the exam.
        answer(exam, "۲   اهم", "۳   V÷R", "۱   ۲۰", "۴   وات");
        await(() -> exam.findViewById(R.id.resultTitle).isShown());
        assertEquals("آزمون را با موفقیت گذراندید", text(exam, R.id.resultTitle));
        assertEquals("۲۰", text(exam, R.id.resultScore));
        exam.findViewById(R.id.finishButton).performClick();
        Intent certificates = shadowOf(exam).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, certificates.getAction());
        assertEquals("https://app.academy.example/#academy-certificates", certificates.getDataString());
        assertTrue(exam.isFinishing());
    }

    @Test
    public void scoreBelowThePassMarkFails() throws Exception {
        Activity exam = begin(open(LINK));
        // Changing the last two answers gives 10, which counts as a fail.
        answer(exam, "۲   اهم", "۳   V÷R", "۲   ۵", "۱   ژول");
        await(() -> exam.findViewById(R.id.resultTitle).isShown());
        assertEquals("نمرهٔ قبولی به دست نیامد", text(exam, R.id.resultTitle));
        assertEquals("۱۰", text(exam, R.id.resultScore));
    }
}
