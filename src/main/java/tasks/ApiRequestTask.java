package tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.resource.ApiClient;
import app.ui.StreamReader;

/**
 * Sends one JSON request to the API with the session's Bearer token. execute takes the URL and,
 * optionally, the body. A 401 renews the token once through the ApiClient and sends the request
 * again.
 */
public class ApiRequestTask extends AsyncTask {
    private static final String UNABLE_TO_CONNECT = "{\"Status\":\"Unable to connect.\"}";

    private final ApiClient apiClient;
    private final SharedPreferences sessionPrefs;
    private final String method;
    private String token;

    public ApiRequestTask(ApiClient apiClient, SharedPreferences sessionPrefs, String token, String method) {
        this.apiClient = apiClient;
        this.sessionPrefs = sessionPrefs;
        this.token = token;
        this.method = method;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // execute("a", "b") hands in an Object[], execute(new String[]{...}) a String[].
        return doInBackground(Arrays.copyOf(params, params.length, String[].class));
    }

    protected String doInBackground(String... params) {
        return requestSignIn(params);
    }

    /**
     * Sends the request: params[0] is the URL, params[1], when given, the body.
     */
    protected String requestSignIn(String... params) {
        return sendRequest(params[0], params.length > 1 ? params[1] : null);
    }

    @Override
    protected void onPostExecute(Object result) {
        onPostExecute((String) result);
    }

    protected void onPostExecute(String result) {
    }

    /**
     * Returns the reply body, or a reply whose Status is "Unable to connect." when the API cannot
     * be reached or refuses the request.
     */
    public String sendRequest(String url, String body) {
        try {
            HttpURLConnection connection = send(url, body);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                apiClient.refreshToken();
                token = sessionPrefs.getString("token", "");
                connection = send(url, body);
            }
            try (InputStream inputStream = connection.getInputStream()) {
                return StreamReader.readToString(inputStream);
            }
        } catch (IOException e) {
            return UNABLE_TO_CONNECT;
        }
    }

    private HttpURLConnection send(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(15000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }
}
