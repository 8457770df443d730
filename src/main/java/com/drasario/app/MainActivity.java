package com.drasario.app;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.PeriodType;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.download.FileCopier;
import app.resource.ApiClient;
import app.ui.SpectrumAnimator;
import app.ui.StreamReader;
import palette.PaletteDataSource;
import session.SessionManager;
import tasks.ApiRequestTask;

/**
 * Hosts every screen. It loads the texts from the API, keeps them in TEXTS_FILE, shows its splash,
 * cycles the spectrum colours behind the screens and routes by the stored session.
 */
public class MainActivity extends AppCompatActivity implements
        SignInFragment.OnSignInInteractionListener,
        SignInFragment2.OnSignInInteractionListener,
        SignUpFragment.SignUpListener,
        ResetPasswordFragment.OnResetPasswordInteractionListener,
        PreTestFragment.PreTestListener,
        SpectrumResultFragment.SpectrumListener,
        FreeTrialFragment.OnFreeTrialInteractionListener,
        DeclineTrialFragment.DeclineListener,
        MainFragment.OnMainInteractionListener,
        SchoolFragment.OnSchoolInteractionListener,
        PaletteGalleryFragment.OnPaletteGalleryInteractionListener,
        EditAccountFragment.FragmentInteractionListener,
        CancelFragment.CancelListener,
        DeleteAccountFragment.DeleteAccountListener,
        MenuFragment.OnMenuInteractionListener,
        ImagePickerFragment.OnImagePickerInteractionListener,
        UnsafeImagesFragment.UnsafeImagesListener {

    // ColorTestActivity reads the texts from this file too.
    private static final String TEXTS_FILE = "colorshots_text.txt";
    private static final String UNSAFE_IMAGES = "UnsafeImages";
    // The billing stand-in takes any key.
    private static final String PURCHASES_API_KEY = "local";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public String appKey;
    public String token;
    public SharedPreferences sessionPrefs;

    private String spectrum;
    private JSONObject texts;
    private ApiClient apiClient;
    private SpectrumAnimator spectrumAnimator;
    private PaletteDataSource palettes;
    private CallbackManager facebookManager;
    private PeriodType subscriptionType;
    private volatile String coursesJson;
    private volatile String activityEventsJson;
    // Courses not yet viewed; negative until the courses and events are known.
    private volatile int remainingEvents = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The splash shows until the first screen is ready; MainFragment fades it when told so here.
        getIntent().putExtra("showSplash", true);

        sessionPrefs = getSharedPreferences(getString(R.string.sharedPrefs_session), MODE_PRIVATE);
        apiClient = new ApiClient(getApplicationContext());
        SessionManager.getInstance().attach(sessionPrefs, this::resetSession);
        resetSession();

        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        configurePurchases();

        new TextsTask().execute();
    }

    /**
     * Downloads the texts into TEXTS_FILE. Offline, the texts kept from an earlier start are used.
     */
    private class TextsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                ByteArrayOutputStream download = new ByteArrayOutputStream();
                FileCopier.downloadToStream(getString(R.string.apiUrl) + "/rpc/app/gettexts", download);
                new JSONObject(download.toString("UTF-8"));
                try (OutputStream file = openFileOutput(TEXTS_FILE, MODE_PRIVATE)) {
                    file.write(download.toByteArray());
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            JSONObject loaded = null;
            try {
                texts = null;
                loaded = getTexts();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            spectrumAnimator = new SpectrumAnimator(loaded, findViewById(R.id.mainBackground), null);
            updateBackground(false);
            routeByStatus();
        }
    }

    public JSONObject getTexts() throws JSONException {
        if (texts == null) {
            try (InputStream file = openFileInput(TEXTS_FILE)) {
                texts = new JSONObject(StreamReader.readToString(file));
            } catch (IOException e) {
                throw new JSONException("No texts yet: " + e.getMessage());
            }
        }
        return texts;
    }

    /**
     * Takes the session from the stored preferences and drops what was loaded for the last one.
     * Sign-in calls it from its background task.
     */
    public void resetSession() {
        appKey = sessionPrefs.getString("appKey", "");
        token = sessionPrefs.getString("token", "");
        spectrum = sessionPrefs.getString("spectrum", "");
        subscriptionType = null;
        coursesJson = null;
        activityEventsJson = null;
        remainingEvents = -1;
        palettes = new PaletteDataSource(this);
    }

    /**
     * No session: sign-in. Unsafe images: the account is terminated. Test just finished: its
     * result. No spectrum: the colour test. No active subscription: the free-trial offer. Else the
     * main menu.
     */
    public void routeByStatus() {
        if (sessionPrefs.getString("token", "").equals("")) {
            showSignIn();
        } else if (sessionPrefs.getString("evaluationStatus", "").equals(UNSAFE_IMAGES)) {
            show(new UnsafeImagesFragment());
            crossfadeSplash(false);
        } else if (sessionPrefs.getString("spectrum", "").equals("")) {
            showColorTestIntro();
        } else if (getIntent().getBooleanExtra("GoToColorTestFinished", false)) {
            getIntent().removeExtra("GoToColorTestFinished");
            show(new SpectrumResultFragment());
            crossfadeSplash(false);
        } else {
            configurePurchases();
            Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
                @Override
                public void onReceived(CustomerInfo customerInfo) {
                    EntitlementInfo entitlement = customerInfo.getEntitlements().get("full");
                    setSubscription(entitlement != null && entitlement.isActive() ? entitlement.getPeriodType() : null);
                    try {
                        palettes.buildGalleryInfo(MainActivity.this, subscriptionType, getDaysSincePurchase());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (subscriptionType == null) {
                        showFreeTrial(false);
                    } else {
                        showMainMenu();
                    }
                }

                @Override
                public void onError(PurchasesError error) {
                    showFreeTrial(false);
                }
            });
        }
    }

    public void configurePurchases() {
        Purchases.configure(getApplicationContext(), PURCHASES_API_KEY, sessionPrefs.getString("appKey", ""));
    }

    /**
     * Null when there is no active "full" entitlement.
     */
    public PeriodType getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscription(PeriodType subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    /**
     * Whole days since the trial started (0 before it has).
     */
    public int getDaysSincePurchase() {
        try {
            Date trialStarted = new SimpleDateFormat("MM/dd/yyyy").parse(sessionPrefs.getString("trialStarted", ""));
            return (int) ((new Date().getTime() - trialStarted.getTime()) / DAY_MILLIS);
        } catch (ParseException e) {
            return 0;
        }
    }

    public PaletteDataSource getPalettes() {
        return palettes;
    }

    public String getSpectrum() {
        return spectrum;
    }

    public void setSpectrum(String spectrum) {
        this.spectrum = spectrum;
    }

    /**
     * Sets the spectrum, keeps it in the session for the screens that read it there, and cycles
     * its colours behind the screens.
     */
    public void setSpectrumAndLoad(String spectrum) {
        setSpectrum(spectrum);
        sessionPrefs.edit().putString("spectrum", spectrum).commit();
        updateBackground(false);
    }

    /**
     * Cycles the colours of the user's spectrum, or the logged-out ones.
     */
    public void updateBackground(boolean loggedOut) {
        if (spectrumAnimator != null) {
            spectrumAnimator.selectSpectrum(loggedOut ? "" : spectrum);
        }
    }

    /**
     * Shows the splash over the screens, or crossfades it away.
     */
    public void crossfadeSplash(boolean show) {
        View splash = findViewById(R.id.splashView);
        splash.animate().cancel();
        if (show) {
            splash.setAlpha(1f);
            splash.setVisibility(View.VISIBLE);
        } else if (splash.getVisibility() == View.VISIBLE) {
            splash.animate().alpha(0f).setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                    .withEndAction(() -> splash.setVisibility(View.GONE));
        }
    }

    public void setLoadingVisible(boolean visible) {
        findViewById(R.id.loadingView).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public CallbackManager getFacebookManager() {
        if (facebookManager == null) {
            facebookManager = CallbackManager.Factory.create();
        }
        return facebookManager;
    }

    private ApiRequestTask apiRequest(String method) {
        return new ApiRequestTask(apiClient, sessionPrefs, sessionPrefs.getString("token", ""), method);
    }

    /**
     * GETs path from the API on a worker thread and waits for the reply, so that callers on the
     * main thread can use it at once.
     */
    private String fetchSync(String path) {
        AtomicReference<String> reply = new AtomicReference<>();
        Thread request = new Thread(() -> reply.set(apiRequest("GET").sendRequest(getString(R.string.apiUrl) + path, null)));
        request.start();
        try {
            request.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return reply.get();
    }

    /**
     * Keeps the user's profile in the session preferences, where the account screen reads it.
     */
    public void loadUserDataSync() {
        try {
            JSONObject user = new JSONObject(fetchSync("/rpc/user/getuserdata"));
            sessionPrefs.edit()
                    .putString("firstName", user.getString("firstName"))
                    .putString("lastName", user.getString("lastName"))
                    .putString("emailAddress", user.getString("emailAddress"))
                    .putString("description", user.getString("description"))
                    .putString("subscribed", user.getString("subscribed"))
                    .commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static String arrayOrEmpty(String reply) {
        return reply != null && reply.startsWith("[") ? reply : "[]";
    }

    public String getCoursesJson() {
        if (coursesJson == null) {
            coursesJson = arrayOrEmpty(fetchSync("/rpc/school/getcourses"));
        }
        return coursesJson;
    }

    public String getActivityEventsJson() {
        if (activityEventsJson == null) {
            activityEventsJson = arrayOrEmpty(fetchSync("/rpc/activity/getuserappevents"));
        }
        return activityEventsJson;
    }

    /**
     * Downloads every course video that is not cached yet to <cacheDir>/<id>.mp4, where the school
     * plays it from.
     */
    public void downloadVideos() {
        new Thread(() -> {
            try {
                JSONArray courses = new JSONArray(getCoursesJson());
                for (int i = 0; i < courses.length(); i++) {
                    JSONObject course = courses.getJSONObject(i);
                    File video = new File(getCacheDir(), course.getInt("Id") + ".mp4");
                    if (course.getInt("MediaType") == 1 && !video.exists()) {
                        // Downloaded beside it first, so that a broken download is never played.
                        File partial = new File(getCacheDir(), course.getInt("Id") + ".part");
                        FileCopier.downloadToFile(course.getString("Location"), partial);
                        partial.renameTo(video);
                    }
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    public int getRemainingEvents() {
        return remainingEvents;
    }

    /**
     * Fetches the courses and the user's events again and counts the courses not viewed yet. A
     * course counts as viewed when an event's description starts with its id and a colon.
     */
    public void updateRemainingCount() {
        remainingEvents = -1;
        coursesJson = null;
        activityEventsJson = null;
        new Thread(() -> {
            try {
                JSONArray courses = new JSONArray(getCoursesJson());
                JSONArray events = new JSONArray(getActivityEventsJson());
                int remaining = 0;
                for (int i = 0; i < courses.length(); i++) {
                    String viewedPrefix = courses.getJSONObject(i).getInt("Id") + ":";
                    boolean viewed = false;
                    for (int j = 0; j < events.length() && !viewed; j++) {
                        viewed = events.getJSONObject(j).getString("Description").startsWith(viewedPrefix);
                    }
                    if (!viewed) {
                        remaining++;
                    }
                }
                remainingEvents = remaining;
            } catch (JSONException e) {
                e.printStackTrace();
                remainingEvents = 0;
            }
        }).start();
    }

    public void postEvent(String eventTypeId) {
        apiRequest("POST").execute(getString(R.string.apiUrl) + "/rpc/activity/adduserappevent",
                "{\"platform\":\"1\",\"eventTypeId\":" + JSONObject.quote(eventTypeId) + "}");
    }

    /**
     * Posts an event with its details, e.g. 18 and "3:Colour basics" for a course watched, then
     * counts the remaining courses again.
     */
    public void postEventWithDetails(int eventTypeId, String details, int courseId, String title) {
        new ApiRequestTask(apiClient, sessionPrefs, sessionPrefs.getString("token", ""), "POST") {
            @Override
            protected void onPostExecute(String result) {
                updateRemainingCount();
            }
        }.execute(getString(R.string.apiUrl) + "/rpc/activity/adduserappevent",
                "{\"platform\":\"1\",\"eventTypeId\":\"" + eventTypeId + "\",\"description\":" + JSONObject.quote(details)
                        + ",\"courseId\":" + courseId + ",\"title\":" + JSONObject.quote(title) + "}");
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        invalidateOptionsMenu();
    }

    public void showSignIn() {
        show(new SignInFragment());
    }

    public void showLogIn() {
        show(new SignInFragment2());
    }

    public void showSignUp() {
        show(new SignUpFragment());
    }

    public void showInstructions() {
        show(new ResetPasswordFragment());
    }

    public void showColorTestIntro() {
        show(new PreTestFragment());
    }

    public void showFreeTrial(boolean skipIntro) {
        // The offer, like the unsafe-images and result screens, does not fade the splash itself.
        crossfadeSplash(false);
        FreeTrialFragment freeTrial = new FreeTrialFragment(palettes);
        Bundle arguments = new Bundle();
        arguments.putBoolean("skipIntro", skipIntro);
        freeTrial.setArguments(arguments);
        show(freeTrial);
    }

    /**
     * After a password reset or an account deletion: where the stored session lets the user go on.
     */
    public void showSubscriptionOffer() {
        routeByStatus();
    }

    public void showDeclineTrial() {
        show(new DeclineTrialFragment());
    }

    public void showMainMenu() {
        updateRemainingCount();
        show(new MainFragment(palettes));
    }

    public void showSchool() {
        show(new SchoolFragment());
    }

    public void showPaletteGallery() {
        show(new PaletteGalleryFragment(palettes));
    }

    public void showEditAccount() {
        show(new EditAccountFragment());
    }

    public void showSettingsScreen() {
        CancelFragment cancel = new CancelFragment();
        cancel.apiClient = apiClient;
        show(cancel);
    }

    public void showDeleteAccount() {
        show(new DeleteAccountFragment());
    }

    public void showHelp() {
        show(new ImagePickerFragment());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * The menu is offered only to a subscriber, as the main menu is.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_menu).setVisible(subscriptionType != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_menu) {
            show(new MenuFragment());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
