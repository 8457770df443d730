/*
 * Shows the sign-in screen. When a connection is found, it fills the texts, links the log-in and
 * sign-up buttons to the activity, and prepares Google sign-in. The Google result comes back in
 * onActivityResult, and TokenSignInTask posts a successful account's ID token to the server off
 * the main thread. On success, the reply's app key, token, spectrum and evaluation status replace
 * the stored session. The returned status string then decides between routing by status, the color
 * test intro, or a toast. The Google client is stopped and disconnected in onPause and again in
 * onDestroy.
 */
package com.drasario.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import app.resource.ApiClient;
import app.ui.StreamReader;
import n2.AppInitializer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

//The fragment where the user uses google or facebook to sign in.
public class SignInFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set in onAttach from the host, which must implement the interface, and set back to null in
     * onDetach.
     */
    private OnSignInInteractionListener listener;
    /**
     * Built in onCreateView only when a connection exists and all texts load; it stays null
     * otherwise, which the null checks in onPause and onDestroy allow for.
     */
    private GoogleApiClient signInClient;
    /**
     * Created in onCreate, which runs before onCreateView reads it.
     */
    private ApiClient connectionChecker;
    /**
     * The activity's Facebook callback manager, taken in onCreateView on the connected path;
     * onActivityResult passes every result to it.
     */
    private CallbackManager callbackManager;

    public SignInFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        ConnectivityManager conMgr = (ConnectivityManager) requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connection is checked once, when the view is built; coming back online later does
        // not rebuild this screen.
        boolean connected = connectionChecker.isConnected(conMgr);
        final MainActivity activity = (MainActivity) requireActivity();
        activity.setSpectrumAndLoad("");
        //determine if internet connection exists
        if (!connected){
            // When offline, only this toast appears: the buttons are not wired and this screen
            // does not fade the splash.
            Toast.makeText(getActivity(), "App Requires an internet connection. Check your connection and try again.", Toast.LENGTH_SHORT).show();
        } else {
            AppInitializer.initialize(requireActivity().getApplication());
            callbackManager = activity.getFacebookManager();

            try {
                //Fill in the texts and let the user choose to log in or to sign up.
                JSONObject jsonObject = activity.getTexts();
                // Any missing key throws before the buttons are wired, so the screen then stays
                // without listeners and without a splash crossfade.
                String title0Text = jsonObject.getString("App.LogIn.Title0");
                String titleText = jsonObject.getString("App.LogIn.Title");
                String subTitleText = jsonObject.getString("App.LogIn.SubTitle");
                String orText = jsonObject.getString("App.LogIn.Separator");
                String imNewText = jsonObject.getString("App.LogIn.New");
                String loginText = jsonObject.getString("App.LogIn.LogIn");

                TextView logInButton = v.findViewById(R.id.logInButton);
                logInButton.setText(loginText);
                logInButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both buttons hand navigation to the activity rather than showing screens
                        // from here.
                        activity.showLogIn();
                    }
                });

                TextView imNewButton = v.findViewById(R.id.imNewButton);
                imNewButton.setText(imNewText);
                imNewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.showSignUp();
                    }
                });

                // Google sign-in: the result comes back to onActivityResult with code 9001.
                signInClient = new GoogleApiClient.Builder(requireContext()).enableAutoManage(requireActivity(), this).build();
                // enableAutoManage ties the client to the activity's lifecycle and sends
                // connection failures to onConnectionFailed in this fragment.
                v.findViewById(R.id.googleSignInButton).setOnClickListener(view -> startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(signInClient), 9001));

                TextView title0View = v.findViewById(R.id.title0View);
                title0View.setText(title0Text);

                TextView titleView = v.findViewById(R.id.titleView);
                titleView.setText(titleText);

                TextView subTitleView = v.findViewById(R.id.subTitleView);
                subTitleView.setText(subTitleText);

                TextView orView = v.findViewById(R.id.orView);
                // For example, a separator text of "or" appears as ------ or ------.
                orView.setText("------ " + orText + " ------");

                // Reached only after every text is set, so the splash fades onto a complete
                // screen.
                activity.crossfadeSplash(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return v;
    }

    //Async task to use the initial google sign in token to get the user's credentials from the server.
    //This will assign them an appKey and a personalized spectrum.
    private class TokenSignInTask extends AsyncTask<String, Object, String> {
        // Taken while the screen is shown: the reply may come after the user has left it.
        private final MainActivity activity = (MainActivity) requireActivity();

        /**
         * Runs on the background thread and returns a status string for showSignInResult to switch
         * on: SuccessWithSpectrum, ResubmitImages, the server's raw Status field, "Logging in..."
         * for a reply that cannot be parsed as expected, or "Unable to connect." for any I/O
         * failure.
         */
        protected String requestTokenSignIn(String... params){
            String urlString; // URL to call
            HttpURLConnection urlConnection;
            InputStream inputStream = null;
            String stringResult;
            try {
                urlString = activity.getString(R.string.apiUrl) + "/rpc/user/TokenSignInGoogle";

                //HTTP build body
                String createAuthBodyStr = "";

                //Get auth token
                String token = params[0];

                // Builds the JSON body by hand in the form {"idToken":"<token>","platform":"1"};
                // the token is inserted exactly as received.
                createAuthBodyStr += "{";
                createAuthBodyStr += "\"idToken\":\"" + token + "\",";
                createAuthBodyStr += "\"platform\":\"1\"";
                createAuthBodyStr += "}";

                try{
                    //Connect
                    urlConnection = (HttpURLConnection) ((new URL(urlString).openConnection()));
                    // The read timeout is 10 s and the connect timeout 15 s; when one runs out,
                    // the IOException ends up as "Unable to connect.".
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setConnectTimeout(15000);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.connect();

                    //Write body to HTTP
                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(createAuthBodyStr);
                    writer.close();
                    os.close();

                    //Get Response
                    urlConnection.getResponseCode();
                    // An HTTP error status makes getInputStream throw an IOException, so a server
                    // error reply is also reported as "Unable to connect.".
                    inputStream = urlConnection.getInputStream();
                    stringResult = StreamReader.readToString(inputStream);

                    //Handle sign-in response
                    try {
                        // A reply that is not JSON, or that has no Status field, falls to the
                        // catch below.
                        JSONObject jsonObject = new JSONObject(stringResult);
                        String status = jsonObject.getString("Status");

                        // Three spellings of success are accepted; any other status skips the
                        // session update and is returned as is.
                        if (status.equals("Success")||status.equals("NewUserAdded")||status.equals("New User Added")){
                            activity.appKey = jsonObject.getString("userAppKey");
                            activity.token = jsonObject.getString("token");

                            activity.setSpectrum(jsonObject.getString("spectrum"));

                            String evaluationStatus = jsonObject.getString("evaluationStatus");

                            SharedPreferences sessionSettings =
                                    activity.getSharedPreferences(activity.getString(R.string.sharedPrefs_session), Context.MODE_PRIVATE);
                            // lastUpdated is read before the clear so that its value survives the
                            // rewrite; every other session key is replaced or removed.
                            String currentLastUpdated = sessionSettings.getString("lastUpdated", "");

                            SharedPreferences.Editor sessionEditor = sessionSettings.edit();
                            // commit writes to disk before returning, so the new session is fully
                            // stored before resetSession runs.
                            sessionEditor.clear()
                                    .putString("appKey", activity.appKey)
                                    .putString("token", activity.token)
                                    .putString("spectrum", activity.getSpectrum())
                                    .putString("evaluationStatus", evaluationStatus)
                                    .putString("name", jsonObject.getString("firstName") + " " + jsonObject.getString("lastName"))
                                    .putString("lastUpdated", currentLastUpdated)
                                    .commit();

                            activity.resetSession();

                            // Checked before the spectrum test, so a user with images to resubmit
                            // goes to the color test intro even when a spectrum exists.
                            if (evaluationStatus.equals("ResubmitImages")) {
                                return "ResubmitImages";
                            }

                            // With an empty spectrum the raw status is returned, so "Success"
                            // (or a new user's status) leads to the color test intro.
                            if (!activity.getSpectrum().equals("")){
                                return "SuccessWithSpectrum";
                            }
                        }

                        return status;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "Logging in...";
                    }
                } finally {
                    if (inputStream != null){
                        inputStream.close();
                    }
                }
            } catch (IOException e){
                return "Unable to connect.";
            }
        }

        /**
         * Runs on the main thread. It hides the loader, then acts on the result:
         * SuccessWithSpectrum loads the user data and routes by status; the success statuses
         * without a spectrum, and ResubmitImages, load the user data and open the color test
         * intro; every other value shows a toast, with a generic message for unknown values such
         * as "Logging in...".
         */
        protected void showSignInResult(String result) {
            MainActivity activity = (MainActivity) requireActivity();
            activity.updateBackground(false);
            activity.setLoadingVisible(false);

            Toast toast;
            switch (result) {
                case "SuccessWithSpectrum":
                    activity.loadUserDataSync();
                    activity.routeByStatus();
                    break;
                case "Success":
                case "ResubmitImages":
                case "NewUserAdded":
                case "New User Added":
                    activity.loadUserDataSync();
                    activity.showColorTestIntro();
                    break;
                case "Failure Adding New User":
                    toast = Toast.makeText(getActivity(), "Failure Adding New User", Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case "Failure":
                    toast = Toast.makeText(getActivity(), "Failure", Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case "Unable to connect.":
                    toast = Toast.makeText(getActivity(), "Error talking to ccolor webservice", Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case "FailureAddingNewUser":
                    toast = Toast.makeText(getActivity(), "Could not proceed. Please confirm that you are permitting us to read your email from Google.", Toast.LENGTH_LONG);
                    toast.show();
                    break;
                default:
                    toast = Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT);
                    toast.show();
                    break;
            }
        }

        /**
         * Only the first parameter, the Google ID token, is used.
         */
        protected String doInBackground(String... params) {
            return requestTokenSignIn(params);
        }

        //Called after background work has completed.
        protected void onPostExecute(String result) {
            // A screen left meanwhile shows no result; the session is stored already.
            if (isAdded()) showSignInResult(result);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null check covers the offline path, where no client was built.
        if (signInClient != null) {
            signInClient.stopAutoManage(requireActivity());
            signInClient.disconnect();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Releases the client each time the screen is paused, so onDestroy may stop it a second
        // time.
        if (signInClient != null) {
            signInClient.stopAutoManage(requireActivity());
            signInClient.disconnect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Failures are only logged; the user sees no message for them.
        Log.d("SignInActivity", "onConnectionFailed:" + connectionResult);
    }

    //Process the result of using google sign in.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded here first, whatever its request code, so Facebook results
        // reach the activity's callback manager through this fragment.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // 9001 is the request code of the google sign in
        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    // Called from onActivityResult at the end of the google sign in process.
    private void handleSignInResult(GoogleSignInResult result) {
        // On success it shows the loader and passes the account's ID token to a new
        // TokenSignInTask. On failure it shows a toast that adds the status code, except for code
        // 12500, which gets the short message.
        Log.d("SignInActivity", "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();

            ((MainActivity) requireActivity()).setLoadingVisible(true);

            new TokenSignInTask().execute(acct.getIdToken());

        } else {
            // Sign in failed, tell the user.
            Toast toast;
            if (result.getStatus().getStatusCode() == 12500) {
                toast = Toast.makeText(getContext(), "Sign in Failed", Toast.LENGTH_SHORT);
            } else {
                toast = Toast.makeText(getContext(), "Sign in Failed: " + result.getStatus().getStatusCode(), Toast.LENGTH_SHORT);
            }

            toast.show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws unless the host implements OnSignInInteractionListener, so this fragment can only
        // be attached to such an activity.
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

        // Created here so that onCreateView can check the connection as soon as it runs.
        connectionChecker = new ApiClient(getContext());
    }

    /**
     * Empty interface that the host activity must implement; onAttach enforces this.
     */
    public interface OnSignInInteractionListener {
    }
}
