/*
 * Runs one part of a color test: it fetches the question list from the API, shows four spectrum
 * images per question in an order taken from a string-array resource, and posts the tapped choice.
 * onCreate starts ColorTestFetchTask, whose onPostExecute starts ImagePreloadTask and calls
 * showNextQuestion. Each tap starts a SubmitAnswerTask; depending on the server's reply, it either
 * finishes the test through MainActivity or calls showNextQuestion again. Once the index passes
 * lastQuestionIndex(), showNextQuestion hands over to ColorTestStackedActivity. The tasks share
 * questionsArray, questionIndex, the four option entries and authToken, which is refreshed after a
 * 401.
 */
package com.drasario.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.resource.ApiClient;
import app.ui.StreamReader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ColorTestActivity extends AppCompatActivity {

    /**
     * Question list filled by the fetch task, one JSON object per question holding its image URLs
     * under keys S3UrlSpectrum plus a suffix. It is written on the worker thread and then read on
     * the UI thread and by the preload task.
     */
    private JSONArray questionsArray;
    private ImageView option1View;
    private ImageView option2View;
    private ImageView option3View;
    private ImageView option4View;
    private LinearLayout topColorBox;
    private LinearLayout bottomColorBox;
    private View progressView;
    /**
     * Entry currently shown in each option view, replaced by showNextQuestion; a tap sends that
     * entry's spectrumId.
     */
    private SpectrumEntry option1Entry;
    private SpectrumEntry option2Entry;
    private SpectrumEntry option3Entry;
    private SpectrumEntry option4Entry;
    /**
     * Built in onCreate: a placeholder while loading, a fail drawable on error, and caching in
     * memory and on disk, so images warmed by the preload task can be reused.
     */
    private DisplayImageOptions imageOptions;
    public SharedPreferences sessionPrefs;
    /**
     * Bearer token for every request, reread from session preferences after the 401 refresh.
     */
    public String authToken;
    public ApiClient apiClient;
    /**
     * Index into both questionsArray and the sortings resource for the question on screen.
     */
    private int questionIndex;
    /**
     * Successful loads seen by the default listener since the last reset; it counts up to four and
     * then returns to zero.
     */
    private int loadedImageCount = 0;

    /**
     * Past lastQuestionIndex() this hands over and finishes; otherwise it moves the progress dot
     * and loads four option images. With the defaults 0 and 6, seven questions are shown here, and
     * the call made at index 6 raises the index to 7 and leaves.
     */
    public void showNextQuestion() {

        questionIndex++;

        if(questionIndex > lastQuestionIndex()){
            topColorBox.setVisibility(View.GONE);
            bottomColorBox.setVisibility(View.GONE);

            Intent intent = new Intent(getApplicationContext(), ColorTestStackedActivity.class);
            // A missing activity is only logged; finish() still runs, so the screen closes either
            // way.
            try{
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            finish();

            return;
        }
        // Dots in positionsContainer are indexed by question. For example, at index 3, child 2
        // goes back to circle_white and child 3 becomes circle_white_filled.
        if(questionIndex > 0){
            ViewGroup positionsContainer = (ViewGroup) findViewById(R.id.positionsContainer);
            ImageView currentImageView = (ImageView) positionsContainer.getChildAt(questionIndex - 1);
            ImageView nextImageView = (ImageView) positionsContainer.getChildAt(questionIndex);

            currentImageView.setImageResource(R.drawable.circle_white);
            nextImageView.setImageResource(R.drawable.circle_white_filled);
        }

        try {
            JSONObject question = questionsArray.getJSONObject(questionIndex);
            String[] sortings = getResources().getStringArray(R.array.color_test_questions_spectrum_sortings);
            // The sorting entry is a comma-separated list of spectrum suffixes, and its order
            // decides which option shows which spectrum. For an entry "3,1,4,2", option 1 shows
            // S3UrlSpectrum3 and submits "3".
            String[] sorting = sortings[questionIndex].split(",");
            List<SpectrumEntry> images = new ArrayList<SpectrumEntry>();
            // A missing URL key throws JSONException before any option entry is assigned, so the
            // previous options stay on screen while the dot has already moved.
            for(int i = 0; i < 4; i++)
            {
                String imageUrl = question.getString("S3UrlSpectrum" + sorting[i]);
                SpectrumEntry entry = new SpectrumEntry(imageUrl, sorting[i], questionIndex);
                images.add(entry);
            }

            // No listener is passed here, so each completion goes to the default listener set
            // after the fetch, which ends the loading state after four.
            ImageLoader.getInstance().displayImage(images.get(0).imageUrl, option1View, imageOptions);
            option1Entry = images.get(0);
            ImageLoader.getInstance().displayImage(images.get(1).imageUrl, option2View, imageOptions);
            option2Entry = images.get(1);
            ImageLoader.getInstance().displayImage(images.get(2).imageUrl, option3View, imageOptions);
            option3Entry = images.get(2);
            ImageLoader.getInstance().displayImage(images.get(3).imageUrl, option4View, imageOptions);
            option4Entry = images.get(3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first and the last question this screen asks. After the last one the test moves on to
     * the stacked test, which asks the rest.
     */
    protected int firstQuestionIndex() {
        return 0;
    }

    protected int lastQuestionIndex() {
        return 6;
    }

    /**
     * Returning without calling super makes the back button do nothing, so back can't leave the
     * test midway.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    /**
     * Shows the progress view and hides both option boxes when true, and the reverse when false.
     * Visibility is set at once, alpha is animated over the short system animation time, and each
     * end listener sets the same visibility again. setListener replaces any earlier listener, so
     * if a new call interrupts a fade, the newest call's state is applied at the end.
     */
    public void setLoading(boolean loading){
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        topColorBox.setVisibility(loading ? View.GONE : View.VISIBLE);
        topColorBox.animate().setDuration(shortAnimTime).alpha(loading ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                topColorBox.setVisibility(loading ? View.GONE : View.VISIBLE);
            }
        });
        bottomColorBox.setVisibility(loading ? View.GONE : View.VISIBLE);
        bottomColorBox.animate().setDuration(shortAnimTime).alpha(loading ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                bottomColorBox.setVisibility(loading ? View.GONE : View.VISIBLE);
            }
        });

        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(loading ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Wires the screen and starts the fetch; the options stay hidden behind the progress view
     * until the first question's four images have loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_test);


        TextView testOverlayTitle = (TextView)this.findViewById(R.id.testOverlayTitle);
        Button testOverlayContinue = (Button)this.findViewById(R.id.testOverlayContinue);

        // Overlay texts come from the app-private file colorshots_text.txt, parsed as a JSON
        // object. Any failure is swallowed and the layout texts remain; if only the Continue key
        // is missing, the title has already been replaced and the button keeps its default.
        try {
            String jsonString = StreamReader.readToString(openFileInput("colorshots_text.txt"));
            JSONObject jObject = new JSONObject(jsonString);
            testOverlayTitle.setText(jObject.getString("App.Quiz.Overlay1"));
            testOverlayContinue.setText(jObject.getString("App.Quiz.Overlay1Continue"));
        } catch (Exception ex) { }

        testOverlayContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The fetch runs regardless of the overlay; this click only hides it.
                ColorTestActivity.this.findViewById(R.id.testOverlay).setVisibility(View.GONE);
            }
        });

        option1View = (ImageView) this.findViewById(R.id.colorTestOption1);
        option2View = (ImageView) this.findViewById(R.id.colorTestOption2);
        option3View = (ImageView) this.findViewById(R.id.colorTestOption3);
        option4View = (ImageView) this.findViewById(R.id.colorTestOption4);
        topColorBox = (LinearLayout) this.findViewById(R.id.topColorBox);
        bottomColorBox = (LinearLayout) this.findViewById(R.id.bottomColorBox);
        progressView = this.findViewById(R.id.test_progress);

        setLoading(true);

        option1View.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // The answer is sent once, on MotionEvent.ACTION_UP, when the finger
                // lifts. Returning true claims the gesture at ACTION_DOWN; without that the up
                // event would never arrive.
                if (e.getAction() == MotionEvent.ACTION_UP){
                    new SubmitAnswerTask().execute(option1Entry.spectrumId);
                }
                return true;
            }
        });

        option2View.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP){
                    new SubmitAnswerTask().execute(option2Entry.spectrumId);
                }
                return true;
            }
        });

        option3View.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP){
                    new SubmitAnswerTask().execute(option3Entry.spectrumId);
                }
                return true;
            }
        });

        option4View.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP){
                    new SubmitAnswerTask().execute(option4Entry.spectrumId);
                }
                return true;
            }
        });

        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_placeholder).showImageOnFail(R.drawable.image_loading_fail).cacheInMemory(true).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build();

        sessionPrefs = this.getSharedPreferences(this.getString(R.string.sharedPrefs_session), Context.MODE_PRIVATE);
        authToken = sessionPrefs.getString("token", "");
        apiClient = new ApiClient(this.getApplicationContext());

        View positionsContainer = findViewById(R.id.positionsContainer);
        positionsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Must come after imageOptions, authToken and apiClient are set, since the tasks it
        // triggers read all three.
        new ColorTestFetchTask().execute("testing");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on every focus gain, so the bars are hidden again when the window comes back
        // to the front.
        if (hasFocus) {
            // immersive sticky fullscreen, hiding status and navigation bars
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Its result is either one of two error texts to show, or any other string meaning the
     * questions were loaded.
     */
    private class ColorTestFetchTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPostExecute(String result) {
            // Only the two error texts count as failure; on either, the progress view stays up and
            // the text appears as a toast.
            if (!result.equals("Unable to connect.") && !result.equals("Something's not right...")){
                new ImagePreloadTask().execute("");
                // Set on the ImageLoader singleton, so it receives completions of any displayImage
                // call made without its own listener. Only successes are counted, since
                // onLoadingFailed is left as the base no-op.
                ImageLoader.getInstance().setDefaultLoadingListener(new SimpleImageLoadingListener(){
                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // show the options once all four images have loaded
                        loadedImageCount++;
                        if(loadedImageCount == 4) {
                            setLoading(false);
                            loadedImageCount = 0;
                        }
                    }
                });
                // Starting one before the first question makes showNextQuestion move to it. At
                // index 0 that also skips the indicator update, since there is no previous dot.
                questionIndex = firstQuestionIndex() - 1;
                showNextQuestion();
            } else {
                Toast.makeText(ColorTestActivity.this, result, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            InputStream in = null;
            String result = "";

            try{

                String apiUrl = getString(R.string.apiUrl);
                apiUrl += "/rpc/colortest/getcolortest";

                URL url = new URL(apiUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + authToken);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoInput(true);
                conn.connect();

                // On 401 the token is refreshed once through apiClient, reread from session
                // preferences, and the same GET is repeated. The retry's status is not checked; an
                // error status makes getInputStream throw IOException, which becomes "Unable to
                // connect."
                if(conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
                    apiClient.refreshToken();
                    authToken = sessionPrefs.getString("token", "");

                    url = new URL(apiUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(10000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Authorization", "Bearer " + authToken);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoInput(true);
                    conn.connect();
                    conn.getResponseCode();
                }
                in = conn.getInputStream();
                result = StreamReader.readToString(in);

                // AsyncTask makes this assignment visible to onPostExecute. A body that isn't a
                // JSON array returns "Something's not right..." and leaves questionsArray as it
                // was.
                questionsArray = new JSONArray(result);

            } catch (JSONException e) {
                e.printStackTrace();
                return "Something's not right...";
            } catch (IOException e) {
                return "Unable to connect.";
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        return "Unable to connect.";
                    }
                }
            }

            // This value only signals success; it is never shown.
            return "Testing";
        }
    }

    /**
     * Warms the image cache in the background so later displayImage calls can be served from
     * memory or disk; its result is ignored.
     */
    private class ImagePreloadTask extends AsyncTask<String, String, String>
    {
        @Override
        protected void onPostExecute(String result) {}

        @Override
        protected String doInBackground(String... params) {
            ImageLoader imageLoader = ImageLoader.getInstance();

            // Covers questions 0 to 8. An index past the end of questionsArray throws
            // JSONException, which is logged per question before the loop moves on.
            for(int i = 0; i < 9; i++){
                try{
                    JSONObject question = questionsArray.getJSONObject(i);
                    // Each load passes its own empty listener, so these loads never reach the
                    // counting default listener.
                    imageLoader.loadImage(question.getString("S3UrlSpectrum1"), imageOptions, new SimpleImageLoadingListener());
                    imageLoader.loadImage(question.getString("S3UrlSpectrum2"), imageOptions, new SimpleImageLoadingListener());
                    imageLoader.loadImage(question.getString("S3UrlSpectrum3"), imageOptions, new SimpleImageLoadingListener());
                    imageLoader.loadImage(question.getString("S3UrlSpectrum4"), imageOptions, new SimpleImageLoadingListener());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "Something's not right...";
        }
    }

    /**
     * Posts the chosen spectrum and, from the server's Spectrum field, either ends the test or
     * shows the next question.
     */
    private class SubmitAnswerTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPostExecute(String response) {

            if (!response.equals("Unable to connect.") && !response.equals("Something's not right...")){
                try {
                    JSONObject jObject = new JSONObject(response);
                    String newSpectrum = jObject.getString("Spectrum");

                    // Any Spectrum other than "0" ends the test, and so does index 8 or later even
                    // on "0". With this class's lastQuestionIndex of 6, only the non-"0" case can
                    // apply here, because showNextQuestion leaves after index 6.
                    if(!newSpectrum.equals("0") || questionIndex >= 8) {
                        SharedPreferences settings = getSharedPreferences(getString(R.string.sharedPrefs_session), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("spectrum", newSpectrum);
                        editor.putString("evaluationStatus", "NoUserSubmissionFound");
                        // commit writes synchronously, so both values are stored before
                        // MainActivity is started.
                        editor.commit();

                        Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
                        activityIntent.putExtra("GoToColorTestFinished", true);
                        startActivity(activityIntent);
                        finish();
                    } else {
                        showNextQuestion();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(ColorTestActivity.this, response, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            InputStream in = null;

            try{
                String apiUrl = getString(R.string.apiUrl);
                apiUrl += "/rpc/colortest/submittestanswer";

                // The body is built by string concatenation from the tapped entry's suffix, with
                // platform fixed to "1".
                String json = "{\"spectrumId\":\"" + params[0] + "\",\"platform\":\"1\"}";

                URL url = new URL(apiUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + authToken);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();

                // getResponseCode below sends the written body and reads the status that the 401
                // check needs.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(json);
                writer.close();
                os.close();

                // Same single refresh and retry as the fetch, with the body written again.
                // getOutputStream opens the connection itself, so the later connect() has no
                // further effect; an error status on the retry surfaces as IOException from
                // getInputStream.
                if(conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
                    apiClient.refreshToken();
                    authToken = sessionPrefs.getString("token", "");

                    url = new URL(apiUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(10000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer " + authToken);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    os = conn.getOutputStream();
                    writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(json);
                    writer.close();
                    os.close();

                    conn.connect();
                    conn.getResponseCode();
                }
                in = conn.getInputStream();
                // The raw body is returned for onPostExecute to parse; if closing the stream
                // fails, the finally block replaces it with "Unable to connect."
                return StreamReader.readToString(in);

            } catch (IOException e) {
                return "Unable to connect.";
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        return "Unable to connect.";
                    }
                }
            }
        }
    }

    /**
     * One option of one question: the image to show, the suffix sent as spectrumId, and the
     * question index it was built for as position.
     */
    public static class SpectrumEntry {
        String imageUrl;
        public String spectrumId;
        int position;

        SpectrumEntry(String imageUrl, String spectrumId, int position){
            this.imageUrl = imageUrl;
            this.spectrumId = spectrumId;
            this.position = position;
        }
    }
}
