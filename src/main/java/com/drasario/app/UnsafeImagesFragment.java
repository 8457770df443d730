/*
 * Shows a title from the activity's JSON texts, then after ten seconds writes blank session values
 * and starts MainActivity. The delayed step is posted to a Handler owned by the fragment, and
 * onDestroyView removes it, so the reset happens only if this view is still shown when the delay
 * ends.
 */
package com.drasario.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class UnsafeImagesFragment extends Fragment {
    private UnsafeImagesListener unsafeImagesListener;
    // Created on the UI thread, so the runnable posted to it also runs on the UI thread.
    private final Handler handler = new Handler();

    public UnsafeImagesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_unsafe_images, container, false );
        final MainActivity activity = (MainActivity) requireActivity();
        TextView titleView = rootView.findViewById(R.id.unsafeImagesTitle);

        try {
            JSONObject texts = activity.getTexts();
            String title = texts.getString("App.AccountTerminated.Title");
            // Turns each newline in the text into the platform line separator; requireNonNull
            // throws a NullPointerException, not caught here, if the property is absent.
            String lineSeparator = System.getProperty("line.separator");
            Objects.requireNonNull(lineSeparator);
            titleView.setText(title.replaceAll("\\n", lineSeparator));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Clear the session
                SharedPreferences sessionPrefs =
                        activity.getSharedPreferences(
                                UnsafeImagesFragment.this.getString(R.string.sharedPrefs_session), Context.MODE_PRIVATE);

                // Writes empty strings rather than removing the keys, so the keys stay present but
                // blank; commit finishes before MainActivity is started.
                SharedPreferences.Editor ed = sessionPrefs.edit();
                ed.putString("appKey", "");
                ed.putString("token", "");
                ed.putString("spectrum", "");
                ed.putString("evaluationStatus", "");
                ed.putString("name", "");
                ed.commit();

                Intent intent = new Intent(UnsafeImagesFragment.this.getContext(), MainActivity.class);
                UnsafeImagesFragment.this.startActivity(intent);
            }
        };

        // The delay counts from view creation, so each newly created view starts its own 10 s
        // wait.
        handler.postDelayed(runnable, 10000); // delay time in milliseconds
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A left screen ends nothing; the screen shown again waits its own 10 s.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unsafeImagesListener = null;
    }

    public interface UnsafeImagesListener {
    }

    @Override
    public void onAttach(Context context) {
        // The RuntimeException for a host without UnsafeImagesListener is caught below and
        // printed, so attaching continues with the listener left null.
        try {
            super.onAttach(context);
            if ((context instanceof UnsafeImagesListener)) {
                unsafeImagesListener = (UnsafeImagesListener) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
