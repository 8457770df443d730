package com.drasario.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import api.ApiServer;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.PeriodType;
import com.revenuecat.purchases.StandInStore;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as its host does: the API stand-in on the address R.string.apiUrl names, the
 * billing stand-in unpaid, MainActivity started and waited for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ApiServer api;
    protected Context context;
    protected ActivityController<MainActivity> controller;
    private CountDownLatch heldTasks = new CountDownLatch(0);

    @Before
    public void startApi() {
        context = RuntimeEnvironment.getApplication();
        api = ApiServer.start(Uri.parse(context.getString(R.string.apiUrl)).getPort());
        StandInStore.reset();
    }

    @After
    public void stopApi() {
        heldTasks.countDown();
        api.stop();
    }

    /** The texts that the API stand-in serves. */
    protected static JSONObject texts() throws Exception {
        try (java.io.InputStream in = AppTestBase.class.getResourceAsStream("/texts.json")) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    protected SharedPreferences session() {
        return context.getSharedPreferences(context.getString(R.string.sharedPrefs_session), Context.MODE_PRIVATE);
    }

    /** Stores the session that a login of this user gives, as the sign-in screens do. */
    protected void storeSessionOf(String email, String password) throws Exception {
        JSONObject login = new JSONObject(post("/rpc/user/Login", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}"));
        session().edit()
                .putString("appKey", login.getString("userAppKey"))
                .putString("token", login.getString("token"))
                .putString("spectrum", login.getString("spectrum"))
                .putString("evaluationStatus", login.getString("evaluationStatus"))
                .putString("name", login.getString("firstName") + " " + login.getString("lastName"))
                .commit();
    }

    /** From the sign-in landing, signs in with email and password as the user does. */
    protected void signInWithEmail(String email, String password) {
        waitForScreen(SignInFragment.class);
        click(R.id.logInButton);
        waitForScreen(SignInFragment2.class);
        ((TextView) view(R.id.emailText)).setText(email);
        ((TextView) view(R.id.passwordText)).setText(password);
        click(R.id.signinButton);
    }

    protected String post(String path, String body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(api.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    protected static void setPaid(PeriodType periodType) {
        StandInStore.setCustomerInfo(new CustomerInfo(Collections.singletonMap("full", new EntitlementInfo("full", true, periodType))));
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> shown() != null);
        return controller.get();
    }

    protected Fragment shown() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    protected <T extends Fragment> T waitForScreen(Class<T> screen) {
        waitUntil(() -> screen.isInstance(shown()) && shown().getView() != null);
        return screen.cast(shown());
    }

    protected <T extends View> T view(int id) {
        T found = controller.get().findViewById(id);
        if (found == null) {
            fail("no view " + context.getResources().getResourceEntryName(id) + " on " + shown());
        }
        return found;
    }

    /** The action bar's Menu item, or null where it is not offered. */
    protected View menuItem() {
        idle();
        return controller.get().findViewById(R.id.action_menu);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for every AsyncTask started so far, and runs what they posted. */
    protected static void drainTasks() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitUntil(done::get);
        idle();
    }

    /**
     * Taps id while the request it starts is held, leaves the app as the back button does, then lets
     * the request finish.
     */
    protected void tapAndLeave(int id) {
        holdTasks();
        click(id);
        leave();
    }

    /** Lets the tasks started so far finish, then holds every later one until releaseTasks(). */
    protected void holdTasks() {
        CountDownLatch held = heldTasks = new CountDownLatch(1);
        CountDownLatch holding = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            holding.countDown();
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            holding.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen is paused, stopped and destroyed; held tasks then finish. */
    protected void leave() {
        controller.pause().stop().destroy();
        releaseTasks();
    }

    protected void releaseTasks() {
        heldTasks.countDown();
        drainTasks();
    }

    /** Runs the main looper until cond holds; background tasks run on real threads meanwhile. */
    protected static void waitUntil(BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("condition not reached in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits while the main menu's badges poll every 250 ms. */
    protected static void waitPolling(BooleanSupplier cond) {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return cond.getAsBoolean();
        });
    }

    /** The date that many days ago, as the app stores dates. */
    protected static String daysAgo(int days) {
        return new SimpleDateFormat("MM/dd/yyyy").format(new Date(System.currentTimeMillis() - days * 86_400_000L));
    }
}
