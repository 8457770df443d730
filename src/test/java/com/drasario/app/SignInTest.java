/*
 * Exercises sign-in, sign-up, password reset and Google sign-in against the test API. Each test
 * checks which fragment an outcome routes to and what the session preferences hold afterwards.
 * Small helpers type into fields, read a field's error, wait for a toast and read the stored
 * token. Google sign-in is driven by taking the intent the landing starts for a result and
 * answering it with a success or failure intent. Several tests clear the session and launch again.
 * holdTasks, leave and tapAndLeave let replies arrive after the screen is gone, and the last test
 * expires tokens on the server to check refresh and resend.
 */
package com.drasario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import api.ApiServer;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 6 and 23: sign-in landing, email sign-in, sign-up, password reset, Google sign-in, token refresh. */
public class SignInTest extends AppTestBase {
    /**
     * A known account on the test API; the first test shows it has spectrum 2, Approved status and
     * no subscription.
     */
    private static final String ANN = "ann@example.com";

    /**
     * Sets the text directly instead of sending key events; any TextWatcher on the field still
     * fires.
     */
    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private String error(int id) {
        // getError returns null when no error is set, and that is kept as a null String so
        // assertNull can check for no error.
        CharSequence error = ((TextView) view(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Only the latest toast is compared, so an earlier toast with the same text does not satisfy
     * the wait.
     */
    private void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private String token() {
        // An empty string rather than null when no token is stored, which is what the failure
        // tests assert.
        return session().getString("token", "");
    }

    @Test
    public void emailSignInStoresSessionLoadsUserDataDownloadsVideosAndRoutes() throws Exception {
        launch();
        waitForScreen(SignInFragment.class);
        assertEquals(texts().getString("App.LogIn.Title0"), text(R.id.title0View));
        assertEquals(texts().getString("App.LogIn.SubTitle"), text(R.id.subTitleView));
        assertEquals(texts().getString("App.LogIn.New"), text(R.id.imNewButton));
        click(R.id.logInButton);
        waitForScreen(SignInFragment2.class);
        assertEquals(texts().getString("App.StandardLogIn.LogIn"), text(R.id.signinButton));
        type(R.id.emailText, ANN);
        type(R.id.passwordText, "secret1");
        click(R.id.signinButton);

        // Spectrum 2 and no subscription: the offer.
        waitForScreen(FreeTrialFragment.class);
        // Every stored field comes from the sign-in reply: the app key, token, spectrum,
        // evaluation status and full name.
        assertEquals("appkey-ann", session().getString("appKey", null));
        assertFalse(token().isEmpty());
        assertEquals("2", session().getString("spectrum", null));
        assertEquals("Approved", session().getString("evaluationStatus", null));
        assertEquals("Ann Lee", session().getString("name", null));
        // The default is true, so a missing key would fail this check; only a stored false passes.
        assertFalse(session().getBoolean("freeTrialOffered", true));
        // loadUserDataSync
        assertEquals("Ann", session().getString("firstName", null));
        assertEquals(ANN, session().getString("emailAddress", null));
        // downloadVideos: the four videos (courses 1 to 4) where the school looks for them.
        waitUntil(() -> new File(context.getCacheDir(), "4.mp4").exists() && new File(context.getCacheDir(), "1.mp4").exists());
        // A non-zero length shows content was written, not just an empty file created.
        assertTrue(new File(context.getCacheDir(), "2.mp4").length() > 0);
        assertFalse(new File(context.getCacheDir(), "5.mp4").exists());
    }

    @Test
    public void emailSignInErrors() {
        launch();
        waitForScreen(SignInFragment.class);
        click(R.id.logInButton);
        waitForScreen(SignInFragment2.class);
        // A blank password: its error, nothing sent (a locked-out user would get a toast).
        type(R.id.emailText, "locked@example.com");
        // A password of spaces only counts as blank.
        type(R.id.passwordText, "   ");
        click(R.id.signinButton);
        assertEquals("Password is required", error(R.id.passwordText));
        // Only the blank field is flagged; the email field keeps no error.
        assertNull(error(R.id.emailText));
        type(R.id.emailText, "");
        type(R.id.passwordText, "x");
        // An empty email with a non-blank password flags the email field.
        click(R.id.signinButton);
        assertEquals("Email is required", error(R.id.emailText));

        type(R.id.emailText, "locked@example.com");
        type(R.id.passwordText, "secret1");
        click(R.id.signinButton);
        waitForToast("User is Locked Out");
        // Exactly one toast, so the two blank-field attempts showed none.
        assertEquals(1, ShadowToast.shownToastCount());

        type(R.id.emailText, ANN);
        type(R.id.passwordText, "wrong");
        click(R.id.signinButton);
        // A wrong password is shown as a field error, not a toast; the user stays on the form and
        // no token is stored.
        waitUntil(() -> "Incorrect Username or Password".equals(error(R.id.passwordText)));
        assertTrue(shown() instanceof SignInFragment2);
        assertEquals("", token());
    }

    @Test
    public void offlineLandingShowsToastAndBareLayout() {
        // A null active network makes the app treat itself as offline at launch.
        shadowOf((ConnectivityManager) context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity activity = launch();
        waitForScreen(SignInFragment.class);
        assertEquals("App Requires an internet connection. Check your connection and try again.", ShadowToast.getTextOfLatestToast());
        // Without the API texts, the labels stay empty.
        assertEquals("", text(R.id.titleView));
        assertEquals("", text(R.id.logInButton));
        // None of the three buttons does anything offline: the landing stays and no sign-in
        // activity is started for a result.
        click(R.id.logInButton);
        click(R.id.imNewButton);
        click(R.id.googleSignInButton);
        assertTrue(shown() instanceof SignInFragment);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void signUpChecksFieldsAddsUserStoresSessionAndRoutes() throws Exception {
        launch();
        waitForScreen(SignInFragment.class);
        click(R.id.imNewButton);
        waitForScreen(SignUpFragment.class);
        // An untouched form flags all seven required inputs at once: email, both passwords, both
        // names, description and terms.
        click(R.id.signupButton);
        assertEquals("Email is Required", error(R.id.emailTextSignUp));
        assertEquals("Password is required", error(R.id.passwordTextSignUp));
        assertEquals("Password is required", error(R.id.password2TextSignUp));
        assertEquals("First Name is required", error(R.id.firstNameText));
        assertEquals("Last Name is required", error(R.id.lastNameText));
        Spinner description = view(R.id.descriptionSpinner);
        // The spinner's error is set on its selected view, which is a TextView.
        assertEquals("Description is required", ((TextView) description.getSelectedView()).getError().toString());
        assertEquals("Terms of Service must be accepted.", error(R.id.agreeTOS));

        type(R.id.emailTextSignUp, ANN);
        type(R.id.passwordTextSignUp, "pass12");
        // A trailing space makes the passwords differ, so both fields flag a mismatch; the terms
        // are accepted now, so that error clears.
        type(R.id.password2TextSignUp, "pass12 ");
        type(R.id.firstNameText, "Nia");
        type(R.id.lastNameText, "Ray");
        description.setSelection(3);
        click(R.id.agreeTOS);
        click(R.id.newsletterSignUp);
        click(R.id.signupButton);
        assertEquals("Passwords don't match", error(R.id.passwordTextSignUp));
        assertEquals("Passwords don't match", error(R.id.password2TextSignUp));
        assertNull(error(R.id.agreeTOS));

        type(R.id.password2TextSignUp, "pass12");
        click(R.id.signupButton);
        waitForToast("An account already exists for the given email address.");
        // One toast only, because the mismatch earlier produced field errors and no toast.
        assertEquals(1, ShadowToast.shownToastCount());

        type(R.id.emailTextSignUp, "nia@example.com");
        click(R.id.signupButton);
        // No spectrum yet: the colour test intro.
        waitForScreen(PreTestFragment.class);
        // The API keeps what the form sent, including the description code and the newsletter
        // choice as the string "True".
        Map<String, Object> user = api.user("nia@example.com");
        assertEquals("pass12", user.get("password"));
        // The third option stands for description code 2.
        assertEquals("2", user.get("description"));
        assertEquals("True", user.get("subscribed"));
        assertEquals(user.get("appKey"), session().getString("appKey", null));
        assertFalse(token().isEmpty());
        assertEquals("Nia Ray", session().getString("name", null));
        assertEquals("Ray", session().getString("lastName", null));

        // Signed in again, the account screen shows the option chosen, and saving keeps it.
        session().edit().clear().commit();
        // With the session cleared, a fresh launch and email sign-in rebuild it from the API.
        launch();
        signInWithEmail("nia@example.com", "pass12");
        waitForScreen(PreTestFragment.class);
        click(R.id.preTestMyAccountLink);
        waitForScreen(EditAccountFragment.class);
        // Description code 2 comes back to spinner position 3, the same position chosen at
        // sign-up.
        assertEquals(3, ((Spinner) view(R.id.descriptionSpinnerEdit)).getSelectedItemPosition());
        click(R.id.saveEdit);
        // drainTasks lets the save request finish before the API is read.
        drainTasks();
        assertEquals("2", api.user("nia@example.com").get("description"));
    }

    /** From a start with no session, through "log in" and "forgot password". */
    private void openResetPassword() {
        launch();
        waitForScreen(SignInFragment.class);
        click(R.id.logInButton);
        waitForScreen(SignInFragment2.class);
        click(R.id.forgotPasswordButton);
        waitForScreen(ResetPasswordFragment.class);
    }

    @Test
    public void resetPasswordFromForgotPassword() throws Exception {
        openResetPassword();
        click(R.id.resetPasswordButton);
        // An empty email is caught on the form with its own message, before any request.
        assertEquals("Email is required!", error(R.id.emailAddress));
        type(R.id.emailAddress, "nobody@example.com");
        click(R.id.resetPasswordButton);
        // Unknown and unconfirmed addresses each get their own toast from the API reply.
        waitForToast("Email does not exist.");
        type(R.id.emailAddress, "unconfirmed@example.com");
        click(R.id.resetPasswordButton);
        waitForToast("Email has not been confirmed.");

        type(R.id.emailAddress, ANN);
        click(R.id.resetPasswordButton);
        waitForToast(texts().getString("App.ResetPassword.PopupSubTitle"));
        // No session: the user goes on at the sign-in landing.
        waitForScreen(SignInFragment.class);
        assertEquals(texts().getString("App.LogIn.LogIn"), text(R.id.logInButton));
        // The flag is stored as a Boolean true, not a string, so assertEquals compares it with
        // true.
        assertEquals(true, api.user(ANN).get("resetRequested"));
    }

    /** Clicks the Google button and hands the started sign-in intent the result data. */
    private void googleSignIn(MainActivity activity, Intent result) {
        click(R.id.googleSignInButton);
        // Takes the intent the button started for a result and answers it with RESULT_OK and the
        // given data; idle lets the result handler run.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", started.getAction());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        idle();
    }

    @Test
    public void googleSignInOfKnownUserRoutesAndFailuresToast() throws Exception {
        MainActivity activity = launch();
        SignInFragment landing = waitForScreen(SignInFragment.class);
        // signInClient is private, so it is read by reflection to check its connection before and
        // after the landing is left.
        java.lang.reflect.Field field = SignInFragment.class.getDeclaredField("signInClient");
        field.setAccessible(true);
        GoogleApiClient client = (GoogleApiClient) field.get(landing);
        assertTrue(client.isConnected());

        // Failure code 12500 toasts the bare message, while code 7 has its code appended.
        googleSignIn(activity, Auth.failureIntent(12500));
        assertEquals("Sign in Failed", ShadowToast.getTextOfLatestToast());
        googleSignIn(activity, Auth.failureIntent(7));
        assertEquals("Sign in Failed: 7", ShadowToast.getTextOfLatestToast());
        // A success result with an unusable token fails at the API: it toasts "Failure" and stores
        // no token.
        googleSignIn(activity, Auth.resultIntent("not-a-token"));
        waitForToast("Failure");
        assertEquals("", token());

        googleSignIn(activity, Auth.resultIntent(ApiServer.googleIdToken(ANN, "Ann", "Lee")));
        waitForScreen(FreeTrialFragment.class);
        assertEquals("appkey-ann", session().getString("appKey", null));
        assertEquals("2", session().getString("spectrum", null));
        assertEquals("Ann Lee", session().getString("name", null));
        assertEquals(ANN, session().getString("emailAddress", null));
        // The loading view is hidden again once routing finishes.
        assertEquals(android.view.View.GONE, view(R.id.loadingView).getVisibility());
        // Leaving the landing paused and destroyed it, which let the client go.
        assertFalse(client.isConnected());
        assertNull(client.getAutoManageActivity());
    }

    @Test
    public void googleSignInAddsNewUserAndOpensColorTest() {
        MainActivity activity = launch();
        waitForScreen(SignInFragment.class);
        // An address the API does not know is added as a new user with no spectrum, so sign-in
        // goes to the colour test intro.
        googleSignIn(activity, Auth.resultIntent(ApiServer.googleIdToken("gil@example.com", "Gil", "Moss")));
        waitForScreen(PreTestFragment.class);
        Map<String, Object> user = api.user("gil@example.com");
        assertEquals("Moss", user.get("lastName"));
        assertEquals(user.get("appKey"), session().getString("appKey", null));
        assertEquals("Gil Moss", session().getString("name", null));
        assertEquals("Gil", session().getString("firstName", null));
    }

    @Test
    public void resubmitImagesSendsTheUserToTheColourTest() throws Exception {
        // With ResubmitImages, Ann goes to the colour test despite her spectrum, by email and then
        // by Google.
        api.setEvaluationStatus(ANN, "ResubmitImages");
        launch();
        signInWithEmail(ANN, "secret1");
        waitForScreen(PreTestFragment.class);
        assertEquals("ResubmitImages", session().getString("evaluationStatus", null));
        // Clearing the session makes the second launch start at the landing.
        session().edit().clear().commit();
        MainActivity activity = launch();
        waitForScreen(SignInFragment.class);
        googleSignIn(activity, Auth.resultIntent(ApiServer.googleIdToken(ANN, "Ann", "Lee")));
        waitForScreen(PreTestFragment.class);
    }

    @Test
    public void leavingWhileARequestRunsKeepsTheSessionItBringsAndShowsNothing() throws Exception {
        // Sign-up with a taken email, then as a new user.
        for (String email : new String[] {ANN, "nia@example.com"}) {
            launch();
            waitForScreen(SignInFragment.class);
            click(R.id.imNewButton);
            waitForScreen(SignUpFragment.class);
            type(R.id.emailTextSignUp, email);
            type(R.id.passwordTextSignUp, "pass12");
            type(R.id.password2TextSignUp, "pass12");
            type(R.id.firstNameText, "Nia");
            type(R.id.lastNameText, "Ray");
            ((Spinner) view(R.id.descriptionSpinner)).setSelection(1);
            click(R.id.agreeTOS);
            // Taps sign-up, then leaves the screen with the request still pending.
            tapAndLeave(R.id.signupButton);
        }
        // The taken email added nothing; the new address was added, and its session was kept
        // although the screen was gone.
        assertEquals("pass12", api.user("nia@example.com").get("password"));
        assertEquals("Nia Ray", session().getString("name", null));

        session().edit().clear().commit();
        openResetPassword();
        type(R.id.emailAddress, ANN);
        tapAndLeave(R.id.resetPasswordButton);
        assertEquals(true, api.user(ANN).get("resetRequested"));

        launch();
        // holdTasks and leave make the sign-in reply arrive after the screen is left; the app key
        // must still be stored.
        holdTasks();
        signInWithEmail(ANN, "secret1");
        leave();
        assertEquals("appkey-ann", session().getString("appKey", null));

        session().edit().clear().commit();
        MainActivity activity = launch();
        waitForScreen(SignInFragment.class);
        holdTasks();
        googleSignIn(activity, Auth.resultIntent(ApiServer.googleIdToken(ANN, "Ann", "Lee")));
        leave();
        assertEquals("appkey-ann", session().getString("appKey", null));
        // No toast in the whole test, including the taken-email sign-up that toasts when the
        // screen stays.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void expiredTokenIsRefreshedAndTheRequestSentOnceMore() throws Exception {
        String email = "nospectrum@example.com";
        // This user has no spectrum, so launch lands on the colour test intro.
        storeSessionOf(email, "secret1");
        MainActivity activity = launch();
        waitForScreen(PreTestFragment.class);
        String expired = token();

        // ApiRequestTask (loadUserDataSync as the account screen opens).
        api.expireTokens(email);
        // Opening the account screen loads user data with the expired token; the email showing and
        // a new token mean it refreshed and sent the request again.
        click(R.id.preTestMyAccountLink);
        waitForScreen(EditAccountFragment.class);
        assertEquals(email, text(R.id.emailEdit));
        String refreshed = token();
        assertNotEquals(expired, refreshed);

        // EditAccountFragment's retake still sends the token it read before that refresh.
        api.setEvaluationStatus(email, "Approved");
        // Retake clears the server-side evaluation status; the token changing again means that
        // request was also refreshed and resent.
        click(R.id.retakeTestButton);
        waitUntil(() -> shown() instanceof PreTestFragment);
        assertEquals("", api.user(email).get("evaluationStatus"));
        String refreshedAgain = token();
        assertNotEquals(refreshed, refreshedAgain);

        // ColorTestActivity fetching the questions.
        api.expireTokens(email);
        click(R.id.startColorTestButton);
        // The colour test activity is built by hand from the intent MainActivity started.
        ColorTestActivity test = Robolectric.buildActivity(ColorTestActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The first option image appears only once the questions request succeeded after the
        // refresh.
        waitUntil(() -> ((ImageView) test.findViewById(R.id.colorTestOption1)).getDrawable() != null);
        assertNotEquals(refreshedAgain, token());
        // No toast means no request failed along the way.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
