package app.resource;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drasario.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.StreamReader;

/**
 * Checks the network and renews the session's token with the API.
 */
public class ApiClient {
    private final Context context;

    public ApiClient(Context context) {
        this.context = context;
    }

    public boolean isConnected(ConnectivityManager connectivityManager) {
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Asks the API for a new token for the stored appKey and stores it under "token". It blocks,
     * so it runs off the main thread. On failure the stored token stays as it is.
     */
    public void refreshToken() {
        SharedPreferences sessionPrefs = context.getSharedPreferences(context.getString(R.string.sharedPrefs_session), Context.MODE_PRIVATE);
        String body = "{\"appKey\":" + JSONObject.quote(sessionPrefs.getString("appKey", "")) + "}";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.apiUrl) + "/rpc/user/refreshtoken").openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream inputStream = connection.getInputStream()) {
                JSONObject reply = new JSONObject(StreamReader.readToString(inputStream));
                if (reply.getString("Status").equals("Success")) {
                    sessionPrefs.edit().putString("token", reply.getString("token")).commit();
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }
}
