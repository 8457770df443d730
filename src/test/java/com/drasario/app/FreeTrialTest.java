/*
 * Drives the free-trial screens end to end for a signed-in user who has a spectrum but no
 * subscription. It covers the intro, the offer with its sample gallery and links, the decline
 * survey, and each way a purchase can end. offer() stores the session, launches MainActivity and
 * waits for FreeTrialFragment, tapping past the intro when asked. Before tapping a subscription
 * button, each test sets StandInStore's offerings, purchase result or customer info. Results are
 * read from on-screen texts, session preferences, MainActivity's subscription type, and the event
 * ids the API recorded, which events() joins into strings such as "2,11".
 */
package com.drasario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PeriodType;
import com.revenuecat.purchases.StandInStore;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FreeTrialTest extends AppTestBase {
    /**
     * The account every test signs in as, and the key used to look up its user record and events
     * in the API.
     */
    private static final String ANN = "ann@example.com";

    @Test
    public void introThenOfferWithTheSampleGalleryAndLinks() throws Exception {
        // offer(false) stops on the intro, so its subtitle can be checked before the intro button
        // swaps it for the offer.
        MainActivity main = offer(false);
        assertEquals("Your spectrum is " + texts().getString("App.SpectrumDesc.2") + ".", text(R.id.introSubTitle));
        click(R.id.introButton);
        assertEquals(View.GONE, view(R.id.introLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.freeTrialLayout).getVisibility());
        assertEquals(texts().getString("App.StartTrial.OptionMonthly"), text(R.id.monthlySubscriptionButton));
        // Event 2 is recorded once the offer is shown; the API only has it after a while, so the
        // test waits for it.
        waitUntil(() -> events().equals("2"));
        assertTrue(session().getBoolean("freeTrialOffered", false));
        RecyclerView gallery = view(R.id.freeTrialGalleryImages);
        // Without a subscription, the gallery holds only the three sample palettes.
        assertEquals(3, gallery.getAdapter().getItemCount());
        // Each thumbnail shows its palette image from the API (Glide).
        waitUntil(() -> gallery.getChildCount() == 3 && thumbnail(gallery, 2) != null);
        click(R.id.freeTrialTosLink);
        // The terms link leaves the app with an ACTION_VIEW intent, which Robolectric records
        // instead of opening.
        Intent terms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://vendor.example/terms-of-use/", terms.getDataString());
        click(R.id.freeTrialMyAccountLink);
        waitForScreen(EditAccountFragment.class);
    }

    @Test
    public void declineSendsTheCheckedReasonsAndReturnsToTheOffer() throws Exception {
        // offer(true) taps past the intro, so the decline button is already on screen.
        offer(true);
        click(R.id.declineTrialButton);
        waitForScreen(DeclineTrialFragment.class);
        assertEquals(texts().getString("App.DeclineReasons.Option4"), text(R.id.declineReasonCheckbox4));
        click(R.id.declineReasonCheckbox1);
        click(R.id.declineReasonCheckbox4);
        // With reasons 1 and 4 checked, the posted value is 2 + 16 = 18, which the wait below
        // reads back as the string field waysToAssist.
        click(R.id.declineReasonsButton);
        assertEquals(View.VISIBLE, view(R.id.declineThanksLayout).getVisibility());
        assertEquals(texts().getString("App.DeclineThanks.Title"), text(R.id.declineThanksTitle));
        // Reason n sets bit n.
        waitUntil(() -> "18".equals(api.user(ANN).get("waysToAssist")));
        click(R.id.declineThanksButton);
        // The thanks button goes back to the offer itself, not to the intro, as the visibility
        // checks show.
        waitForScreen(FreeTrialFragment.class);
        assertEquals(View.GONE, view(R.id.introLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.freeTrialLayout).getVisibility());
    }

    @Test
    public void unpaidOrWithoutAnActiveEntitlementThePurchaseEndsInAToast() throws Exception {
        // Unpaid: each purchase fails and the offer shows again, from which the user can decline.
        offer(true);
        // Both plan buttons are tried in turn against StandInStore's default result, which does
        // not complete payment. After each failure the loading indicator is hidden and the offer
        // stays on screen.
        for (int button : new int[] {R.id.annualSubscriptionButton, R.id.monthlySubscriptionButton}) {
            click(button);
            assertEquals("Failure Purchasing Subscription.\nThe payment was not completed.", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, view(R.id.freeTrialLayout).getVisibility());
            assertEquals(View.GONE, view(R.id.freeTrialLoading).getVisibility());
        }
        click(R.id.declineTrialButton);
        waitForScreen(DeclineTrialFragment.class);

        // No current offering and an empty map leave nothing to buy, so the purchase ends in the
        // nothing-available toast.
        StandInStore.setOfferings(new Offerings(null, Collections.<String, Offering>emptyMap()));
        offer(true);
        click(R.id.monthlySubscriptionButton);
        assertEquals("Sorry, nothing currently available.", ShadowToast.getTextOfLatestToast());
        // reset() restores the default offerings before the relaunch, so the later cases reach the
        // purchase itself.
        StandInStore.reset();
        offer(true);

        // The purchase succeeds, but its "full" entitlement is inactive.
        StandInStore.setPurchaseResult(customer(false));
        click(R.id.monthlySubscriptionButton);
        assertEquals("Entitlement inactive. Please close the app and log back in.", ShadowToast.getTextOfLatestToast());

        // This purchase result carries no entitlements at all. The app leaves the subscription
        // type null, records no trial start and stays on the offer.
        StandInStore.setPurchaseResult(new CustomerInfo(Collections.<String, EntitlementInfo>emptyMap()));
        MainActivity main = offer(true);
        click(R.id.annualSubscriptionButton);
        assertEquals("Entitlement missing. Please close the app and log back in.", ShadowToast.getTextOfLatestToast());
        assertNull(main.getSubscriptionType());
        assertEquals("", session().getString("trialStarted", ""));
        assertTrue(shown() instanceof FreeTrialFragment);
    }

    @Test
    public void theFirstActivationStartsTheTrialAndOpensTheMainMenu() throws Exception {
        // An active "full" entitlement with period TRIAL makes the purchase succeed.
        StandInStore.setPurchaseResult(customer(true));
        MainActivity main = offer(true);
        click(R.id.monthlySubscriptionButton);
        waitForScreen(MainFragment.class);
        // With no earlier trial in the session, the purchase stores today as trialStarted, keeps
        // TRIAL, and posts 11 after the offer's 2.
        assertEquals(daysAgo(0), session().getString("trialStarted", ""));
        assertEquals(PeriodType.TRIAL, main.getSubscriptionType());
        waitUntil(() -> events().equals("2,11"));
    }

    @Test
    public void laterActivationsPost13AfterACancelledTrialElse15AndSetNormal() throws Exception {
        StandInStore.setPurchaseResult(customer(true));
        // A trial start and a cancellation are already stored, so this purchase counts as a
        // subscription. The type becomes NORMAL although the entitlement reports TRIAL, subStarted
        // is today, and 13 is posted.
        session().edit().putString("trialStarted", "01/02/2024").putString("trialCancelled", "01/05/2024").commit();
        MainActivity main = offer(true);
        click(R.id.annualSubscriptionButton);
        waitForScreen(MainFragment.class);
        assertEquals(PeriodType.NORMAL, main.getSubscriptionType());
        assertEquals(daysAgo(0), session().getString("subStarted", ""));
        waitUntil(() -> events().equals("2,13"));
        // The gallery info is rebuilt for the subscription: every palette, not just the samples.
        waitUntil(() -> "12".equals(text(R.id.paletteGalleryQty)));
        // Right after subscribing, all 6 courses still count as not viewed.
        waitUntil(() -> main.getRemainingEvents() == 6);

        // Lapsed after a cancelled subscription, the user subscribes again: a renewal.
        session().edit().putString("subCancelled", "02/01/2024").commit();
        // Customer info without entitlements sends the relaunch back to the offer instead of the
        // main menu.
        StandInStore.setCustomerInfo(new CustomerInfo(Collections.<String, EntitlementInfo>emptyMap()));
        MainActivity again = offer(true);
        click(R.id.monthlySubscriptionButton);
        waitForScreen(MainFragment.class);
        assertEquals(PeriodType.NORMAL, again.getSubscriptionType());
        assertEquals(daysAgo(0), session().getString("subRenewed", ""));
        // The relaunch posts the offer's 2 again, then the renewal posts 15, after the first run's
        // events.
        waitUntil(() -> events().equals("2,13,2,15"));
    }

    @Test
    public void eventsAreRecordedForTheUserButUnknownIdsAreNot() throws Exception {
        MainActivity main = offer(false);
        // The API keeps no record of id 99, so only 18 shows up in the list.
        main.postEvent("99");
        main.postEventWithDetails(18, "3:Colour basics", 3, "Colour basics");
        // Requests go out one after another, so 99 has been answered once 18 is recorded.
        waitUntil(() -> events().equals("18"));
        assertEquals("3:Colour basics", api.events(ANN).get(0).get("Description"));
        // Then the courses not viewed yet are counted again: course 3 is viewed.
        waitUntil(() -> main.getRemainingEvents() == 5);
    }

    /**
     * The entitlement is always named "full" with period TRIAL; only its active flag varies.
     */
    private static CustomerInfo customer(boolean active) {
        return new CustomerInfo(Collections.singletonMap("full", new EntitlementInfo("full", active, PeriodType.TRIAL)));
    }

    /**
     * Null until the image loader has set the thumbnail of child i.
     */
    private static Drawable thumbnail(RecyclerView gallery, int i) {
        return ((ImageView) gallery.getChildAt(i).findViewById(R.id.customGalleryImage)).getDrawable();
    }

    /** Launches the app for Ann, who has a spectrum and no subscription, and waits for the offer. */
    private MainActivity offer(boolean pastIntro) throws Exception {
        // The session is stored before launch so the app starts signed in and routes straight to
        // the offer.
        storeSessionOf(ANN, "secret1");
        MainActivity main = launch();
        waitForScreen(FreeTrialFragment.class);
        if (pastIntro) {
            click(R.id.introButton);
        }
        return main;
    }

    /** The ids of the events the API recorded for Ann, comma-separated. */
    private String events() {
        // Ids keep the API's order, so whole sequences can be compared; no events give "".
        StringBuilder ids = new StringBuilder();
        for (Map<String, Object> event : api.events(ANN)) {
            ids.append(ids.length() > 0 ? "," : "").append(event.get("EventTypeId"));
        }
        return ids.toString();
    }
}
