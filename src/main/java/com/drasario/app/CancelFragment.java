/*
 * Takes the user through cancelling a subscription: a list screen with yes and no buttons, then a
 * reasons screen with five checkboxes, then a confirmation dialog. After that dialog, the checked
 * reasons are packed into a bitmask and stored in the session preferences with a "WentToCancel"
 * flag, and the app's Play Store page is opened. When the fragment resumes with that flag set, it
 * asks RevenueCat for customer info, records the cancellation date, posts an app event chosen by
 * the "full" entitlement's period type, posts the reasons mask and lets MainActivity route onward.
 * The prefs and token fields are filled in onCreateView and read by onResume and by the request
 * tasks. onCreateView also starts or checks a one-week trial dated in the same preferences.
 */
package com.drasario.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.PeriodType;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;

import app.resource.ApiClient;
import tasks.ApiRequestTask;
import app.ui.IosDialogs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelFragment extends Fragment {
    /**
     * Session preferences, opened in onCreateView; onResume relies on this, which holds because a
     * fragment's view is created before the fragment resumes.
     */
    public SharedPreferences prefs;
    /**
     * Auth token from the session preferences, or an empty string when none is stored; handed to
     * both request tasks.
     */
    public String token;
    public ApiClient apiClient;
    /**
     * True when the stored trial start date is at most one week old; stays false when the stored
     * date cannot be parsed.
     */
    public boolean trialActive = false;
    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private CancelListener listener;

    public CancelFragment() {
        // Required empty public constructor
    }
    public interface CancelListener {
    }

    /**
     * Posts a user app event whose event type id is the single argument passed to execute, and
     * shows a toast for some error replies.
     */
    private class AddAppEventTask extends ApiRequestTask {
        public AddAppEventTask() {
            super(apiClient, prefs, token, "POST");
        }

        /**
         * Parses the reply as JSON and reads its "Status"; a reply that is not JSON or lacks that
         * key ends in the JSONException branch with no toast.
         */
        protected void handleResponse(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String status = jsonObject.getString("Status");

                Toast toast = null;
                if(result.equals("Unable to connect (UAE)."))
                    toast = Toast.makeText(getActivity().getApplicationContext(), result, Toast.LENGTH_SHORT);
                else if (status.equals("eventTypeIdNotRecognized"))
                    toast = Toast.makeText(getActivity().getApplicationContext(), "eventTypeId Not Recognized (UAE)", Toast.LENGTH_SHORT);
                if(toast != null)
                    toast.show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        /**
         * Builds the body with platform "1" and the given event type, so execute("12") sends
         * {"platform":"1","eventTypeId":"12"}.
         */
        @Override
        protected String doInBackground(String... payload) {
            // request body
            String reqBody = "{" +
                    "\"platform\":\"1\"," +
                    "\"eventTypeId\":\"" + payload[0] + "\"" +
                    "}";

            // Hands the full endpoint URL and the body to ApiRequestTask's own doInBackground,
            // with the POST method given in the constructor.
            return super.doInBackground(getString(R.string.apiUrl) + "/rpc/activity/adduserappevent", reqBody);
        }
        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }
    }
    /**
     * Turns the checked boxes into a bit set where box i (counted from zero) adds 2 to the power
     * i+1, so bit 0 is never used. The first and third boxes checked give 2 + 8 = 10, all five
     * give 62, none gives 0. Math.pow returns a double, and the compound += narrows the sum back
     * to int.
     */
    private static int reasonsMask(CheckBox... reasonBoxes) {
        int mask = 0;
        for(int i = 0; i < reasonBoxes.length; i++) {
            mask += reasonBoxes[i].isChecked() ? Math.pow(2, i+1) : 0;
        }
        return mask;
    }
    private void confirmCancel(final int r, final String header, final String optYes, final String optNo) {
        // No comes first and yes second so that index 1 in onCancelChoice means the user
        // confirmed.
        String[] options = { optNo, optYes };

        // The lambda carries the reasons mask r into the dialog callback, since the dialog only
        // reports which option was picked.
        IosDialogs.createIosDialog(
                getContext(),
                header,
                options,
                (dialogInterface, which) -> onCancelChoice(r, dialogInterface, which)
        ).show();
    }

    /**
     * Second option sends the user on to cancel, any other returns to the account screen.
     * @param r reasons
     * @param dialogInterface
     * @param which
     */
    private void onCancelChoice(int r, DialogInterface dialogInterface, int which) {
        if (which == 1) {
            sendCancelReason(r);
        } else {
            ((MainActivity) getActivity()).showEditAccount();
        }
    }

    /**
     * Stores the cancel reasons and opens the app's Play Store page.
     * @param r reasons
     */
    private void sendCancelReason(int r) {
        // checked again in onResume when the user comes back
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the flag and the mask are stored before the Play Store
        // activity takes the foreground and this fragment pauses.
        editor.putString("WentToCancel", "true");
        editor.putInt("ReasonsCancelling", r);
        editor.commit();

        // The market: URI is opened by the installed app that handles it, at this app's own
        // listing.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("market://details?id=com.drasario.app"));
        startActivity(browserIntent);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout holds both the cancel list panel and the reasons panel; the buttons below
        // switch between them without leaving the fragment.
        View view = inflater.inflate(R.layout.fragment_cancel, container, false);

        MainActivity activity = (MainActivity) requireActivity();
        prefs = activity.getSharedPreferences(getString(R.string.sharedPrefs_session), Context.MODE_PRIVATE);
        String trialStarted = prefs.getString("trialStarted", "");

        token = prefs.getString("token", "");

        // An empty value means no trial date was stored yet: today becomes the trial start and the
        // trial counts as active with no further check.
        if(trialStarted.equals("")) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                "MM/dd/yyyy");
            String dateString = dateFormat.format(new Date());
            prefs.edit().putString("trialStarted", dateString).commit();
            trialActive = true;
        } else {

            // see if trial is still active
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                "MM/dd/yyyy");
            try {
                // Parsing MM/dd/yyyy gives midnight of that day in the device time zone, so the
                // week is counted from the start of the stored day, not the hour the trial began.
                Date trialStartedDate = dateFormat.parse(trialStarted);
                // a week in milliseconds
                int trialLength = 60000 * 60 * 24 * 7;
                Date today = new Date();
                // 60000 * 60 * 24 * 7 = 604,800,000 ms, which still fits in an int. A trial stored
                // for day D stays active up to and including midnight at the start of day D+7.
                trialActive = ((today.getTime() - trialStartedDate.getTime())<=trialLength);
            } catch (ParseException e) {
                // On a malformed stored date trialActive keeps its earlier value, false unless set
                // before.
                e.printStackTrace();
            }

        }
        // Every text starts as an empty string so the views below can still be filled when the
        // texts fail to load.
        JSONObject json = null;
        String listHeader = "";
        String listItem1 = "";
        String listItem2 = "";
        String listItem3 = "";
        String listItem4 = "";
        String areYouSure = "";
        String yesOpt = "";
        String noOpt = "";
        String reasonsTitle = "";
        String reasonsSubTitle = "";
        String reason1 = "";
        String reason2 = "";
        String reason3 = "";
        String reason4 = "";
        String reason5 = "";
        String retainOpt = "";
        String submitOpt = "";

        try {
            // Texts come from MainActivity as a JSON object keyed by text ids; a missing key
            // throws and leaves that text and every one read after it empty.
            json = activity.getTexts();

            listHeader = json.getString("App.Cancel.ListHeader");
            listItem1 = json.getString("App.Cancel.ListItem1");
            listItem2 = json.getString("App.Cancel.ListItem2");
            listItem3 = json.getString("App.Cancel.ListItem3");
            listItem4 = json.getString("App.Cancel.ListItem4");
            areYouSure = json.getString("App.Cancel.AreYouSure");
            yesOpt = json.getString("App.Cancel.SubYes");
            noOpt = json.getString("App.Cancel.SubNo");
            reasonsTitle = json.getString("App.Cancel.Reasons.Title");
            reasonsSubTitle = json.getString("App.Cancel.Reasons.SubTitle");
            reason1 = json.getString("App.Cancel.Reasons.Option1");
            reason2 = json.getString("App.Cancel.Reasons.Option2");
            reason3 = json.getString("App.Cancel.Reasons.Option3");
            reason4 = json.getString("App.Cancel.Reasons.Option4");
            reason5 = json.getString("App.Cancel.Reasons.Option5");
            // the reasons view buttons only get texts when all texts were read
            retainOpt = noOpt;
            submitOpt = yesOpt;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Yes on the list screen does not cancel yet; it only swaps the list panel for the reasons
        // panel.
        Button yesCancel = (Button) view.findViewById(R.id. yesCancel);
        yesCancel.setText(yesOpt);
        yesCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide list, show reasons
                view.findViewById(R.id.cancelListView).setVisibility(View.GONE);
                view.findViewById(R.id.cancelReasonsView).setVisibility(View.VISIBLE);
            }
        });

        // cancel text button
        Button noCancel = (Button) view.findViewById(R.id. noCancel);
        noCancel.setText(noOpt);
        noCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // route to my account
                ((MainActivity) getActivity()).showEditAccount();
            }
        });


        // list text
        ((TextView) view.findViewById(R.id.cancelListHeader)).setText(listHeader);
        ((TextView) view.findViewById(R.id.cancelListItem1)).setText(listItem1);
        ((TextView) view.findViewById(R.id.cancelListItem2)).setText(listItem2);
        ((TextView) view.findViewById(R.id.cancelListItem3)).setText(listItem3);
        ((TextView) view.findViewById(R.id.cancelListItem4)).setText(listItem4);
        ((TextView) view.findViewById(R.id.cancelAreYouSure)).setText(areYouSure);

        ((TextView) view.findViewById(R.id.cancelReasonsTitle)).setText(reasonsTitle);
        ((TextView) view.findViewById(R.id.cancelReasonsSubTitle)).setText(reasonsSubTitle);

        // The checkboxes are final so the submit listener below can read them when it is clicked.
        final CheckBox r1 = (CheckBox) view.findViewById(R.id.cancelReasonCheckbox1);
        r1.setText(reason1);

        final CheckBox r2 = (CheckBox) view.findViewById(R.id.cancelReasonCheckbox2);
        r2.setText(reason2);

        final CheckBox r3 = (CheckBox) view.findViewById(R.id.cancelReasonCheckbox3);
        r3.setText(reason3);

        final CheckBox r4 = (CheckBox) view.findViewById(R.id.cancelReasonCheckbox4);
        r4.setText(reason4);

        final CheckBox r5 = (CheckBox) view.findViewById(R.id.cancelReasonCheckbox5);
        r5.setText(reason5);

        Button retain = (Button) view.findViewById(R.id. cancelReasonsRetain);
        retain.setText(retainOpt);
        retain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // continue with account
                ((MainActivity) getActivity()).showEditAccount();
            }
        });

        Button submitCancelReasons = (Button) view.findViewById(R.id. cancelReasonsSubmit);
        submitCancelReasons.setText(submitOpt);
        // Copied into final locals so the anonymous listener can capture them; the originals are
        // reassigned in the try block and so are not effectively final.
        final String confirmHeader = areYouSure;
        final String confirmYes = yesOpt;
        final String confirmNo = noOpt;
        submitCancelReasons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mask is computed at click time, from the boxes checked at that moment.
                final int r = reasonsMask(r1, r2, r3, r4, r5);
                confirmCancel(r, confirmHeader, confirmYes, confirmNo);
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the fragment keeps no activity after detaching.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // came back after being sent to the Play Store to cancel
        String wentToCancel = prefs.getString("WentToCancel", "");
        if(!wentToCancel.equals("")) {
            // Captured before the asynchronous request so the error callback has a context for its
            // toast.
            Activity activity = this.getActivity();

            // RevenueCat answers through a callback, so everything below runs after onResume has
            // returned.
            Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
                @Override
                public void onError(PurchasesError error) {
                    Toast.makeText(activity, "Sorry, could not get Subscription info", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onReceived(CustomerInfo customerInfo) {
                    // Looks up the entitlement with id "full"; null when the customer has never
                    // held it.
                    EntitlementInfo entitlement = customerInfo.getEntitlements().get("full");

                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "MM/dd/yyyy");
                    String dateString = dateFormat.format(new Date());

                    SharedPreferences.Editor editor = prefs.edit();
                    // Only an active entitlement records a cancellation: a NORMAL period stores
                    // today under "subCancelled" and posts event 14, any other period type stores
                    // it under "trialCancelled" and posts event 12.
                    if (entitlement != null && entitlement.isActive()) {
                        if (entitlement.getPeriodType() == PeriodType.NORMAL) {
                            editor.putString("subCancelled", dateString).commit();
                            new AddAppEventTask().execute("14");
                        } else {
                            editor.putString("trialCancelled", dateString).commit();
                            new AddAppEventTask().execute("12");
                        }
                    }

                    // send cancel reasons
                    int r = prefs.getInt("ReasonsCancelling", 0);
                    if(r > 0) {
                        String apiUrl = getString(R.string.apiUrl) + "/rpc/User/CancelForReasons";

                        String reqBody = "{" +
                                "\"reasonsCancelling\":\"" + Integer.toString(r) + "\"" +
                                "}";

                        // Uses the plain ApiRequestTask since its reply is not inspected here.
                        new ApiRequestTask(apiClient, prefs, token, "POST").execute(apiUrl, reqBody);
                    }



                    ((MainActivity) getActivity()).routeByStatus();
                }
            });
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement CancelListener, otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof CancelFragment.CancelListener) {
            listener = (CancelFragment.CancelListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
