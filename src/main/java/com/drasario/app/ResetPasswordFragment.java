/*
 * Asks for an email address and requests a password-reset email from the web API. Labels come from
 * the host's text JSON; a tap with non-blank input starts a ResetPasswordTask, which posts the
 * email as JSON off the main thread, reads the response's Status field and maps it to a toast. On
 * ResetEmailSent it shows the success text from the texts and then the host's subscription offer.
 * The host must be a MainActivity implementing OnResetPasswordInteractionListener.
 */
package com.drasario.app;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.StreamReader;

public class ResetPasswordFragment extends Fragment {
    private OnResetPasswordInteractionListener listener;

    /**
     * Read in onCreateView and used by the task's result handler; it stays null if an earlier text
     * key is missing.
     */
    private String successMessage;

    public ResetPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_reset_password, container, false);

        final MainActivity activity = (MainActivity)requireActivity();
        JSONObject texts = null;
        try {
            texts = activity.getTexts();

            String emailHint = texts.getString("App.ResetPassword.Email");
            String title = texts.getString("App.ResetPassword.Title");
            String extra = texts.getString("App.ResetPassword.LinkWillBeSent");
            String buttonText = texts.getString("App.ResetPassword.Submit");
            successMessage = texts.getString("App.ResetPassword.PopupSubTitle");

            final TextView emailField = (TextView) view.findViewById(R.id.emailAddress);
            emailField.setHint(emailHint);
            emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // The hint is cleared while the field has focus and restored when it loses
                    // focus.
                    emailField.setHint(hasFocus ? "" : emailHint);
                }
            });

            Button button = (Button)view.findViewById(R.id.resetPasswordButton);
            button.setText(buttonText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Whitespace-only input counts as empty, but non-blank input is sent
                    // untrimmed.
                    if(emailField.getText().toString().trim().equals("")) {
                        emailField.setError("Email is required!");
                    } else {
                        // Each valid tap starts a new task.
                        new ResetPasswordTask().execute(
                                emailField.getText().toString());
                    }
                }
            });

            ((TextView)view.findViewById(R.id.resetPasswordTitle)).setText(title);
            ((TextView)view.findViewById(R.id.resetPasswordExtra)).setText(extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnResetPasswordInteractionListener) {
            listener = (OnResetPasswordInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public interface OnResetPasswordInteractionListener {
    }


    /**
     * An inner class, so it can call the fragment's getString, isAdded and requireActivity and
     * read successMessage.
     */
    private class ResetPasswordTask extends AsyncTask<String, String, String> {
        // Read while the screen is shown: the request may run after the user has left it.
        private final String apiUrl = getString(R.string.apiUrl);

        @Override
        protected String doInBackground(String... params) {
            // Runs on a background thread, so no view is touched here.
            return sendResetRequest(params);
        }

        @Override
        protected void onPostExecute(String result
        ) {
            // Skipped when the fragment is no longer attached, so requireActivity in the handler
            // cannot throw.
            if (isAdded()) showResetResult(result);
        }

        protected String sendResetRequest(String... params) {
            InputStream inputStream = null;
            try {
                // JSONObject.quote escapes quotes and backslashes, so the email a"b is sent as
                // {"email":"a\"b"}.
                String json = "{\"email\":" + JSONObject.quote(params[0]) + "}";

                try {
                    URL url = new URL(apiUrl + "/rpc/user/triggerpasswordresetemail");

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // Timeouts are in milliseconds: 10 seconds to read, 15 seconds to connect.
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setConnectTimeout(15000);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.connect();

                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(json);
                    // Closing the writer flushes the body before the response is read.
                    writer.close();
                    os.close();

                    // The code itself is ignored; for error codes getInputStream throws
                    // IOException, which becomes the "Unable to connect." result.
                    urlConnection.getResponseCode();

                    inputStream = urlConnection.getInputStream();
                    JSONObject obj = new JSONObject(StreamReader.readToString(inputStream));
                    return obj.getString("Status");

                } catch (JSONException e) {
                    e.printStackTrace();
                    // This value matches no case in showResetResult, so the default message is
                    // shown.
                    return "Logging in...";
                } finally {
                    if (inputStream != null) {
                        // A failure while closing also lands in the outer IOException handler.
                        inputStream.close();
                    }
                }
            } catch(IOException e) {
                // Every network or HTTP failure collapses into this one marker string, which
                // showResetResult matches exactly.
                return "Unable to connect.";
            }
        }

        protected void showResetResult(String result){
            FragmentActivity activity = ResetPasswordFragment.this.getActivity();
            int duration = Toast.LENGTH_SHORT;
            String text = "Something went wrong.";
            switch(result){
                case "Unable to connect.":
                    text = "Error talking to Acme webservice";
                    break;
                case "ResetEmailSent":
                    Toast.makeText(activity, successMessage, duration).show();
                    ((MainActivity)requireActivity()).showSubscriptionOffer();
                    // Returns early so the generic toast below is not shown as well.
                    return;
                case "EmailNotConfirmed":
                    text = "Email has not been confirmed.";
                    break;
                case "EmailDoesNotExist":
                    text = "Email does not exist.";
                    break;
                // Any other status keeps "Something went wrong."
                default:
                    break;
            }
            Toast.makeText(activity, text, duration).show();
        }
    }
}
