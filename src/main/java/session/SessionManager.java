package session;

import android.content.SharedPreferences;

/**
 * The app's one session. Clearing it empties the stored session and lets the app drop its copy.
 */
public class SessionManager {
    private static final SessionManager instance = new SessionManager();

    private SharedPreferences sessionPrefs;
    private Runnable onCleared;

    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * MainActivity hands in its session preferences and what resets its own session state.
     */
    public void attach(SharedPreferences sessionPrefs, Runnable onCleared) {
        this.sessionPrefs = sessionPrefs;
        this.onCleared = onCleared;
    }

    public void clearSession() {
        sessionPrefs.edit().clear().commit();
        onCleared.run();
    }
}
