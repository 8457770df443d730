package com.drasario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.revenuecat.purchases.PeriodType;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {
    /**
     * Ann's email is both her sign-in and the key for api.user and api.events.
     */
    private static final String ANN = "ann@example.com";

    /** Ann, unpaid, from the free-trial offer's "my account" link. */
    private EditAccountFragment openAccount() throws Exception {
        storeSessionOf(ANN, "secret1");
        launch();
        waitForScreen(FreeTrialFragment.class);
        click(R.id.introButton);
        click(R.id.freeTrialMyAccountLink);
        return waitForScreen(EditAccountFragment.class);
    }

    /** On the cancel screen's confirmation dialog, taps the row that shows option. */
    private void choose(String option) {
        // Looks through the rows of the most recent dialog and compares each row's item to the
        // option text.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The loop does not stop at a match, so every row that shows the option is tapped; if none
        // matches, nothing is tapped and the caller's next wait fails.
        for (int p = 0; p < list.getCount(); p++) {
            if (option.equals(list.getItemAtPosition(p))) {
                list.performItemClick(null, p, p);
            }
        }
        idle();
    }

    /** From the account, through the cancel list and reasons, to the dialog's choice. */
    private void cancelWith(String choice, int... reasons) throws Exception {
        // Reasons are checkbox view ids tapped in order, and choice is a texts.json key whose text
        // names the dialog row, such as App.Cancel.SubYes.
        click(R.id.cancelSubscriptionButton);
        waitForScreen(CancelFragment.class);
        click(R.id.yesCancel);
        assertEquals(View.VISIBLE, view(R.id.cancelReasonsView).getVisibility());
        for (int reason : reasons) {
            click(reason);
        }
        click(R.id.cancelReasonsSubmit);
        choose(texts().getString(choice));
    }

    /**
     * True when any event stored for Ann has an EventTypeId equal to id.
     */
    private boolean hasEvent(String id) {
        return api.events(ANN).stream().anyMatch(e -> e.get("EventTypeId").equals(id));
    }


    @Test
    public void editAccountShowsTheUserDataAndSavesIt() throws Exception {
        // Saving shows a new EditAccountFragment, so the old instance is kept to tell the reloaded
        // screen apart.
        EditAccountFragment before = openAccount();
        assertEquals("Ann\nYour spectrum is 2", text(R.id.editAccountTitle));
        assertEquals(ANN, text(R.id.emailEdit));
        assertEquals("Lee", text(R.id.lastNameEdit));
        assertEquals(2, ((Spinner) view(R.id.descriptionSpinnerEdit)).getSelectedItemPosition());
        assertTrue(((CheckBox) view(R.id.newsletterSignUpEdit)).isChecked());
        ((Spinner) view(R.id.descriptionSpinnerEdit)).setSelection(3);
        click(R.id.newsletterSignUpEdit);
        // The stored description is the spinner position minus one, with position 0 meaning none
        // chosen: position 3 saves "2", and the starting position 2 matches the stored "1" checked
        // below.
        click(R.id.saveEdit);
        // Waits for a different EditAccountFragment instance with a view, which is the reloaded
        // account.
        waitUntil(() -> shown() != before && shown() instanceof EditAccountFragment && shown().getView() != null);
        assertEquals("2", api.user(ANN).get("description"));
        assertEquals("False", api.user(ANN).get("subscribed"));
        assertEquals(3, ((Spinner) view(R.id.descriptionSpinnerEdit)).getSelectedItemPosition());
        assertFalse(((CheckBox) view(R.id.newsletterSignUpEdit)).isChecked());
    }

    @Test
    public void editAccountBranches() throws Exception {
        openAccount();
        // Save with no description: its error, nothing stored.
        Spinner description = view(R.id.descriptionSpinnerEdit);
        description.setSelection(0);
        // Lets main-looper work from the new selection run before Save is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        click(R.id.saveEdit);
        assertEquals("Description is required", ((TextView) description.getSelectedView()).getError().toString());
        // Waits out any started background task, so a save sent in spite of the error would show
        // up in the check below.
        drainTasks();
        assertEquals("1", api.user(ANN).get("description"));
        // Retake with an expired token: refreshed once, spectrum cleared, the test's intro.
        String oldToken = session().getString("token", "");
        // The next request is answered 401, and the request task renews the token once and sends
        // it again, so the stored token must change.
        api.expireTokens(ANN);
        click(R.id.retakeTestButton);
        waitForScreen(PreTestFragment.class);
        assertNotEquals(oldToken, session().getString("token", ""));
        assertEquals("", session().getString("spectrum", "?"));
        assertEquals("", api.user(ANN).get("spectrum"));
        // A retake the API does not answer gives its toast.
        click(R.id.preTestMyAccountLink);
        waitForScreen(EditAccountFragment.class);
        api.stop();
        click(R.id.retakeTestButton);
        waitUntil(() -> "Unable to connect.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown() instanceof EditAccountFragment);
    }

    @Test
    public void cancellingStoresTheReasonsOpensTheStoreAndReportsOnReturn() throws Exception {
        // Checkboxes 1 and 3 store ReasonsCancelling as 10, and the store page opens for the app's
        // package.
        openAccount();
        cancelWith("App.Cancel.SubYes", R.id.cancelReasonCheckbox1, R.id.cancelReasonCheckbox3);
        assertEquals("true", session().getString("WentToCancel", ""));
        assertEquals(10, session().getInt("ReasonsCancelling", 0));
        assertEquals("market://details?id=com.drasario.app", shadowOf(controller.get()).getNextStartedActivity().getDataString());
        // The subscription is still active while it runs out; the token expired while away.
        setPaid(PeriodType.NORMAL);
        String oldToken = session().getString("token", "");
        api.expireTokens(ANN);
        // Pausing and resuming stands for coming back from the store; with the token expired, the
        // report must renew it.
        controller.pause().resume(); // back from the store
        waitForScreen(MainFragment.class);
        waitUntil(() -> hasEvent("14") && "10".equals(api.user(ANN).get("reasonsCancelling")));
        drainTasks();
        // After all tasks are drained, event 14 is still counted only once, so the return reports
        // the cancellation a single time.
        assertEquals(1, api.events(ANN).stream().filter(e -> e.get("EventTypeId").equals("14")).count());
        assertNotEquals(oldToken, session().getString("token", ""));
        assertEquals(daysAgo(0), session().getString("subCancelled", ""));
    }

    @Test
    public void cancelBranches() throws Exception {
        openAccount();
        // "Cancel trial" too opens it. The first visit records the trial start, active for seven days.
        click(R.id.cancelTrialButton);
        // The first visit records today as the trial start.
        assertTrue(waitForScreen(CancelFragment.class).trialActive);
        assertEquals(daysAgo(0), session().getString("trialStarted", ""));
        // The trial start is moved to 8 and then 6 days ago: 8 < 7 is false, so the trial is not
        // active, and 6 < 7 makes it active again.
        for (int days : new int[] {8, 6}) {
            session().edit().putString("trialStarted", daysAgo(days)).commit();
            click(R.id.noCancel);
            waitForScreen(EditAccountFragment.class);
            click(R.id.cancelTrialButton);
            assertEquals(days < 7, waitForScreen(CancelFragment.class).trialActive);
        }
        // Keeping it, from the reasons or from the dialog, goes back to the account.
        click(R.id.yesCancel);
        click(R.id.cancelReasonsRetain);
        waitForScreen(EditAccountFragment.class);
        // Choosing to keep the subscription returns to the account and leaves WentToCancel unset.
        cancelWith("App.Cancel.SubNo", R.id.cancelReasonCheckbox2);
        waitForScreen(EditAccountFragment.class);
        assertEquals("", session().getString("WentToCancel", ""));
        // A trial cancelled with no reasons: event 12 and no CancelForReasons.
        cancelWith("App.Cancel.SubYes");
        // A trial-period entitlement on return reports event 12 instead of 14, and with no reasons
        // ticked the API's reasonsCancelling stays empty.
        setPaid(PeriodType.TRIAL);
        controller.pause().resume(); // back from the store
        waitForScreen(MainFragment.class);
        waitUntil(() -> hasEvent("12"));
        drainTasks();
        assertFalse(hasEvent("14"));
        assertEquals("", api.user(ANN).get("reasonsCancelling"));
        assertEquals(daysAgo(0), session().getString("trialCancelled", ""));
    }

    @Test
    public void deletingTheAccountClearsTheSessionAndShowsTheSignInLanding() throws Exception {
        openAccount();
        click(R.id.editAccountDeleteButton);
        waitForScreen(DeleteAccountFragment.class);
        click(R.id.deleteAcctOverlayContinue);
        // Continue on the overlay hides it and shows the confirmation layout.
        assertEquals(View.GONE, view(R.id.deleteAcctOverlay).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.confirmDeleteLayout).getVisibility());
        click(R.id.confirmDeleteAcctContinue);
        waitForScreen(SignInFragment.class);
        assertEquals("Success.", ShadowToast.getTextOfLatestToast());
        assertEquals(texts().getString("App.LogIn.LogIn"), text(R.id.logInButton));
        assertNull(api.user(ANN));
        assertEquals("", session().getString("token", ""));
        // The deleted user's email no longer signs in.
        signInWithEmail(ANN, "secret1");
        waitUntil(() -> ((TextView) view(R.id.passwordText)).getError() != null);
        assertEquals("", session().getString("token", ""));
    }

    @Test
    public void deleteBranches() throws Exception {
        openAccount();
        // Cancel on the overlay, or keep the account on the confirmation: back to the account.
        for (int keep : new int[] {R.id.deleteAcctOverlayCancel, R.id.confirmDeleteAcctRetain}) {
            click(R.id.editAccountDeleteButton);
            waitForScreen(DeleteAccountFragment.class);
            if (keep == R.id.confirmDeleteAcctRetain) {
                click(R.id.deleteAcctOverlayContinue);
            }
            click(keep);
            waitForScreen(EditAccountFragment.class);
        }
        // A refused deletion: its toast and the confirmation again.
        click(R.id.editAccountDeleteButton);
        waitForScreen(DeleteAccountFragment.class);
        click(R.id.deleteAcctOverlayContinue);
        api.expireTokens(ANN);
        click(R.id.confirmDeleteAcctContinue);
        waitUntil(() -> "Something went wrong.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, view(R.id.confirmDeleteLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.IsDeletingLayout).getVisibility());
        assertNotNull(api.user(ANN));
    }

    @Test
    public void leavingWhileASaveOrDeletionRunsShowsNothingAndADeletionStillEndsTheSession() throws Exception {
        openAccount();
        ((Spinner) view(R.id.descriptionSpinnerEdit)).setSelection(3);
        // The save is held until the activity is destroyed; once released it still stores "2", the
        // value for position 3.
        tapAndLeave(R.id.saveEdit);
        assertEquals("2", api.user(ANN).get("description"));
        openAccount();
        click(R.id.editAccountDeleteButton);
        waitForScreen(DeleteAccountFragment.class);
        click(R.id.deleteAcctOverlayContinue);
        // The deletion finishes after the screen is gone and still removes the user and clears the
        // token.
        tapAndLeave(R.id.confirmDeleteAcctContinue);
        assertNull(api.user(ANN));
        assertEquals("", session().getString("token", ""));
        // Neither finished request showed a toast, because the screen had already been left.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void unsafeImagesEndTheSessionAfterTenSecondsAndRestartOnSignIn() throws Exception {
        api.setEvaluationStatus(ANN, "UnsafeImages");
        storeSessionOf(ANN, "secret1");
        MainActivity activity = launch();
        waitForScreen(UnsafeImagesFragment.class);
        assertNull(menuItem());
        assertEquals(texts().getString("App.AccountTerminated.Title"), text(R.id.unsafeImagesTitle));
        // At 9 s the session is untouched; one more second passes the 10 s mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals("UnsafeImages", session().getString("evaluationStatus", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (String key : new String[] {"appKey", "token", "spectrum", "evaluationStatus", "name"}) {
            // Null is the default here, so reading "" shows each key was written empty rather than
            // removed.
            assertEquals("", session().getString(key, null));
        }
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart intent is built as the system would build it, and it lands on the sign-in
        // landing.
        controller = Robolectric.buildActivity(MainActivity.class, restart).setup();
        waitForScreen(SignInFragment.class);

        // Left before the 10 s are up: nothing happens until the screen shows again.
        storeSessionOf(ANN, "secret1");
        MainActivity left = launch();
        waitForScreen(UnsafeImagesFragment.class);
        leave();
        // The activity was destroyed before the 10 s ran out, so the status stays and no restart
        // is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("UnsafeImages", session().getString("evaluationStatus", ""));
        assertNull(shadowOf(left).getNextStartedActivity());
    }
}
