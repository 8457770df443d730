package com.drasario.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import session.SessionManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class DeleteAccountFragment extends Fragment {

    private DeleteAccountListener listener;

    public DeleteAccountFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_delete_account, container, false);

        final MainActivity activity = (MainActivity)requireActivity();

        final LinearLayout overlayLayout = view.findViewById(R.id.deleteAcctOverlay);

        TextView overlayTitle = view.findViewById(R.id.deleteAcctOverlayTitle);
        TextView overlayText = view.findViewById(R.id.deleteAcctOverlayText);
        Button overlayCancel = view.findViewById(R.id.deleteAcctOverlayCancel);
        Button overlayContinue = view.findViewById(R.id.deleteAcctOverlayContinue);

        final LinearLayout confirmLayout = view.findViewById(R.id.confirmDeleteLayout);

        TextView confirmTitle = view.findViewById(R.id.confirmDeleteTitle);
        TextView confirmItem1 = view.findViewById(R.id.confirmDeleteListItem1);
        TextView confirmItem2 = view.findViewById(R.id.confirmDeleteListItem2);
        TextView confirmItem3 = view.findViewById(R.id.confirmDeleteListItem3);
        TextView confirmItem4 = view.findViewById(R.id.confirmDeleteListItem4);
        TextView confirmItem5 = view.findViewById(R.id.confirmDeleteListItem5);
        TextView confirmItem6 = view.findViewById(R.id.confirmDeleteListItem6);
        TextView confirmButtonsHeader = view.findViewById(R.id.confirmDeleteButtonsHeader);
        Button confirmRetain = view.findViewById(R.id.confirmDeleteAcctRetain);
        Button confirmContinue = view.findViewById(R.id.confirmDeleteAcctContinue);

        final LinearLayout isDeletingLayout = view.findViewById(R.id.IsDeletingLayout);

        TextView isDeletingTitle = view.findViewById(R.id.isDeletingTitle);
        TextView isDeletingBodyText = view.findViewById(R.id.isDeletingBodyText);

        try {
            JSONObject texts = activity.getTexts();

            overlayTitle.setText(texts.getString("App.DeleteAcct.OverlayTitle"));
            overlayText.setText(texts.getString("App.DeleteAcct.OverlayText"));
            overlayCancel.setText(texts.getString("App.DeleteAcct.OverlayCancel"));
            overlayContinue.setText(texts.getString("App.DeleteAcct.OverlayContinue"));

            confirmTitle.setText(texts.getString("App.DeleteAcct.Confirm.Title"));
            confirmItem1.setText(texts.getString("App.DeleteAcct.Confirm.Item1"));
            confirmItem2.setText(texts.getString("App.DeleteAcct.Confirm.Item2"));
            confirmItem3.setText(texts.getString("App.DeleteAcct.Confirm.Item3"));
            confirmItem4.setText(texts.getString("App.DeleteAcct.Confirm.Item4"));
            confirmItem5.setText(texts.getString("App.DeleteAcct.Confirm.Item5"));
            confirmItem6.setText(texts.getString("App.DeleteAcct.Confirm.Item6"));
            confirmButtonsHeader.setText(texts.getString("App.DeleteAcct.ConfirmButtonsHeader"));
            confirmRetain.setText(texts.getString("App.DeleteAcct.ConfirmRetain"));
            confirmContinue.setText(texts.getString("App.DeleteAcct.ConfirmContinue"));

            isDeletingTitle.setText(texts.getString("App.DeleteAcct.Deleting.Title"));
            isDeletingBodyText.setText(texts.getString("App.DeleteAcct.Deleting"));

        } catch(JSONException e) {
            e.printStackTrace();
        }

        overlayCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showEditAccount();
            }
        });
        overlayContinue.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayLayout.setVisibility(View.GONE);
            }
        });

        confirmRetain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showEditAccount();
            }
        });

        confirmContinue.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLayout.setVisibility(View.GONE);
                isDeletingLayout.setVisibility(View.VISIBLE);

                SharedPreferences sessionPrefs = activity.getSharedPreferences(
                        getString(R.string.sharedPrefs_session),
                        Context.MODE_PRIVATE);
                String token = sessionPrefs.getString("token", "");

                new DeleteAccountTask().execute(token);
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            if (context instanceof DeleteAccountListener) {
                listener = (DeleteAccountListener) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public interface DeleteAccountListener {
    }

    private class DeleteAccountTask extends AsyncTask<String, Void, String> {
        // Read while the screen is shown: the request may run after the user has left it.
        private final String apiUrl = getString(R.string.apiUrl);

        @Override
        protected String doInBackground(String... params) {
            String url = apiUrl + "/rpc/user/deleteSelf";

            try {
                String token = params[0];

                URL urlObj = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestMethod("DELETE");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.connect();

                OutputStream os = conn.getOutputStream();
                os.close();

                conn.getResponseCode();
                return conn.getResponseMessage();
            } catch(IOException e) {
                return "Unable to connect.";
            }
        }

        @Override
        protected void onPostExecute(String status) {
            // A screen left meanwhile shows nothing, but a deleted account keeps no session.
            if (!isAdded()) {
                if (status.equals("OK")) SessionManager.getInstance().clearSession();
                return;
            }
            if (status.equals("Unable to connect.")) {
                Toast.makeText(getActivity(), "Error talking to Prismly webservice", Toast.LENGTH_SHORT).show();
            }
            else if (status.equals("Failure")) {
                Toast.makeText(getActivity(), "Errors occurred.", Toast.LENGTH_SHORT).show();
            }
            else if (status.equals("OK")) {
                Toast.makeText(getActivity(), "Success.", Toast.LENGTH_SHORT).show();

                SessionManager.getInstance().clearSession();

                MainActivity activity = (MainActivity) getActivity();
                activity.showSubscriptionOffer();
            }
            else {
                Toast.makeText(getActivity(), "Something went wrong.", Toast.LENGTH_SHORT).show();
            }

            getActivity().findViewById(R.id.IsDeletingLayout).setVisibility(View.GONE);
            getActivity().findViewById(R.id.confirmDeleteLayout).setVisibility(View.VISIBLE);
        }
    }
}
