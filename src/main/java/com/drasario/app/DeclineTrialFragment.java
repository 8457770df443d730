package com.drasario.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.resource.ApiClient;
import tasks.ApiRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class DeclineTrialFragment extends Fragment {

    private DeclineListener listener;
    private SharedPreferences sessionPrefs;
    private String token;
    private View declineLayout;
    private View thanksLayout;

    private ApiClient apiClient;

    public DeclineTrialFragment() {
        // Required empty public constructor
    }

    private void submitDecline(int reasons) {
        String url = getString(R.string.apiUrl) + "/rpc/User/DeclineForReason";

        String data = "{\"waysToAssist\":\"" + Integer.toString(reasons) + "\"}";

        new ApiRequestTask(apiClient, sessionPrefs, token, "POST").execute(url, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =  inflater.inflate(R.layout.fragment_decline_trial, container, false);

        final MainActivity activity = (MainActivity)requireActivity();

        sessionPrefs = activity.getSharedPreferences(
                getString(R.string.sharedPrefs_session),
                Context.MODE_PRIVATE);

        token = sessionPrefs.getString("token", "");

        apiClient = new ApiClient(activity.getApplicationContext());

        declineLayout = rootView.findViewById(R.id.declineLayout);
        thanksLayout = rootView.findViewById(R.id.declineThanksLayout);

        String reasonsTitleText = "";
        String reasonsSubTitleText = "";
        String checkbox1Text = "";
        String checkbox2Text = "";
        String checkbox3Text = "";
        String checkbox4Text = "";
        String checkbox5Text = "";
        String reasonsButtonText = "";

        String thanksTitleText = "";
        String thanksSubTitleText = "";
        String thanksButtonText = "";

        try {
            JSONObject texts = activity.getTexts();
            reasonsTitleText = texts.getString("App.DeclineReasons.Title");
            reasonsSubTitleText = texts.getString("App.DeclineReasons.SubTitle");
            checkbox1Text = texts.getString("App.DeclineReasons.Option1");
            checkbox2Text = texts.getString("App.DeclineReasons.Option2");
            checkbox3Text = texts.getString("App.DeclineReasons.Option3");
            checkbox4Text = texts.getString("App.DeclineReasons.Option4");
            checkbox5Text = texts.getString("App.DeclineReasons.Option5");
            reasonsButtonText = texts.getString("App.DeclineReasons.SubmitButton");

            thanksTitleText = texts.getString("App.DeclineThanks.Title");
            thanksSubTitleText = texts.getString("App.DeclineThanks.SubTitle");
            thanksButtonText = texts.getString("App.DeclineThanks.Button");
        } catch(JSONException e) {
            e.printStackTrace();
        }

        TextView reasonsTitle = rootView.findViewById(R.id.declineReasonsTitle);
        reasonsTitle.setText(reasonsTitleText);

        TextView reasonsSubTitle = rootView.findViewById(R.id.declineReasonsSubTitle);
        reasonsSubTitle.setText(reasonsSubTitleText);

        final CheckBox checkbox1 = rootView.findViewById(R.id.declineReasonCheckbox1);
        checkbox1.setText(checkbox1Text);

        final CheckBox checkbox2 = rootView.findViewById(R.id.declineReasonCheckbox2);
        checkbox2.setText(checkbox2Text);

        final CheckBox checkbox3 = rootView.findViewById(R.id.declineReasonCheckbox3);
        checkbox3.setText(checkbox3Text);

        final CheckBox checkbox4 = rootView.findViewById(R.id.declineReasonCheckbox4);
        checkbox4.setText(checkbox4Text);

        final CheckBox checkbox5 = rootView.findViewById(R.id.declineReasonCheckbox5);
        checkbox5.setText(checkbox5Text);

        Button reasonsButton = rootView.findViewById(R.id.declineReasonsButton);
        reasonsButton.setText(reasonsButtonText);
        reasonsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each checked reason sets its own bit
                int reasons = 0;
                if (checkbox1.isChecked()) {
                    reasons += Math.pow(2, 1);
                }
                if (checkbox2.isChecked()) {
                    reasons += Math.pow(2, 2);
                }
                if (checkbox3.isChecked()) {
                    reasons += Math.pow(2, 3);
                }
                if (checkbox4.isChecked()) {
                    reasons += Math.pow(2, 4);
                }
                if (checkbox5.isChecked()) {
                    reasons += Math.pow(2, 5);
                }

                submitDecline(reasons);

                declineLayout.setVisibility(View.GONE);
                thanksLayout.setVisibility(View.VISIBLE);
            }
        });

        TextView thanksTitle = rootView.findViewById(R.id.declineThanksTitle);
        thanksTitle.setText(thanksTitleText);

        TextView thanksSubTitle = rootView.findViewById(R.id.declineThanksSubTitle);
        thanksSubTitle.setText(thanksSubTitleText);

        Button thanksButton = rootView.findViewById(R.id.declineThanksButton);
        thanksButton.setText(thanksButtonText);
        thanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToHome();
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    public void returnToHome() {
        MainActivity activity = (MainActivity)getActivity();
        activity.showFreeTrial(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DeclineListener) {
            listener = (DeclineListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public interface DeclineListener {
    }
}
