/*
 * Builds a sign-up form whose labels, hints and spinner choices come from the activity's JSON text
 * table, checks every field when the button is pressed, and posts the entries to a user-creation
 * endpoint on a background task. The click handler collects seven strings in a fixed order that
 * SignUpTask.signUp reads by index, so both sides must change together. On a "NewUserAdded" reply
 * the task stores the returned key and token on MainActivity and in the session preferences. The
 * result handler then runs on the UI thread and either routes onward through MainActivity or shows
 * a toast.
 */
package com.drasario.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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

import app.ui.StreamReader;

/**
 * A simple {@link Fragment} subclass.
 */
public class SignUpFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    /**
     * Set in onAttach from the host context and cleared in onDetach; the interface has no methods,
     * so the cast only checks the host's type.
     */
    private SignUpListener signUpListener;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.fragment_signup, container, false );

        final MainActivity activity = (MainActivity) requireActivity();

        // Any missing text key throws JSONException and skips the rest of this block, leaving the
        // form without its labels, listeners and adapter; the bare inflated view is still
        // returned.
        try {
            JSONObject texts = activity.getTexts();
            final String confirmPassword = texts.getString("App.Register.ConfirmPassword");
            final String done = texts.getString("App.Register.Done");
            final String email = texts.getString("App.Register.Email");
            final String firstName = texts.getString("App.Register.FirstName");
            final String lastName = texts.getString("App.Register.LastName");
            final String password = texts.getString("App.Register.Password");
            final String subscribe = texts.getString("App.Register.Subscribe");
            final String subTitle = texts.getString("App.Register.SubTitle");
            final String title = texts.getString("App.Register.Title");
            final String termsOfService = texts.getString("App.Register.Tos");
            final String bestDescription =  texts.getString("App.Register.BestDescription");
            final String termsOfServiceText = texts.getString("App.Register.TermsOfService");
            final String privacyPolicyText = texts.getString("App.Register.PrivacyPolicy");
            // Entry 0 is the prompt text, so a selected position of 0 means no description was
            // picked; positions 1 to 3 map to the three options.
            final String[] spinnerVals = new String[]{
                    bestDescription,
                    texts.getString("App.BestDescription.Option1"),
                    texts.getString("App.BestDescription.Option2"),
                    texts.getString("App.BestDescription.Option3"),
            };
            Spinner spinner = (Spinner) rootView.findViewById(R.id.descriptionSpinner);
            // The two-argument ArrayAdapter needs custom_spinner_item to be a TextView, which the
            // click handler relies on when it casts the selected view.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireContext(),
                    R.layout.custom_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setPrompt(bestDescription);
            spinner.setOnItemSelectedListener(this);
            spinner.setAdapter(adapter);
            // The list is filled after setAdapter, and the notify call below makes the spinner
            // redraw with all four entries.
            for (String val : spinnerVals) {
               adapter.add(val);
            }
            adapter.notifyDataSetChanged();
            Button clickButton = (Button) rootView.findViewById(R.id.signupButton);
            clickButton.setText(done);
            clickButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Slots: 0 email, 1 password, 2 confirmation, 3 first name, 4 last name, 5
                    // description position, 6 newsletter flag; signUp reads them by these indexes.
                    String[] data = new String[7];
                    // The fragment's current view is looked up again on each press instead of
                    // using the captured rootView.
                    View rView = getView();
                    // Remove keyboard
                    InputMethodManager imm = (InputMethodManager)requireContext().getSystemService
                            (Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(rView.getWindowToken(), 0);

                    // Every check runs even after one fails, so all failing fields show their
                    // error at once.
                    boolean hasErrors = false;

                    TextView emailText = (TextView) rView.findViewById(R.id.emailTextSignUp);
                    data[0] = emailText.getText().toString();
                    // Trimmed only for the test; the stored value keeps its spaces, so " a@b " is
                    // sent exactly as typed.
                    if (data[0].trim().equals("")) {
                        emailText.setError("Email is Required");
                        hasErrors = true;
                    }

                    TextView passwordText = (TextView) rView.findViewById(R.id.passwordTextSignUp);
                    data[1] = passwordText.getText().toString();
                    if (data[1].trim().equals("")) {
                        passwordText.setError("Password is required");
                        hasErrors = true;
                    }

                    TextView password2Text = (TextView) rView.findViewById(R.id.password2TextSignUp);
                    data[2] = password2Text.getText().toString();
                    if (data[2].trim().equals("")) {
                        password2Text.setError("Password is required");
                        hasErrors = true;
                    }

                    // Compared untrimmed, so "abc" and "abc " count as a mismatch; the mismatch
                    // message overwrites a blank-field error on either box.
                    if (!data[1].equals(data[2])) {
                        passwordText.setError("Passwords don't match");
                        password2Text.setError("Passwords don't match");
                        hasErrors = true;
                    }

                    TextView fNameText = (TextView) rView.findViewById(R.id.firstNameText);
                    data[3] = fNameText.getText().toString();
                    if (data[3].trim().equals("")) {
                        fNameText.setError("First Name is required");
                        hasErrors = true;
                    }

                    TextView lNameText = (TextView) rView.findViewById(R.id.lastNameText);
                    data[4] = lNameText.getText().toString();
                    if (data[4].trim().equals("")) {
                        lNameText.setError("Last Name is required");
                        hasErrors = true;
                    }

                    Spinner bestDescSpinner = (Spinner) rView.findViewById(R.id.descriptionSpinner);
                    // The error goes on the selected row's view because a Spinner has no error of
                    // its own. data[5] stays null in this branch, but hasErrors then blocks the
                    // task, so signUp never sees a null description. Picking the second option
                    // gives position 2 and sends "2".
                    if (bestDescSpinner.getSelectedItemPosition() == 0) {
                        TextView bestDescsTextView = (TextView) bestDescSpinner.getSelectedView();
                        bestDescsTextView.setError("Description is required");
                        hasErrors = true;
                    } else {
                        data[5] = String.valueOf(bestDescSpinner.getSelectedItemPosition());
                    }

                    CheckBox termsCheck = (CheckBox) rView.findViewById(R.id.agreeTOS);
                    if (!termsCheck.isChecked()) {
                       termsCheck.setError("Terms of Service must be accepted.");
                        hasErrors = true;
                    }

                    CheckBox newsletterCheck = (CheckBox) rView.findViewById(R.id.newsletterSignUp);
                    // Always filled, as "true" or "false", since the newsletter box is optional.
                    data[6] = (newsletterCheck.isChecked()) ? "true" : "false";

                    if (!hasErrors) {
                        // A new task is made per press because an AsyncTask instance can execute
                        // only once.
                        new SignUpFragment.SignUpTask().execute(data);
                    }
                }
            });

            // Each text field shows its label as a hint only while unfocused, and clearing the
            // error on any focus change removes messages left by the last failed press.
            final TextView emailText = (TextView) rootView.findViewById(R.id.emailTextSignUp);
            emailText.setHint(email);
            emailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    emailText.setHint((hasFocus) ? "" : email);
                    emailText.setError(null);
                }
            });

            final TextView passwordText = (TextView) rootView.findViewById(R.id
                    .passwordTextSignUp);
            passwordText.setHint(password);
            passwordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    passwordText.setHint((hasFocus) ? "" : password);
                    passwordText.setError(null);
                }
            });

            final TextView password2Text = (TextView) rootView.findViewById(R.id
                    .password2TextSignUp);
            password2Text.setHint(confirmPassword);
            password2Text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    password2Text.setHint((hasFocus) ? "" : confirmPassword);
                    password2Text.setError(null);
                }
            });

            final TextView firstNameText = (TextView) rootView.findViewById(R.id.firstNameText);
            firstNameText.setHint(firstName);
            firstNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    firstNameText.setHint((hasFocus) ? "" : firstName);
                    firstNameText.setError(null);
                }
            });

            final TextView lastNameText = (TextView) rootView.findViewById(R.id.lastNameText);
            lastNameText.setHint(lastName);
            lastNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    lastNameText.setHint((hasFocus) ? "" : lastName);
                    lastNameText.setError(null);
                }
            });

            CheckBox termsCheck = (CheckBox) rootView.findViewById(R.id.agreeTOS);
            termsCheck.setText(termsOfService);
            // Checking the box clears the terms error; unchecking leaves it cleared until the next
            // press of the signup button.
            termsCheck.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    CheckBox cView = (CheckBox) v;
                    if (cView.isChecked()) {
                        cView.setError(null);
                    }
                }
            });

            final CheckBox newsletterCheck = (CheckBox) rootView.findViewById(R.id.newsletterSignUp);
            newsletterCheck.setText(subscribe);

            TextView tosLink = (TextView)rootView.findViewById(R.id.termsOfServiceLink);
            // Wrapped in <u> so the link text shows underlined; the text itself is parsed as HTML
            // too.
            tosLink.setText(Html.fromHtml("<u>" + termsOfServiceText + "</u>", Html.FROM_HTML_MODE_LEGACY));

            tosLink.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // ACTION_VIEW with a web URI opens whatever app handles it; startActivity
                    // throws ActivityNotFoundException if no app does.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("https://acme.example/terms-of-use/"));
                    SignUpFragment.this.startActivity(browserIntent);
                }
            });

            TextView privacyLink = (TextView)rootView.findViewById(R.id.privacyPolicyLink);
            privacyLink.setText(Html.fromHtml("<u>" + privacyPolicyText + "</u>", Html.FROM_HTML_MODE_LEGACY));
            privacyLink.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("https://acme.example/privacy-policy/"));
                    SignUpFragment.this.startActivity(browserIntent);
                }
            });

            ((TextView) rootView.findViewById(R.id.signupTitle)).setText(title);
            ((TextView) rootView.findViewById(R.id.signupSubTitle)).setText(subTitle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
       return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to a host it has left.
        signUpListener = null;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Do nothing
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Do nothing
    }

    public interface SignUpListener {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement SignUpListener makes attach fail with a RuntimeException.
        if ((context instanceof SignUpListener)) {
            signUpListener = (SignUpListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so it must stay
     * public and take no arguments.
     */
    public SignUpFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Raw AsyncTask: doInBackground receives the String[] as Object[], and the result comes back
     * as an Object that onPostExecute casts to String.
     */
    private class SignUpTask extends AsyncTask {
        // Taken while the screen is shown: the reply may come after the user has left it.
        private final MainActivity mActivity = (MainActivity) requireActivity();

        /**
         * Returns the server's Status string on a parsed reply, "Unable to connect." on any
         * IOException, or "Logging in..." when the reply is not JSON or lacks an expected key.
         */
        protected String signUp(String... data) {
            InputStream is = null;
            // The description and subscribed values go out as JSON strings, for example "2" and
            // "true", not as numbers or booleans, and platform is always "1".
            try {
                // User input is quoted so that it cannot break the JSON structure
                String requestBody = "{" +
                        "\"email\":" + JSONObject.quote(data[0]) + "," +
                        "\"password\":" + JSONObject.quote(data[1]) + "," +
                        "\"givenName\":" + JSONObject.quote(data[3]) + "," +
                        "\"surName\":" + JSONObject.quote(data[4]) + "," +
                        "\"description\":\"" + data[5] + "\"," +
                        "\"subscribed\":\"" + data[6] + "\"," +
                        "\"platform\":\"1\"" +
                        "}";

                // The inner try lets finally close the response stream, while IOExceptions,
                // including one from close, pass out to the outer catch.
                try {
                    // Create URL
                    URL endpoint = new URL(mActivity.getString(R.string.apiUrl)
                            + "/rpc/user/addnewuser"
                    );
                    HttpURLConnection myConnection =
                            (HttpURLConnection) endpoint.openConnection();
                    // Waits up to 15 s to connect and 10 s between reads; a timeout is an
                    // IOException and ends as the connect-failure string.
                    myConnection.setReadTimeout(10000);
                    myConnection.setConnectTimeout(15000);
                    myConnection.setRequestProperty("Content-Type", "application/json");
                    myConnection.setRequestMethod("POST");
                    myConnection.setDoInput(true);
                    myConnection.setDoOutput(true);
                    myConnection.connect();

                    OutputStream os = myConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(requestBody);
                    // Closing the writer flushes the buffered body to the connection before the
                    // response is requested.
                    writer.close();
                    os.close();

                    // An HTTP error status makes getInputStream throw IOException, so a 4xx or 5xx
                    // reply also ends as "Unable to connect.".
                    myConnection.getResponseCode();
                    is = myConnection.getInputStream();
                    String responseBody = StreamReader.readToString(is);

                    JSONObject json = new JSONObject(responseBody);
                    // getString throws JSONException when Status is absent, which leads to the
                    // fallback string at the end.
                    String status = json.getString("Status");

                    // Only this status changes state: the key and token go onto the activity
                    // fields first and are then copied into the session preferences.
                    if (status.equals("NewUserAdded")) {
                        mActivity.appKey = json.getString("userAppKey");
                        mActivity.token = json.getString("token");

                        SharedPreferences sessionPrefs =
                                mActivity.getSharedPreferences(
                                        mActivity.getString(R.string.sharedPrefs_session),
                                        Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = sessionPrefs.edit();
                        ed.putString("appKey", mActivity.appKey);
                        ed.putString("token", mActivity.token);
                        ed.putString("firstName", data[3]);
                        ed.putString("lastName", data[4]);
                        // Stored also as one display name joined by a space, so first "X" and last
                        // "Y" give "X Y".
                        ed.putString("name", data[3] + " " + data[4]);
                        // commit blocks until the data is written; this runs on the worker thread,
                        // so the UI does not wait, and the session is stored before onPostExecute
                        // runs.
                        ed.commit();
                    }

                    return status;
                } catch (JSONException ex) {
                    ex.printStackTrace();
                } finally {
                    // Closes the response stream on every exit from the inner try, including the
                    // return above.
                    if (is != null) {
                        is.close();
                    }
                }
            } catch (IOException ex) {
                return "Unable to connect.";
            }
            // Reached only after a JSONException; showSignUpResult falls to its last branch and
            // shows this text as a long toast.
            return "Logging in...";
        }

        /**
         * Maps each result string to a toast, except NewUserAdded, which hands navigation to
         * MainActivity.routeByStatus and shows nothing.
         */
        protected void showSignUpResult(String result) {
            Toast loginToast;
            if (result.equals("Unable to connect.")) {
                loginToast = Toast.makeText(getActivity(), "Error talking to Acme webservice", Toast.LENGTH_SHORT);
            } else if (result.equals("FailureAddingNewUser")) {
                loginToast = Toast.makeText(getActivity(), "Problem adding user with this data", Toast.LENGTH_SHORT);
            } else if (result.equals("Failure")) {
                loginToast = Toast.makeText(getActivity(), "Errors occurred.", Toast.LENGTH_SHORT);
            } else if (result.equals("NewUserAdded")) {
                MainActivity mainActivity = (MainActivity) requireActivity();
                mainActivity.routeByStatus();
                return;
            } else if (result.equals("UserAlreadyExists") || result.endsWith(" is already taken.")) {
                loginToast = Toast.makeText(getActivity(), "An account already exists for the given email address.", Toast.LENGTH_LONG);
            } else {
                // Any other status, including the JSON fallback string, is shown word for word.
                loginToast = Toast.makeText(getActivity(), result, Toast.LENGTH_LONG);
            }
            loginToast.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.signUp((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread, where toasts and navigation are allowed, while the screen is
            // still shown; the session is stored already.
            if (isAdded()) this.showSignUpResult((String)result);
        }
    }
}
