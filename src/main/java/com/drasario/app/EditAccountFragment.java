/*
 * Shows the account editing screen. When the view is created it reads the session token and
 * profile values from the session shared preferences, asks the hosting MainActivity to load user
 * data, and then fills labels, fields, a four-entry description spinner and a newsletter checkbox
 * from the activity's text table. Save posts the chosen description index and subscription flag on
 * a background task. Retake posts a request that retries once after refreshing the token. Both
 * tasks use the token and apiUrl fields captured in onCreateView, and they report results on the
 * main thread only while the fragment is still added; the other buttons hand navigation to the
 * activity.
 */
package com.drasario.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.resource.ApiClient;
import app.ui.StreamReader;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link EditAccountFragment.FragmentInteractionListener} interface
 * to handle interaction events.
 */
public class EditAccountFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Set in onAttach and cleared in onDetach. Its interface declares no methods, so holding it
     * only confirms the host's type.
     */
    private FragmentInteractionListener mListener;
    /**
     * Bearer token sent by both tasks. It starts empty and is set in onCreateView. RetakeTestTask
     * overwrites it after a refresh, so a later save uses the refreshed value.
     */
    public String token = "";
    /**
     * Used only by RetakeTestTask, to refresh the token after a 401 response.
     */
    public ApiClient apiClient;
    /**
     * Must be assigned before populateForm runs, because every profile value on the form is read
     * from it.
     */
    public SharedPreferences sessionSharedPrefs;
    // Read while the screen is shown: a request may run after the user has left it.
    private String apiUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_account, container, false);

        // The host must be a MainActivity, or this cast throws ClassCastException. onAttach
        // separately requires it to implement FragmentInteractionListener.
        final MainActivity mainActivity = (MainActivity)requireActivity();

        sessionSharedPrefs = mainActivity.getSharedPreferences(getString(R.string.sharedPrefs_session),
                Context.MODE_PRIVATE);
        // With no stored session this is empty, and requests then carry "Bearer " with nothing
        // after it.
        token = sessionSharedPrefs.getString("token", "");
        apiUrl = getString(R.string.apiUrl);
        apiClient = new ApiClient(getContext());

        // The loader shown here is hidden at the end of populateForm, on both the normal path and
        // the JSONException path.
        mainActivity.setLoadingVisible(true);

        // Called before populateForm, so the form is built only after this load call returns.
        mainActivity.loadUserDataSync();

        populateForm(view);

        return view;
    }

    @Override
    public void onDetach(){
        super.onDetach();
        mListener = null;
    }

    /**
     * Fills the view from the session preferences and wires every click handler. Each text lookup
     * uses getString by key, so one missing key throws JSONException and the remaining widgets
     * after it stay unset.
     */
    public void populateForm(View view)
    {
        final MainActivity activity = (MainActivity)requireActivity();

        String firstName = sessionSharedPrefs.getString("firstName", "");
        String lastName = sessionSharedPrefs.getString("lastName", "");
        // Declared final because the subtitle click handler captures it to build its link.
        final String spectrum = sessionSharedPrefs.getString("spectrum", "");
        String email = sessionSharedPrefs.getString("emailAddress", "");
        String description = sessionSharedPrefs.getString("description", "");
        // Stored as a string. Only the exact value "True" ticks the checkbox below, while a save
        // sends lowercase "true" or "false".
        String subscribed = sessionSharedPrefs.getString("subscribed", "");

        JSONObject texts;

        try
        {
            texts = activity.getTexts();

            // Entry 0 is the prompt text itself, so spinner position 0 means "nothing chosen" and
            // the three real options sit at positions 1 to 3.
            String[] descriptions = new String[] {
                    texts.getString("App.EditAccount.BestDescription"),
                    texts.getString("App.BestDescription.Option1"),
                    texts.getString("App.BestDescription.Option2"),
                    texts.getString("App.BestDescription.Option3")
            };

            TextView editAccountTitle = (TextView) view.findViewById(R.id.editAccountTitle);
            // The first name goes on its own line, followed by the title template with every "___"
            // replaced by the spectrum value.
            editAccountTitle.setText(firstName + "\n" + texts.getString("App.EditAccount.Title").replaceAll("___", spectrum));

            TextView editAccountSubTitle = (TextView) view.findViewById(R.id.editAccountSubTitle);
            // This template uses a two-underscore marker. For example, "About __" with spectrum
            // "blue" becomes "About blue".
            editAccountSubTitle.setText(texts.getString("App.EditAccount.SubTitle.v.1.13").replaceAll("__", spectrum));
            // The underline flag is added to the existing paint flags so that earlier flags are
            // kept.
            editAccountSubTitle.setPaintFlags(editAccountSubTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            editAccountSubTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = "https://palette.example/spectrum-" + spectrum;
                    // An empty spectrum gives a URL ending in "spectrum-". The trailing dash is
                    // detected, and the link falls back to the site root.
                    if (url.endsWith("-"))
                        url = "https://palette.example";

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Pins the intent to one browser package first. Clearing the package in the
                    // catch lets the system pick any handler for the same view intent.
                    intent.setPackage("com.android.chrome");
                    try {
                        requireContext().startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        //Chrome is probably not installed. Try with the default browser.
                        intent.setPackage(null);
                        requireContext().startActivity(intent);
                    }

                }
            });

            TextView editEmail = (TextView) view.findViewById(R.id.emailEdit);
            editEmail.setText(email);

            TextView editFirstName = (TextView) view.findViewById(R.id.firstNameEdit);
            editFirstName.setText(firstName);

            TextView editLastName = (TextView) view.findViewById(R.id.lastNameEdit);
            editLastName.setText(lastName);

            Spinner descriptionSpinner = (Spinner) view.findViewById(R.id.descriptionSpinnerEdit);
            ArrayAdapter<String> descriptionAdapter = new ArrayAdapter<String>(requireContext(), R.layout.custom_spinner_item);
            descriptionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            descriptionSpinner.setPrompt(texts.getString("App.EditAccount.BestDescription"));

            // Both listener callbacks are empty; the save handler reads the selected position
            // directly instead.
            descriptionSpinner.setOnItemSelectedListener(this);
            descriptionSpinner.setAdapter(descriptionAdapter);

            // The bound of 4 matches the descriptions array length, and the entries are added
            // after setAdapter, which is why notifyDataSetChanged follows.
            for(int i = 0; i < 4 ; i++)
            {
                descriptionAdapter.add(descriptions[i]);
            }

            descriptionAdapter.notifyDataSetChanged();

            // Only the stored values "0", "1" and "2" map to an index. Empty or any other value
            // leaves -1.
            int index = -1;
            switch(description)
            {
                case "0":
                    index = 0;
                    break;
                case "1":
                    index = 1;
                    break;
                case "2":
                    index = 2;
                    break;
            }

            // Position 0 is the prompt entry, so stored descriptions are shifted by one
            switch(index)
            {
                case 0:
                    descriptionSpinner.setSelection(1);
                    break;
                case 1:
                    descriptionSpinner.setSelection(2);
                    break;
                case 2:
                    descriptionSpinner.setSelection(3);
                    break;
                // An index of -1 selects the prompt. For example, a stored "2" gives index 2 and
                // selects position 3, the third option.
                default:
                    descriptionSpinner.setSelection(0);
            }

            CheckBox tos = (CheckBox) view.findViewById(R.id.agreeTOSEdit);
            tos.setText(texts.getString("App.EditAccount.Tos"));

            CheckBox newsletterSignup = (CheckBox) view.findViewById(R.id.newsletterSignUpEdit);
            newsletterSignup.setText(texts.getString("App.EditAccount.Subscribe"));
            newsletterSignup.setChecked(subscribed.equals("True"));

            TextView retakeTestButton = (TextView) view.findViewById(R.id.retakeTestButton);
            retakeTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The "" argument is passed through but postRetakeRequest never reads it.
                    new RetakeTestTask().execute("");
                }
            });
            retakeTestButton.setText(texts.getString("App.EditAccount.Retake"));

            TextView cancelTrialButton = (TextView) view.findViewById(R.id.cancelTrialButton);
            cancelTrialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel trial and cancel subscription both open the same settings screen.
                    activity.showSettingsScreen();
                }
            });
            cancelTrialButton.setText(texts.getString("App.Main.CancelTrial"));

            Button saveButton = (Button) view.findViewById(R.id.saveEdit);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {

                    // The parameter is named clickedView so that view here still refers to
                    // populateForm's root view, from which both widgets are looked up again.
                    CheckBox newsletterSignup = (CheckBox) view.findViewById(R.id.newsletterSignUpEdit);

                    String subscribed = newsletterSignup.isChecked() ? "true" : "false";

                    Spinner descriptionSpinner = (Spinner) view.findViewById(R.id.descriptionSpinnerEdit);

                    View selectedView = descriptionSpinner.getSelectedView();
                    // Position 0 is the prompt. An error is set on the displayed item view and no
                    // request is sent.
                    if (descriptionSpinner.getSelectedItemPosition() == 0)
                    {
                        TextView requiredText = (TextView)selectedView;
                        requiredText.setError("Description is required");
                        return;
                    }

                    // Reverses the load mapping: position 3 becomes "2", and position 1 becomes
                    // "0".
                    String[] postData = new String[] {
                            String.valueOf(descriptionSpinner.getSelectedItemPosition() - 1),
                            subscribed
                    };

                    new UpdateUserTask().execute(postData);
                }
            });
            saveButton.setText(texts.getString("App.EditAccount.Save"));

            Button cancelSubscriptionButton = (Button) view.findViewById(R.id.cancelSubscriptionButton);
            cancelSubscriptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.showSettingsScreen();
                }
            });
            cancelSubscriptionButton.setText(texts.getString("App.Main.CancelSub"));

            Button deleteAccountButton = (Button) view.findViewById(R.id.editAccountDeleteButton);
            deleteAccountButton.setText(texts.getString("App.EditAccount.DeleteAccount"));
            deleteAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.showDeleteAccount();
                }
            });

            // Reached only when every text key resolved; a JSONException skips the rest of the
            // wiring, and the catch hides the loading view.
            activity.setLoadingVisible(false);
        }
        catch (JSONException ex) {
            // The form is left partly filled and the loader is hidden, so the screen does not stay
            // blocked.
            ex.printStackTrace();
            activity.setLoadingVisible(false);
        }

    }



    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to a host that does not implement the interface fails immediately with a
        // RuntimeException.
        if (context instanceof FragmentInteractionListener)
            mListener = (FragmentInteractionListener)context;
        else
        {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Declares no methods; it acts only as a required type for the host activity.
     */
    public interface FragmentInteractionListener {
    }

    /**
     * Sends the edited profile on a background thread and maps the server's Status text to a toast
     * or a screen change.
     */
    private class UpdateUserTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... data) {
            return postUpdateUser(data);
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // The isAdded guard stops requireActivity and getActivity from being used after the
            // fragment has been removed while the request was running.
            if (isAdded()) handleUpdateResult(result);
        }

        protected String postUpdateUser(String... data) {

            // The body is built by string concatenation. For example, data {"1", "true"} gives
            // {"description":"1","subscribed":"true","platform":"1"}, with platform fixed to "1".
            String updateInfo = "{\"" +
                    "description" + "\":\"" + data[0] + "\",\"" +
                    "subscribed" + "\":\"" + data[1] + "\",\"" +
                    "platform" + "\":\"" + "1" + "\"}";

            InputStream is = null;
            HttpURLConnection conn = null;

            String apiEndpoint = "/rpc/user/updateuser";

            String updateResult = "";
            try {
                // Uses the apiUrl field instead of getString, since resources may be unreachable
                // by the time this runs.
                URL url = new URL(apiUrl + apiEndpoint);
                conn = (HttpURLConnection) url.openConnection();
                // The read timeout is 10 s and the connect timeout is 15 s. A timeout surfaces as
                // an IOException and yields "Unable to connect."
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization",
                        "Bearer " + token);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                writer.write(updateInfo);

                // Closing the writer flushes the buffered JSON body before the response is
                // requested.
                writer.close();

                os.close();

                // The status code is not branched on. For error codes of 400 and above,
                // getInputStream throws IOException, which ends in "Unable to connect."
                conn.getResponseCode();

                is = conn.getInputStream();

                // Convert the InputStream into a string
                String contentAsString = StreamReader.readToString(is);

                try
                {
                    JSONObject object = new JSONObject(contentAsString);
                    // Expected values are "Success" or "Failure"; any other string falls into the
                    // generic toast in handleUpdateResult.
                    updateResult = object.getString("Status");
                }
                catch (final JSONException ex)
                {
                    ex.printStackTrace();
                    // A body that is not JSON, or that lacks Status, produces this string, which
                    // handleUpdateResult then shows as "Something went wrong."
                    updateResult = "Logging in...";
                }

            } catch (IOException ex) {
                updateResult = "Unable to connect.";
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        // A failure while closing the stream replaces whatever result was already
                        // read, including a successful one.
                        updateResult = "Unable to connect.";
                    }
                }
            }
            return updateResult;
        }

        protected void handleUpdateResult(String result)
        {
            // Runs on the main thread and matches exact strings produced by postUpdateUser or sent
            // by the server.
            if (result.equals("Unable to connect."))
            {
                Toast.makeText(getActivity(), "Error talking to palette webservice", Toast.LENGTH_SHORT).show();
            }
            else if (result.equals("Failure"))
            {
                Toast.makeText(getActivity(), "Errors occurred.", Toast.LENGTH_SHORT).show();
            }
            else if (result.equals("Success")){
                MainActivity activity = (MainActivity)requireActivity();

                // On success the edit screen is shown again through the activity.
                activity.showEditAccount();
            }
            else
            {
                Toast.makeText(getActivity(), "Something went wrong.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks the server to reset the colour test, retrying once with a refreshed token, and on a
     * true Status clears the stored spectrum and opens the test intro.
     */
    private class RetakeTestTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... data) {
            return postRetakeRequest(data);
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            if (isAdded()) handleRetakeResult(result);
        }

        protected String postRetakeRequest(String... data) {

            InputStream is = null;
            HttpURLConnection conn = null;

            // The request has no body, so doOutput is not enabled.
            String apiEndpoint = "/rpc/colortest/retaketest";

            String responseBody = "";
            try {
                URL url = new URL(apiUrl + apiEndpoint);
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization",
                        "Bearer " + token);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.connect();

                // This first response code decides whether the request is retried.
                int responseCode = conn.getResponseCode();

                // Expired token: refresh the session and retry once
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                {
                    // Runs on the background thread. Afterwards the token is read again from the
                    // session preferences and kept in the token field for later requests.
                    apiClient.refreshToken();

                    token = sessionSharedPrefs.getString("token", "");

                    // A fresh connection replaces conn, and the first response is never read.
                    // There is only one retry, so a second 401 makes getInputStream throw and
                    // yields "Unable to connect."
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(10000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Authorization",
                            "Bearer " + token);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.connect();

                    conn.getResponseCode();
                }

                is = conn.getInputStream();

                // Convert the InputStream into a string
                responseBody = StreamReader.readToString(is);
            } catch (IOException ex) {
                responseBody = "Unable to connect.";
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        responseBody = "Unable to connect.";
                    }
                }
            }
            // Returns the raw body, or the fixed error string, to be parsed in handleRetakeResult.
            return responseBody;
        }

        protected void handleRetakeResult(String result)
        {
            // These two fixed strings are shown to the user verbatim. Anything else is treated as
            // a JSON body.
            if (result.equals("Unable to connect.") || result.equals("Something's not right..."))
            {
                Toast.makeText(getActivity(), result,
                        Toast.LENGTH_SHORT).show();
            }
            else {
                try {
                    JSONObject retakeResult = new JSONObject(result);
                    // Status must be a JSON boolean. If it is missing or not a boolean, the
                    // JSONException is only logged and no message is shown.
                    boolean success = retakeResult.getBoolean("Status");

                    if (success) {
                        MainActivity activity = (MainActivity) requireActivity();

                        // Clears spectrum and evaluationStatus. commit writes synchronously, so
                        // both values are stored before the activity calls that follow.
                        SharedPreferences.Editor sessionEditor =
                                activity.getSharedPreferences(getString(R.string.sharedPrefs_session), Context.MODE_PRIVATE).edit();
                        sessionEditor.putString("spectrum", "");
                        sessionEditor.putString("evaluationStatus", "");
                        sessionEditor.commit();

                        // The activity is told the spectrum is now empty before the colour test
                        // intro screen is opened.
                        activity.setSpectrumAndLoad("");

                        activity.showColorTestIntro();
                    } else {
                        // A false Status is reported as the user not being found.
                        Toast.makeText(getActivity(), "User was not found",
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

}
