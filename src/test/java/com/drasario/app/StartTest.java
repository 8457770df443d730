package com.drasario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void withNoSessionLandsOnSignInWithTextsFromTheApi() throws Exception {
        MainActivity activity = launch();
        waitForScreen(SignInFragment.class);
        assertEquals(texts().getString("App.LogIn.LogIn"), text(R.id.logInButton));
        assertEquals(texts().getString("App.LogIn.Title"), text(R.id.titleView));
        assertEquals("------ " + texts().getString("App.LogIn.Separator") + " ------", text(R.id.orView));
        // The texts are kept for ColorTestActivity too.
        assertFalse(activity.getTexts().getString("App.Quiz.Overlay1").isEmpty());
    }
}
