/*
 * Shows the palette gallery with a title, subtitle and trial note built from the host's text JSON,
 * with "#" filled by the spectrum stored in the host's session preferences. The palette source
 * comes from the constructor, or from the host when the system re-created the fragment through the
 * empty constructor. After the source binds the image grid, the highest palette Id and the palette
 * count are recorded as last seen, and then the host's splash is faded out. The host must be a
 * MainActivity that implements OnPaletteGalleryInteractionListener.
 */
package com.drasario.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drasario.app.compoundview.CustomScrollView;
import com.revenuecat.purchases.PeriodType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import palette.PaletteDataSource;

/*
 * Purpose: Fragment for viewing palette gallery
 */
public class PaletteGalleryFragment extends Fragment {

    /**
     * Set by the one-argument constructor; null after re-creation until onCreateView takes the
     * host's.
     */
    private PaletteDataSource paletteSource;

    private OnPaletteGalleryInteractionListener listener;

    public PaletteGalleryFragment(PaletteDataSource paletteSource) {
        this.paletteSource = paletteSource;
    }

    public PaletteGalleryFragment() {
        // Required empty public constructor: the system re-creates the screen with it, and the
        // re-created screen shows the host's palettes.
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_palette_gallery, container, false);

        final MainActivity activity = (MainActivity)requireActivity();
        if (paletteSource == null) {
            paletteSource = activity.getPalettes();
        }
        SharedPreferences sessionPrefs = activity.sessionPrefs;
        // Read from the host's session preferences object; a missing key yields the given default.
        String spectrum = sessionPrefs.getString("spectrum", "");

        JSONObject texts = null;
        try {
            texts = activity.getTexts();
            // This is read before the subscription check, and a missing description key reads as
            // empty. Any JSONException in this block skips every later step, including the splash
            // crossfade, but the view is still returned.
            String spectrumDescription = texts.optString("App.SpectrumDesc." + spectrum);
            ((TextView)rootView.findViewById(R.id.paletteGalleryTitle)).setText(texts.getString("App.PaletteGallery.Title").replace("#", spectrum));
            TextView subTitleTextView = (TextView) rootView.findViewById(R.id.paletteGallerySubTitle);
            // Only NORMAL gets the descriptive subtitle and a hidden trial note. Every other PeriodType
            // value gets the trial wording with "#" filled in.
            if (activity.getSubscriptionType() == PeriodType.NORMAL) {
                // Here "{SpectrumDesc}" is replaced rather than "#", and the trial note is hidden.
                subTitleTextView.setText(texts.getString("App.PaletteGallery.SubTitle").replace("{SpectrumDesc}", spectrumDescription));
                rootView.findViewById(R.id.paletteGalleryFreeTrialMessage).setVisibility(View.GONE);
            } else {
                subTitleTextView.setText(texts.getString("App.PaletteGallery.SubTitle.Trial"));
                ((TextView) rootView.findViewById(R.id.paletteGalleryFreeTrialMessage)).setText(texts.getString("App.PaletteGallery.TrialNote").replace("#", spectrum));
            }

            Button button = (Button) rootView.findViewById(R.id.paletteGalleryReturnToHomeButton);
            button.setText(texts.getString("App.PaletteGallery.Button"));
            // The lambda captures the activity resolved above, so the button navigates through
            // that host.
            button.setOnClickListener(v -> returnToHome(activity, v));

            CustomScrollView galleryScroller = (CustomScrollView) rootView.findViewById(R.id.paletteGalleryScroller);
            // A static method reference captures no fragment, so the scroller keeps no reference
            // to this screen.
            galleryScroller.setOnBottomReachedListener(PaletteGalleryFragment::onBottomReached);

            // hideView receives the clicked view, which is this same layout, so a tap on the full
            // image hides it.
            rootView.findViewById(R.id.paletteGalleryFullImageLayout).setOnClickListener(PaletteGalleryFragment::hideView);

            RecyclerView galleryImages = (RecyclerView) rootView.findViewById(R.id.paletteGalleryImages);

            paletteSource.bindGallery(getContext(), rootView, galleryImages, 3);

            JSONArray paletteArray = paletteSource.getPalettes();
            int length = paletteArray.length();
            // With no palettes the last-seen record is left untouched.
            if (length > 0) {
                // Starting from 0 means Ids of 0 or less never raise the maximum; Ids 4, 9 and 7
                // give 9, passed along with a count of 3.
                int maxPaletteId = 0;
                JSONObject palette = null;
                for (int i = 0; i < length; i++) {
                    palette = paletteArray.getJSONObject(i);
                    // A palette without an integer Id throws here, so the last-seen update is
                    // skipped.
                    int id = palette.getInt("Id");
                    if (id > maxPaletteId) {
                        maxPaletteId = id;
                    }
                }
                paletteSource.updateLastSeenPalette(getContext(), maxPaletteId, length);
            }

            activity.crossfadeSplash(false);

        } catch (JSONException e) {
            // The exception is only printed; the view is returned with whatever was set up before
            // it.
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPaletteGalleryInteractionListener) {
            listener = (OnPaletteGalleryInteractionListener) context;
        } else {
            throw new RuntimeException(context
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Takes the clicked view only to fit View.OnClickListener; navigation goes through the host.
     */
    private static void returnToHome(MainActivity activity, View view) {
        activity.showMainMenu();
    }

    private static void onBottomReached() {
        // Nothing happens when the bottom of the gallery is reached.
    }

    /**
     * Hides whichever view was clicked, here the full-image layout itself.
     */
    private static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    public interface OnPaletteGalleryInteractionListener {
    }
}
