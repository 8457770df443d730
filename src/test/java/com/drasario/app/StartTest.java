/*
 * Checks what a launch shows before any user action. With no session it is the sign-in landing
 * with texts from the API; otherwise it is the screen for the stored user and subscription. The
 * background cycles through the spectrum's colours, which the API texts give as '|'-separated
 * r,g,b triples. rgb parses these triples, and the tests compare them with the views'
 * ColorDrawable. The main looper is advanced with idleFor so the splash fade and each 6-second
 * colour step are reached.
 */
package com.drasario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import com.revenuecat.purchases.PeriodType;

import java.time.Duration;

import app.ui.SpectrumAnimator;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void withNoSessionLandsOnSignInWithTextsFromTheApi() throws Exception {
        MainActivity activity = launch();
        waitForScreen(SignInFragment.class);
        // A signed-out user gets no menu item.
        assertNull(menuItem());
        assertEquals(texts().getString("App.LogIn.LogIn"), text(R.id.logInButton));
        assertEquals(texts().getString("App.LogIn.Title"), text(R.id.titleView));
        // The separator text is framed by six dashes and a space on each side.
        assertEquals("------ " + texts().getString("App.LogIn.Separator") + " ------", text(R.id.orView));
        // The texts are kept for ColorTestActivity too.
        assertFalse(activity.getTexts().getString("App.Quiz.Overlay1").isEmpty());
    }

    @Test
    public void routesByTheStoredSession() throws Exception {
        storeSessionOf("nospectrum@example.com", "secret1");
        launch();
        waitForScreen(PreTestFragment.class);
        assertSplashGone();
        assertNull(menuItem());

        storeSessionOf("ann@example.com", "secret1");
        launch();
        waitForScreen(FreeTrialFragment.class);
        assertSplashGone();
        // The menu is offered only to a subscriber.
        assertNull(menuItem());

        // setPaid before launch turns the same account into a subscriber, who reaches the main
        // menu and gets the menu item.
        setPaid(PeriodType.NORMAL);
        launch();
        waitForScreen(MainFragment.class);
        assertSplashGone();
        assertNotNull(menuItem());
    }

    /** The splash covers the start and fades once the first screen is there. */
    private void assertSplashGone() {
        // One second on the main looper is enough for the fade to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, view(R.id.splashView).getVisibility());
    }

    @Test
    public void backgroundCyclesTheUsersSpectrumColours() throws Exception {
        storeSessionOf("ann@example.com", "secret1");
        launch();
        // Spectrum2 is used because Ann's stored spectrum is 2.
        String[] colours = texts().getString("App.ColorBackground.Spectrum2").split("\\|");
        // At 2 s the first colour shows; 6 s later the second one does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(rgb(colours[0]), background());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(rgb(colours[1]), background());
    }

    @Test
    public void aNewSelectionReplacesTheRunningCycleAndMissingColoursShowTheLoggedOutOnes() throws Exception {
        // Texts without Spectrum3: every spectrum falls back to the logged-out black.
        JSONObject partial = texts();
        partial.remove("App.ColorBackground.Spectrum3");
        View blank = new View(context);
        new SpectrumAnimator(partial, blank, null).selectSpectrum("1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Color.BLACK, ((ColorDrawable) blank.getBackground()).getColor());

        View background = new View(context);
        SpectrumAnimator animator = new SpectrumAnimator(texts(), background, null);
        String[] colours = texts().getString("App.ColorBackground.Spectrum1").split("\\|");
        // The spectrum is selected twice, yet only one cycle runs: colour 1 at 1 s, then colour 2
        // after 6 s more, not two steps.
        animator.selectSpectrum("1");
        animator.selectSpectrum("1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(rgb(colours[1]), ((ColorDrawable) background.getBackground()).getColor());
        // One cycle goes on, one step each 6 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(rgb(colours[2]), ((ColorDrawable) background.getBackground()).getColor());
    }

    private int background() {
        return ((ColorDrawable) view(R.id.mainBackground).getBackground()).getColor();
    }

    private static int rgb(String triple) {
        // Splits "r,g,b", e.g. "12,34,56" becomes Color.rgb(12, 34, 56); it throws if there are
        // fewer than three parts or a part is not an integer.
        String[] parts = triple.split(",");
        return Color.rgb(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }
}
