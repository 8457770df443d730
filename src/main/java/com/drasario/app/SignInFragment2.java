/*
 * Signs the user in with email and password. A tap with both fields non-blank starts a SignInTask,
 * which posts the credentials through ApiRequestTask off the main thread. On a Success status it
 * resets the host's session, stores the user's key, token and spectrum on the host and in the
 * session preferences, and refines the result by evaluation status and spectrum. Back on the main
 * thread the result either loads user data, starts video downloads and routes onward, marks the
 * password field, or shows a toast. onCreateView must run before any task is built, because the
 * task constructor reads the client, preferences and host that it sets.
 */
package com.drasario.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.resource.ApiClient;
import tasks.ApiRequestTask;

public class SignInFragment2 extends Fragment {
    /**
     * Kept as a field so the result handler can mark it after the task returns; assigned in
     * onCreateView.
     */
    private TextView passwordField;

    private OnSignInInteractionListener listener;

    /**
     * activity, apiClient and preferences are set in onCreateView and read by every SignInTask.
     */
    private MainActivity activity;
    private ApiClient apiClient;
    private SharedPreferences preferences;

    public SignInFragment2() {}

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

        activity = ((MainActivity)requireActivity());
        // The client is given the application context rather than the activity.
        apiClient = new ApiClient(activity.getApplicationContext());
        // This is the same session preferences file that the menu clears on logout.
        preferences = activity.getSharedPreferences(getString(R.string.sharedPrefs_session), Context.MODE_PRIVATE);
        JSONObject texts = null;
        try {
            texts = activity.getTexts();

            String loginButtonText = texts.getString("App.StandardLogIn.LogIn");
            String emailHint = texts.getString("App.StandardLogIn.Email");
            String forgotPasswordText = texts.getString("App.StandardLogIn.ForgotPassword");
            String passwordHint = texts.getString("App.StandardLogIn.Password");
            String sloganText = texts.getString("App.StandardLogin.Slogan");

            Button button = (Button)view.findViewById(R.id.signinButton);
            button.setText(loginButtonText);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fields are read at tap time through getView(), so the current text is
                    // used.
                    String email = ((TextView)getView().findViewById(R.id.emailText)).getText().toString();
                    String password = ((TextView)getView().findViewById(R.id.passwordText)).getText().toString();
                    TextView emailField = (TextView)getView().findViewById(R.id.emailText);
                    TextView passwordField = (TextView)getView().findViewById(R.id.passwordText);
                    // Both checks run before deciding, so both errors can show at once;
                    // whitespace-only input counts as empty.
                    boolean emailEmpty = email.trim().equals("");
                    boolean passwordEmpty = password.trim().equals("");
                    if(emailEmpty) {
                        emailField.setError("Email is required");
                    }
                    if(passwordEmpty) {
                        passwordField.setError("Password is required");
                    }
                    if(!emailEmpty && !passwordEmpty) {
                        // The array is passed as the varargs array itself, so doInBackground
                        // receives a real String[] and its cast succeeds.
                        new SignInTask().execute(new String[]{email, password});
                    }
                }
            });

            TextView forgotPasswordButton = (TextView)view.findViewById(R.id.forgotPasswordButton);
            forgotPasswordButton.setText(forgotPasswordText);
            // OR keeps the existing paint flags and adds underlining.
            forgotPasswordButton.setPaintFlags(forgotPasswordButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Forgot-password opens the host's instructions screen.
                    activity.showInstructions();
                }
            });

            final TextView emailField = (TextView) view.findViewById(R.id.emailText);
            emailField.setHint(emailHint);
            emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    emailField.setHint(hasFocus ? "" : emailHint);
                }
            });

            passwordField = (TextView) view.findViewById(R.id.passwordText);
            passwordField.setHint(passwordHint);
            passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    passwordField.setHint(hasFocus ? "" : passwordHint);
                }
            });

            ((TextView)view.findViewById(R.id.signinSlogan)).setText(sloganText);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    private class SignInTask extends ApiRequestTask {
        public SignInTask() {
            // The token is read when the task is built, before a successful sign-in replaces it.
            super(apiClient, preferences, activity.token, "POST");
        }
        @Override
        protected String requestSignIn(String... params) {
            String loginPath = "/rpc/user/Login";

            // quote escapes both values, so quotes or backslashes in a password cannot break the
            // JSON body.
            String requestBody = "{\"email\":" + JSONObject.quote(params[0]) + ",\"password\":" + JSONObject.quote(params[1]) + "}";
            String responseBody = super.sendRequest(
                    activity.getString(R.string.apiUrl) + loginPath,
                    requestBody
            );
            String status = "Failure";

            try {
                JSONObject responseJson = new JSONObject(responseBody);
                status = responseJson.getString("Status");

                // Any status other than Success is returned unchanged for the handler to match.
                if(status.equals("Success")) {
                    //RESET SESSION OBJECT IN MAIN-----
                    activity.resetSession();

                    // A missing field from here on throws after the session was reset and some
                    // host fields were set, but before the preferences are written.
                    activity.appKey = responseJson.getString("userAppKey");
                    activity.token = responseJson.getString("token");
                    activity.setSpectrum(responseJson.getString("spectrum"));

                    String evaluationStatus = responseJson.getString("evaluationStatus");
                    String name = responseJson.getString("firstName") + " " + responseJson.getString("lastName");

                    // lastUpdated is read before clear() and written back, so it alone survives
                    // from the previous preferences.
                    String lastUpdated = preferences.getString("lastUpdated","");

                    preferences.edit()
                        .clear()
                        .putString("appKey", activity.appKey)
                        .putString("token", activity.token)
                        .putString("spectrum", activity.getSpectrum())
                        .putString("evaluationStatus", evaluationStatus)
                        .putString("name", name)
                        .putString("lastUpdated", lastUpdated)
                        .putBoolean("freeTrialOffered", responseJson.getBoolean("freeTrialOffered"))
                        .commit();

                    // ResubmitImages takes precedence; otherwise a non-empty spectrum turns
                    // Success into SuccessWithSpectrum, and an empty one leaves Success.
                    if (evaluationStatus.equals("ResubmitImages")) return "ResubmitImages";
                    if(!activity.getSpectrum().equals("")) return "SuccessWithSpectrum";
                }
            }
            catch(JSONException e) {
                e.printStackTrace();
                return "Failure reading user info";
            }

            return status;
        }

        protected void handleSignInResult(String result) {
            // The background is updated before any branch, so it changes even on failure.
            activity.updateBackground(false);
            FragmentActivity mainActivity = SignInFragment2.this.getActivity();

            int duration = Toast.LENGTH_SHORT;

            String text = "Something went wrong";
            if(result.equals("Unable to connect.")) {
                text = "Error talking to Acme webservice";
            }
            else if(result.equals("LockedOut")) {
                text = "User is Locked Out";
            }
            else if(result.equals("Failure")) {
                // Wrong credentials mark the password field and show no toast.
                passwordField.setError("Incorrect Username or Password");

                return;
            }
            else if(result.equals("Success") || result.equals("SuccessWithSpectrum") || result.equals("ResubmitImages")) {
                // Every success result loads user data, starts video downloads, then routes, in that
                // order, and shows no toast. Images to submit again lead to the colour test.
                activity.loadUserDataSync();
                activity.downloadVideos();
                if (result.equals("ResubmitImages")) activity.showColorTestIntro();
                else activity.routeByStatus();

                return;
            }
            else if(result.equals("Failure reading user info")) {
                text = "Sorry, trouble getting your info";
                // The read-failure text is the only one shown with a long toast.
                duration = Toast.LENGTH_LONG;
            }

            // Any unmatched result, such as another server status, shows "Something went wrong".
            Toast toast = Toast.makeText(mainActivity, text, duration);
            toast.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the main thread and returns one of the result strings handled above.
            return requestSignIn((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A screen left meanwhile shows no result; the session is stored already.
            if (isAdded()) handleSignInResult((String) result);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSignInInteractionListener) {
            listener = (OnSignInInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public interface OnSignInInteractionListener {}
}
