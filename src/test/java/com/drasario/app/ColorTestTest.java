package com.drasario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ColorTestTest extends AppTestBase {
    /**
     * Indexes 0 to 3 match the positions in each question's sorting string.
     */
    private static final int[] OPTIONS = {R.id.colorTestOption1, R.id.colorTestOption2, R.id.colorTestOption3, R.id.colorTestOption4};

    @Test
    public void introStartsTheTestAndLinksTheAccount() throws Exception {
        storeSessionOf("nospectrum@example.com", "secret1");
        MainActivity main = launch();
        waitForScreen(PreTestFragment.class);
        assertEquals(texts().getString("App.PreTest.Title"), text(R.id.preTestTitle));
        assertEquals(texts().getString("App.PreTest.Button"), text(R.id.startColorTestButton));
        click(R.id.startColorTestButton);
        // The start button only starts ColorTestActivity; the intent is checked here, not run.
        assertEquals(ColorTestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(R.id.preTestMyAccountLink);
        waitForScreen(EditAccountFragment.class);
    }

    @Test
    public void fourAnswersOfOneSpectrumSettleItAndShowTheResult() throws Exception {
        MainActivity main = startFromIntro();
        ColorTestActivity test = startTest(main);
        assertEquals(texts().getString("App.Quiz.Overlay1"), ((TextView) test.findViewById(R.id.testOverlayTitle)).getText().toString());
        for (int id : OPTIONS) {
            // Served images, not the 48 px placeholder or failure image (Robolectric's decoder may size them 32 or 100).
            assertNotEquals(48, ((BitmapDrawable) ((ImageView) test.findViewById(id)).getDrawable()).getBitmap().getWidth());
        }
        // The answers are 2, 1, 2, 2 and then 2, so spectrum 2 reaches four answers on the fifth
        // one, at index 4, and the test ends there.
        int[] picks = {2, 1, 2, 2};
        for (int q = 0; q < picks.length; q++) {
            answer(test, q, picks[q]);
            // After each answer the dot moves on, filling q + 1 and emptying q.
            assertTrue(dotFilled(test, q + 1));
            assertFalse(dotFilled(test, q));
        }
        // After four answers, spectrum 2 has only three, so nothing has been sent yet.
        assertEquals("", api.user("nospectrum@example.com").get("spectrum"));
        answer(test, 4, 2);
        assertTrue(test.isFinishing());
        assertEquals("2", session().getString("spectrum", ""));
        assertEquals("NoUserSubmissionFound", session().getString("evaluationStatus", ""));
        assertEquals("2", api.user("nospectrum@example.com").get("spectrum"));
        Intent result = shadowOf(test).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), result.getComponent().getClassName());
        // The finishing test's intent opens the result screen, which first asks for confirmation.
        controller = Robolectric.buildActivity(MainActivity.class, result).setup();
        waitForScreen(SpectrumResultFragment.class);
        assertEquals(View.VISIBLE, view(R.id.confirmSpectrumOverlay).getVisibility());
    }

    @Test
    public void afterQuestion6TheStackedTestAsks7And8AndTheLastAnswerSettlesTheMostChosen() throws Exception {
        MainActivity main = startFromIntro();
        ColorTestActivity test = startTest(main);
        // The answers at indexes 0 to 6 give spectra 1, 2 and 3 two answers each and 4 one, so
        // none reaches four and the stacked activity is started.
        int[] picks = {1, 2, 3, 4, 1, 2, 3};
        for (int q = 0; q < picks.length; q++) {
            answer(test, q, picks[q]);
        }
        assertTrue(test.isFinishing());
        ColorTestActivity stacked = startTest(test);
        assertTrue(stacked instanceof ColorTestStackedActivity);
        // The stacked activity resumes with dot 7 filled.
        assertTrue(dotFilled(stacked, 7));
        assertFalse(dotFilled(stacked, 0) || dotFilled(stacked, 6));
        answer(stacked, 7, 4);
        assertTrue(dotFilled(stacked, 8));
        // With 4 and 3 added, spectrum 3 has three answers against two for each other, so "3" is
        // stored as the most chosen.
        answer(stacked, 8, 3);
        assertTrue(stacked.isFinishing());
        assertEquals("3", session().getString("spectrum", ""));
        assertTrue(shadowOf(stacked).getNextStartedActivity().getBooleanExtra("GoToColorTestFinished", false));
    }

    @Test
    public void theAnswerAtIndex8EndsTheTestEvenUnsettled() throws Exception {
        storeSessionOf("nospectrum@example.com", "secret1");
        launch();
        // Built on its own with no earlier answers, so only the answers at indexes 7 and 8 count.
        ColorTestActivity stacked = Robolectric.buildActivity(ColorTestStackedActivity.class,
                new Intent(context, ColorTestStackedActivity.class)).setup().get();
        waitUntil(() -> stacked.findViewById(R.id.topColorBox).getVisibility() == View.VISIBLE);
        answer(stacked, 7, 1);
        answer(stacked, 8, 2);
        assertTrue(stacked.isFinishing());
        // Spectra 1 and 2 have one answer each, and the stored spectrum is "0".
        assertEquals("0", session().getString("spectrum", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(stacked).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withTheServerUnreachableUnableToConnectShows() throws Exception {
        MainActivity main = startFromIntro();
        Intent started = shadowOf(main).getNextStartedActivity();
        ColorTestActivity test = Robolectric.buildActivity(ColorTestActivity.class, started).setup().get();
        waitUntil(() -> test.findViewById(R.id.topColorBox).getVisibility() == View.VISIBLE);
        // The options are already loaded, so only the answer's request fails: a toast shows and
        // dot 0 stays filled.
        api.stop();
        tap(test, R.id.colorTestOption1);
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Unable to connect.", ShadowToast.getTextOfLatestToast());
        assertTrue(dotFilled(test, 0));
        // A second test built from the same intent while the API is stopped shows a second toast
        // and never shows its options.
        ColorTestActivity offline = Robolectric.buildActivity(ColorTestActivity.class, started).setup().get();
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Unable to connect.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, offline.findViewById(R.id.topColorBox).getVisibility());
    }

    @Test
    public void spectrumResultConfirmsThenCongratulatesAndContinuesToTheOffer() throws Exception {
        launchResult("nospectrum@example.com", "2", "NoUserSubmissionFound");
        assertEquals(texts().getString("App.ConfirmSpectrum.SubTitle"), text(R.id.confirmSpectrumSubTitle));
        // Continue only hides the overlay; the congratulations appear after the X is tapped and
        // the spectrum is sent.
        click(R.id.confirmSpectrumContinue);
        assertEquals(View.GONE, view(R.id.confirmSpectrumOverlay).getVisibility());
        assertEquals(View.GONE, view(R.id.congratsLayout).getVisibility());
        click(R.id.confirmSpectrumXImage);
        waitUntil(() -> view(R.id.congratsLayout).getVisibility() == View.VISIBLE);
        assertEquals("Approved", api.user("nospectrum@example.com").get("evaluationStatus"));
        assertEquals("2", api.user("nospectrum@example.com").get("spectrum"));
        assertEquals("2", controller.get().getSpectrum());
        assertResult("2", R.drawable.spectrum_banner_2);
        VideoView video = view(R.id.spectrumInfoVideo);
        assertEquals("android.resource://" + context.getPackageName() + "/" + R.raw.spectrum2, shadowOf(video).getVideoPath());
        // The prepared callback is called by hand so the video starts playing.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        click(R.id.congratsButton);
        assertEquals(View.VISIBLE, view(R.id.spectrumInfoVideoLayout).getVisibility());
        assertEquals(texts().getString("App.TestFinished.Continue"), text(R.id.spectrumInfoContinue));
        click(R.id.spectrumInfoContinue);
        waitForScreen(FreeTrialFragment.class);
        assertEquals(View.VISIBLE, view(R.id.introLayout).getVisibility());
    }

    @Test
    public void spectrum3OrApprovalSkipsTheConfirmationAndImage3Sends3() throws Exception {
        // Spectrum 3 skips the confirmation even without approval; drainTasks waits for the
        // request that still sends Approved and 3.
        launchResult("nospectrum@example.com", "3", "NoUserSubmissionFound");
        assertResult("3", R.drawable.spectrum_banner_3);
        drainTasks();
        assertEquals("Approved", api.user("nospectrum@example.com").get("evaluationStatus"));
        assertEquals("3", api.user("nospectrum@example.com").get("spectrum"));

        // An approved user with spectrum 4 also skips the confirmation.
        launchResult("nospectrum@example.com", "4", "Approved");
        assertResult("4", R.drawable.spectrum_banner_4);

        launchResult("unconfirmed@example.com", "2", "NoUserSubmissionFound");
        // Tapping the spectrum-3 image sends 3 in place of the stored 2, and the result shows 3.
        click(R.id.confirmSpectrum3Image);
        waitUntil(() -> view(R.id.congratsLayout).getVisibility() == View.VISIBLE);
        assertEquals("3", api.user("unconfirmed@example.com").get("spectrum"));
        assertResult("3", R.drawable.spectrum_banner_3);
        // The offer then describes the confirmed spectrum.
        click(R.id.congratsButton);
        click(R.id.spectrumInfoContinue);
        waitForScreen(FreeTrialFragment.class);
        assertEquals("Your spectrum is " + texts().getString("App.SpectrumDesc.3") + ".", text(R.id.introSubTitle));
    }

    @Test
    public void leavingBeforeTheChosenSpectrumIsSentStillSendsIt() throws Exception {
        launchResult("unconfirmed@example.com", "2", "NoUserSubmissionFound");
        // The request is held until the activity is destroyed and still stores 3 once released.
        tapAndLeave(R.id.confirmSpectrum3Image);
        assertEquals("3", api.user("unconfirmed@example.com").get("spectrum"));
    }

    private void launchResult(String email, String spectrum, String evaluationStatus) throws Exception {
        storeSessionOf(email, "secret1");
        // Overrides the login's spectrum and status in the session; the GoToColorTestFinished
        // extra opens the result screen directly.
        session().edit().putString("spectrum", spectrum).putString("evaluationStatus", evaluationStatus).commit();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("GoToColorTestFinished", true)).setup();
        waitForScreen(SpectrumResultFragment.class);
    }

    private void assertResult(String spectrum, int banner) throws Exception {
        assertEquals(View.GONE, view(R.id.confirmSpectrumFrame).getVisibility());
        assertEquals(banner, shadowOf(((ImageView) view(R.id.congratsImage)).getDrawable()).getCreatedFromResId());
        // The title is the texts.json title with "#" replaced, and the subtitle key ends with the
        // spectrum, as in App.ResultSpectrum.SubTitle3.
        assertEquals(texts().getString("App.ResultSpectrum.Title").replace("#", spectrum), text(R.id.congratsTitle));
        assertEquals(texts().getString("App.ResultSpectrum.SubTitle" + spectrum), text(R.id.congratsMessage));
    }

    /** Builds the colour test that from started, as the system would, and waits for its options. */
    @SuppressWarnings("unchecked")
    /** Nora, who has no spectrum yet, taps the intro's start button. */
    private MainActivity startFromIntro() throws Exception {
        // The user's login has no spectrum, so launch opens the intro of the test.
        storeSessionOf("nospectrum@example.com", "secret1");
        MainActivity main = launch();
        waitForScreen(PreTestFragment.class);
        click(R.id.startColorTestButton);
        return main;
    }

    private ColorTestActivity startTest(Activity from) throws Exception {
        Intent started = shadowOf(from).getNextStartedActivity();
        // The activity class is read from the started intent, so the stacked activity is built
        // when that is what was started.
        Class<? extends ColorTestActivity> screen = (Class<? extends ColorTestActivity>) Class.forName(started.getComponent().getClassName());
        ColorTestActivity test = Robolectric.buildActivity(screen, started).setup().get();
        // Dismisses the intro overlay and waits until the options are visible.
        test.findViewById(R.id.testOverlayContinue).performClick();
        assertEquals(View.GONE, test.findViewById(R.id.testOverlay).getVisibility());
        waitUntil(() -> test.findViewById(R.id.topColorBox).getVisibility() == View.VISIBLE);
        return test;
    }

    /** Lifts a finger on the option that shows spectrum at question q and waits for the reply. */
    private void answer(ColorTestActivity test, int q, int spectrum) {
        // For a sorting such as "3,1,4,2" and spectrum 4, indexOf gives 2, so OPTIONS[2] is
        // tapped; a spectrum missing from the sorting gives -1 and an out-of-bounds error.
        String[] sorting = context.getResources().getStringArray(R.array.color_test_questions_spectrum_sortings)[q].split(",");
        tap(test, OPTIONS[Arrays.asList(sorting).indexOf(String.valueOf(spectrum))]);
        // The last answer finishes the activity instead of filling a next dot, so either one ends
        // the wait.
        waitUntil(() -> test.isFinishing() || dotFilled(test, q + 1));
    }

    private static void tap(Activity activity, int id) {
        View option = activity.findViewById(id);
        // Sends a down and then an up touch event, the way a finger press and lift reach the
        // option's touch handling.
        option.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        option.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static boolean dotFilled(Activity test, int q) {
        // getChildAt returns null past the last dot, which counts as not filled.
        ImageView dot = (ImageView) ((ViewGroup) test.findViewById(R.id.positionsContainer)).getChildAt(q);
        return dot != null && shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.circle_white_filled;
    }

}
