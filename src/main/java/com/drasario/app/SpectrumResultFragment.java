/*
 * Shows the colour-test spectrum result stored in the session preferences under "spectrum". Unless
 * the evaluation status is "Approved", a spectrum other than "3" first shows a confirm screen
 * where the user taps either the spectrum 3 image or the image for their own spectrum.
 * SpectrumUpdateTask PUTs the pick to the API, passes it to MainActivity and, while the confirm
 * frame is still visible, calls showResult. showResult swaps in the congratulations layout with
 * banner, texts and a bundled video that playVideo prepares; its button reveals the video, whose
 * continue button opens the free-trial screen. prefs, token, apiClient and texts are set in
 * onCreateView before any task or showResult uses them.
 */
package com.drasario.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import app.resource.ApiClient;
import tasks.ApiRequestTask;
import app.ui.MediaControlsHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SpectrumResultFragment extends Fragment {
    private SharedPreferences prefs;
    private String token;
    private ApiClient apiClient;
    /**
     * Localized texts from MainActivity, keyed by text ids; showResult reads its texts from here.
     */
    private JSONObject texts;
    private SpectrumResultFragment.SpectrumListener listener;

    public SpectrumResultFragment() {
        // Required empty public constructor
    }
    public interface SpectrumListener {
    }

    /**
     * Sends the chosen spectrum to the API, then shows the result if the confirmation is still open.
     */
    private class SpectrumUpdateTask extends ApiRequestTask {
        /**
         * Set in doInBackground and read in onPostExecute, so the result shown matches the value
         * that was sent.
         */
        private String spectrum;
        private final View rootView;
        // Read while the screen is shown: the request may run after the user has left it.
        private final String apiUrl = getString(R.string.apiUrl) + "/rpc/ColorTest/PutSpectrum";

        /**
         * The root view is kept so onPostExecute checks and updates the same screen the tap came
         * from.
         */
        public SpectrumUpdateTask(View rootView) {
            super(apiClient, prefs, token, "PUT");
            this.rootView = rootView;
        }

        @Override
        protected String doInBackground(String... params) {
            // request body
            spectrum = params[0];

            // The spectrum goes in without quotes, so execute("3") sends {"spectrum":3}, a JSON
            // number; the argument must therefore be numeric text.
            String reqBody = "{" +
                "\"spectrum\":" + spectrum +
                "}";

            return super.doInBackground(apiUrl, reqBody);
        }

        @Override
        protected void onPostExecute(String result) {
            // Lets ApiRequestTask do its own result handling first.
            super.onPostExecute(result);
            // A screen left meanwhile, on to the offer or closed, shows no result.
            if (!isAdded()) return;

            ((MainActivity) requireActivity()).setSpectrumAndLoad(spectrum);

            // For an unapproved spectrum 3, onCreateView already called showResult, which hid the
            // confirm frame, so this check keeps the result from being built a second time.
            if(rootView.findViewById(R.id.confirmSpectrumFrame).getVisibility() == View.VISIBLE)
                showResult(rootView, spectrum);

        }
    }

    /**
     * Shows the congratulations screen for the spectrum and prepares its video.
     * @param view
     * @param spectrum
     */
    private void showResult(final View view, String spectrum) {
        view.findViewById(R.id.confirmSpectrumFrame).setVisibility(View.GONE);

        // Unknown spectrum values, the empty default among them, keep banner 3 and video id 0,
        // which leads to the toast below.
        int imageResId = R.drawable.spectrum_banner_3;
        int vidResId = 0;

        switch(spectrum) {
            case "1":
                imageResId = R.drawable.spectrum_banner_1;
                vidResId = R.raw.spectrum1;
                break;
            case "2":
                imageResId = R.drawable.spectrum_banner_2;
                vidResId = R.raw.spectrum2;
                break;
            case "3":
                imageResId = R.drawable.spectrum_banner_3;
                vidResId = R.raw.spectrum3;
                break;
            case "4":
                imageResId = R.drawable.spectrum_banner_4;
                vidResId = R.raw.spectrum4;
                break;
        }

        Drawable image = ResourcesCompat.getDrawable(getResources(), imageResId, null);
        ImageView banner = (ImageView) view.findViewById(R.id.congratsImage);
        banner.setImageDrawable(image);

        TextView title = (TextView) view.findViewById(R.id.congratsTitle);
        TextView message = (TextView) view.findViewById(R.id.congratsMessage);
        TextView cont = view.findViewById(R.id.congratsButton);
        TextView accountLink = (TextView) view.findViewById(R.id.congratsMyAccountLink);
        // ORs the underline flag into the existing paint flags rather than replacing them.
        accountLink.setPaintFlags(accountLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        accountLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)requireActivity()).showEditAccount();
            }
        });


        try {
            // "#" in the title and button texts is replaced by the spectrum, while the subtitle
            // has one key per spectrum, so spectrum "2" reads "App.ResultSpectrum.SubTitle2".
            String congratsTitle = texts.getString("App.ResultSpectrum.Title").replace("#", spectrum);
            String congratsMessage = texts.getString("App.ResultSpectrum.SubTitle"+spectrum);
            String congratsButton = texts.getString("App.ResultSpectrum.Button").replace("#", spectrum);
            String congratsAccountLink = texts.getString("App.ResultSpectrum.MyAccount");

            title.setText(congratsTitle);
            message.setText(congratsMessage);
            cont.setText(congratsButton);
            accountLink.setText(congratsAccountLink);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Made visible even when a text key was missing; the texts after that key then keep their
        // layout values.
        view.findViewById(R.id.congratsLayout).setVisibility(View.VISIBLE);

        // A resource id of 0 means no video matched the spectrum, since generated resource ids are
        // nonzero.
        if(vidResId > 0) {
            // setup video up for playback
            playVideo(view, vidResId);
        } else {
            // show friendly popup
            Toast.makeText(getActivity(), "Sorry, could not find video for spectrum " + spectrum + ". Please CONTINUE.", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Wires a MediaController to the video through MediaControlsHelper, which serves as the
     * controller's player control, and starts playback once the video is prepared.
     */
    private void playVideo(final View view, int vidResId) {
        VideoView colorTestVideo = (VideoView) view.findViewById(R.id.spectrumInfoVideo);
        MediaController mediaController = new MediaController(getActivity());
        // Anchoring positions the controller's bar over the video view.
        mediaController.setAnchorView(colorTestVideo);

        MediaControlsHelper mediaControlsHelper =
            new MediaControlsHelper(mediaController, colorTestVideo, requireActivity().getWindow(), getContext());
        mediaController.setMediaPlayer(mediaControlsHelper);

        // An android.resource URI with the package name and raw resource id loads the video
        // bundled with the app.
        colorTestVideo.setVideoPath("android.resource://" + requireContext().getPackageName() + "/" + vidResId);
        colorTestVideo.setMediaController(mediaController);

        // Playback and controls start only after preparation; the congrats button's listener calls
        // start again when it reveals the video layout.
        colorTestVideo.setOnPreparedListener(
            new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    colorTestVideo.start();
                    mediaController.show();
                }
            }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_color_test_finished, container, false);
        MainActivity mainActivity = (MainActivity) requireActivity();
        prefs = mainActivity.getSharedPreferences(getString(R.string.sharedPrefs_session), Context.MODE_PRIVATE);
        // Empty when no spectrum is stored, which falls to the default branches below and, unless
        // approved, returns at the confirmation step.
        final String spectrum = prefs.getString("spectrum", "");

        token = prefs.getString("token", "");

        // Created here so SpectrumUpdateTask, which reads this field through the enclosing
        // instance, has a client.
        apiClient = new ApiClient(mainActivity.getApplicationContext());

        try {
            texts = mainActivity.getTexts();

            //setup ui - spectrum result pop up
            String name = prefs.getString("name", "").split(" ")[0].toUpperCase();
            String evalStatus = prefs.getString("evaluationStatus", "");

            // Opaque ARGB colour and banner per spectrum for the confirm screen; unknown values
            // keep white and banner 3.
            int spectrumResultBackgrColor = Color.WHITE;
            int imageResId = R.drawable.spectrum_banner_3;

            switch(spectrum) {
                case "1":
                    spectrumResultBackgrColor = 0xFF9696AC;
                    imageResId = R.drawable.spectrum_banner_1;
                    break;
                case "2":
                    spectrumResultBackgrColor = 0xFF00013B;
                    imageResId = R.drawable.spectrum_banner_2;
                    break;
                case "3":
                    spectrumResultBackgrColor = 0xFF374C9F;
                    imageResId = R.drawable.spectrum_banner_3;
                    break;
                case "4":
                    spectrumResultBackgrColor = 0xFF363B3D;
                    imageResId = R.drawable.spectrum_banner_4;
                    break;
            }

            view.findViewById(R.id.confirmSpectrumXAbove).setBackgroundColor(spectrumResultBackgrColor);
            view.findViewById(R.id.confirmSpectrumXBelow).setBackgroundColor(spectrumResultBackgrColor);

            Drawable image = ResourcesCompat.getDrawable(getResources(), imageResId, null);
            ((ImageView) view.findViewById(R.id.confirmSpectrumXImage)).setImageDrawable(image);

            final TextView confirmSpectrumSubTitle = (TextView) view.findViewById(R.id.confirmSpectrumSubTitle);
            confirmSpectrumSubTitle.setText(texts.getString("App.ConfirmSpectrum.SubTitle"));

            Button continueBtn = (Button) view.findViewById(R.id.confirmSpectrumContinue);
            continueBtn.setText(texts.getString("App.ConfirmSpectrum.Button"));
            continueBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides only the overlay; the confirm frame checked in onPostExecute is left
                    // as it is.
                    requireView().findViewById(R.id.confirmSpectrumOverlay).setVisibility(View.GONE);
                }
            });

            // The variable is reused for the next listeners; each setOnClickListener call keeps
            // the object it received, so reassigning the variable does not change earlier buttons.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.findViewById(R.id.congratsLayout).setVisibility(View.GONE);
                    view.findViewById(R.id.spectrumInfoVideoLayout).setVisibility(View.VISIBLE);
                    ((VideoView) view.findViewById(R.id.spectrumInfoVideo)).start();
                }
            };

            Button congratsBtn = (Button) view.findViewById(R.id.congratsButton);
            congratsBtn.setOnClickListener(clickListener);

            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the spectrum 3 image sends "3", whatever spectrum was stored.
                    new SpectrumUpdateTask(view).execute("3");
                }
            };

            ImageView spectrum3Image = (ImageView) view.findViewById(R.id.confirmSpectrum3Image);
            spectrum3Image.setOnClickListener(clickListener);

            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the stored spectrum's image confirms it unchanged.
                    new SpectrumUpdateTask(view).execute(spectrum);
                }
            };

            ImageView spectrumXImage = (ImageView) view.findViewById(R.id.confirmSpectrumXImage);
            spectrumXImage.setOnClickListener(clickListener);

            Button continueVidBtn = (Button) view.findViewById(R.id.spectrumInfoContinue);
            continueVidBtn.setText(texts.getString("App.TestFinished.Continue"));
            continueVidBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.showFreeTrial(false);
                }
            });

            // if spectrum already approved, skip confirmation step
            if(!evalStatus.equals("Approved")) {
                // spectrum 3 needs no confirmation
                if(!spectrum.equals("3")) return view;
                else new SpectrumUpdateTask(view).execute(spectrum);
            }

            showResult(view, spectrum);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement SpectrumListener, otherwise attaching throws a RuntimeException.
        if (context instanceof SpectrumResultFragment.SpectrumListener) {
            listener = (SpectrumResultFragment.SpectrumListener) context;
        } else {
            throw new RuntimeException(context.toString()
                + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
