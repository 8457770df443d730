/*
 * Runs an in-app subscription purchase through the RevenueCat Purchases SDK, then records the
 * result on the device. startMonthlyPurchase and startAnnualPurchase configure purchases on the
 * activity, fetch offerings, pick a package by identifier from the offering named MONTHLY_ID and
 * pass it to purchasePackage. When the finished purchase carries an active "full" entitlement,
 * activateAccess writes trial or subscription dates to the session SharedPreferences and updates
 * the activity's subscription state. It then rebuilds gallery info if palettes was given and shows
 * the main menu. Failures and empty results end in a toast rather than an exception.
 */
package app.subscription;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.drasario.app.MainActivity;
import com.drasario.app.R;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PeriodType;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import palette.PaletteDataSource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;

public class SubscriptionFlow {
    /**
     * Put before the SDK error message in the purchase failure toast, joined to it by a period and
     * a line break.
     */
    private static final String ERROR_HEADER = "Failure Purchasing Subscription";
    /**
     * Name of the offering that both start methods look up, the annual one included.
     */
    private static final String MONTHLY_ID = "monthlySubscription";


    private final MainActivity activity;
    private final PaletteDataSource palettes;

    /**
     * palettes may be null. In that case gallery info is not rebuilt after access is granted.
     */
    public SubscriptionFlow(MainActivity activity, PaletteDataSource palettes) {
        this.activity = activity;
        this.palettes = palettes;
    }
    /**
     * Starts the SDK purchase flow for one package, with activity as the host. The result arrives
     * only through the callback: success passes the entitlement check before reaching
     * activateAccess, and failure leads only to toasts and view changes.
     */
    private void purchasePackage(Package packageToPurchase) {
        Purchases.getSharedInstance().purchasePackage(activity, packageToPurchase, new PurchaseCallback() {
            @Override
            public void onCompleted(Purchase purchase, CustomerInfo purchaserInfo) {
                // Access is granted only when the "full" entitlement exists and its isActive() is true. A
                // missing or inactive entitlement only shows a toast.
                EntitlementInfo fullEntitlement = purchaserInfo.getEntitlements().get("full");
                if (fullEntitlement != null) {
                    if(!fullEntitlement.isActive()) {
                        Toast.makeText(activity.getBaseContext(), "Entitlement inactive. Please close the app and log back in.", Toast.LENGTH_LONG).show();
                    } else {
                        activateAccess();
                    }
                } else {
                    Toast.makeText(activity.getBaseContext(), "Entitlement missing. Please close the app and log back in.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(PurchasesError error, boolean userCancelled) {
                // A user cancel gets a plain message, and any other failure shows ERROR_HEADER
                // followed by the SDK's message on a new line. Nothing is written to preferences
                // in either case.
                if(userCancelled) {
                    Toast.makeText(activity.getBaseContext(), "Purchase cancelled", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity.getBaseContext(), ERROR_HEADER + ".\n" + error.getMessage(), Toast.LENGTH_LONG).show();
                }
                // Runs in both error cases: the free trial layout is shown and the loading view is
                // hidden. The success path leaves these two views as they are.
                activity.findViewById(R.id.freeTrialLayout).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.freeTrialLoading).setVisibility(View.GONE);
            }
        });
    }
    /**
     * Picks the purchase stage from three stored date strings. An empty trialStarted records today
     * as the trial start and sets TRIAL. Otherwise it sets NORMAL and records subStarted or
     * subRenewed. For example, trialStarted and trialCancelled set with subCancelled empty records
     * subStarted, while trialStarted set with both cancel dates empty records subRenewed.
     */
    private void activateAccess() {
        SharedPreferences sharedSessionPref = activity.getSharedPreferences(
                activity.getString(R.string.sharedPrefs_session), Context.MODE_PRIVATE);
        String trialStartDate = sharedSessionPref.getString("trialStarted", "");
        String trialCancelledDate = sharedSessionPref.getString("trialCancelled", "");
        String subscriptionCancelledDate = sharedSessionPref.getString("subCancelled", "");
        if (trialStartDate.equals("")) {
            activity.postEvent("11");
            // Dates are stored as text with a two-digit month and day and a four-digit year,
            // separated by slashes, in the device's default time zone.
            String todayDate = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
            // commit() writes synchronously, so the trial start is stored before setSubscription
            // changes the activity's state.
            sharedSessionPref.edit().putString("trialStarted", todayDate).commit();
            activity.setSubscription(PeriodType.TRIAL);
        } else {
            String todayDate;
            if (!trialCancelledDate.equals("") && subscriptionCancelledDate.equals("")) {
                //new subscription after trial
                activity.postEvent("13");
                todayDate = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
                sharedSessionPref.edit().putString("subStarted", todayDate).commit();
            } else {
                // Covers every other case once a trial has started: both cancel dates set, both
                // empty, or only subCancelled set.
                activity.postEvent("15");
                todayDate = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
                sharedSessionPref.edit().putString("subRenewed", todayDate).commit();
            }
            // Only this branch calls updateRemainingCount. The first-trial branch skips it.
            activity.setSubscription(PeriodType.NORMAL);
            activity.updateRemainingCount();
        }
        // Runs after setSubscription, so buildGalleryInfo receives the updated
        // getSubscriptionType(). A JSONException is shown as a toast, and the main menu still
        // opens.
        if(palettes != null) {
            try {
                palettes.buildGalleryInfo(activity, activity.getSubscriptionType(), activity.getDaysSincePurchase());
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getBaseContext(), "Sorry, there was a problem building gallery info. Try restarting.", Toast.LENGTH_LONG).show();
            }
        }
        // Reached on every path through this method, including a failed gallery rebuild.
        activity.showMainMenu();
    }

    /**
     * configurePurchases runs first. Exceptions thrown synchronously are only printed, while a
     * failed offerings request reports through onError(PurchasesError).
     */
    public void startMonthlyPurchase() {
        try {
            activity.configurePurchases();
            Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
                @Override
                public void onError(PurchasesError error) {
                    Toast.makeText(activity.getBaseContext(), "An error occurred.\n" + error.getMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onReceived(Offerings offerings) {
                    boolean monthlySubFound = false;
                    // If getCurrent() is null or no offering is named MONTHLY_ID, monthlySubFound stays
                    // false and the "nothing available" toast is shown.
                    if (offerings.getCurrent() != null) {
                        com.revenuecat.purchases.Offering offering = offerings.getOffering(MONTHLY_ID);
                        if (offering != null) {
                            List<Package> packages = offering.getAvailablePackages();
                            for (int i = 0; i < packages.size(); i++) {
                                // purchasePackage is called for every package whose getIdentifier() equals
                                // this identifier.
                                if (packages.get(i).getIdentifier().equals("$rc_monthly")) {
                                    Package monthlyPackage = packages.get(i);
                                    monthlySubFound = true;
                                    purchasePackage(monthlyPackage);
                                }
                            }
                        }
                    }
                    if(!monthlySubFound) {
                        Toast.makeText(activity.getBaseContext(), "Sorry, nothing currently available.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same steps as startMonthlyPurchase but picks the package whose identifier is
     * "$rc_annual", still inside the offering named MONTHLY_ID. Exceptions thrown synchronously by
     * configurePurchases or getOfferings are only printed.
     */
    public void startAnnualPurchase() {
        try {
            activity.configurePurchases();
            Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
                @Override
                public void onError(PurchasesError error) {
                    Toast.makeText(activity.getBaseContext(), "An error occurred.\n" + error.getMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onReceived(Offerings offerings) {
                    boolean yearlySubFound = false;
                    if (offerings.getCurrent() != null) {
                        com.revenuecat.purchases.Offering offering = offerings.getOffering(MONTHLY_ID);
                        if (offering != null) {
                            List<Package> packages = offering.getAvailablePackages();
                            for (int i = 0; i < packages.size(); i++) {
                                // Each matching package starts its own purchase. With no match,
                                // yearlySubFound stays false and the unavailable toast is shown.
                                if (packages.get(i).getIdentifier().equals("$rc_annual")) {
                                    Package annualPackage = packages.get(i);
                                    yearlySubFound = true;
                                    purchasePackage(annualPackage);
                                }
                            }
                        }
                    }
                    if(!yearlySubFound) {
                        Toast.makeText(activity.getBaseContext(), "Sorry, nothing currently available.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
