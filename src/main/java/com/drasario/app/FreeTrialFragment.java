/*
 * Builds a two-panel trial offer screen when its view is created: an intro panel, and an offer
 * panel that lists benefits and the annual and monthly options. Every label comes from the host
 * MainActivity's JSON texts, looked up by key, and a failed lookup is only logged, leaving the
 * remaining labels blank. The intro button or a true "skipIntro" argument swaps the intro panel
 * for the offer panel. The subscription buttons swap the offer panel for a loading view and start
 * a new SubscriptionFlow with the host and this screen's palettes. The hosting activity must
 * implement OnFreeTrialInteractionListener, or attaching throws.
 */
package com.drasario.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.resource.ApiClient;
import app.subscription.SubscriptionFlow;
import palette.PaletteDataSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offers the free trial and the annual or monthly subscription.
 */
public class FreeTrialFragment extends Fragment {

	/**
	 * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
	 * attached.
	 */
	private OnFreeTrialInteractionListener listener;
	/**
	 * Kept as a field so the click handlers can look up views after onCreateView has returned.
	 */
	private ViewGroup rootView;
    /**
     * These are the two panels that the intro button and the skipIntro argument switch between.
     */
    private ViewGroup introLayout;
    private ViewGroup freeTrialLayout;
	/**
	 * The session preferences and the token read from them are both read again each time the view
	 * is created.
	 */
	public SharedPreferences prefs;
	public String token;
	public PaletteDataSource palettes;
    /**
     * A new client is created in onCreateView each time, using the application context.
     */
    public ApiClient apiClient;

	/**
	 * palettes may be null; the gallery is then not shown. The same object is handed to every
	 * SubscriptionFlow started from this screen.
	 */
	public FreeTrialFragment(PaletteDataSource palettes) {
		this.palettes = palettes;
	}

	public FreeTrialFragment() {
		// Required empty public constructor: the system re-creates the screen with it.
		this(null);
	}

	/**
	 * Called to have the fragment instantiate its user interface view.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_free_trial, container, false);
        // requireActivity throws if the fragment is not attached, and the cast fails for any host
        // other than MainActivity, whose getTexts, postEvent and screen methods the handlers call.
        MainActivity host = (MainActivity) requireActivity();
		prefs = host.getSharedPreferences(getString(R.string.sharedPrefs_session), Context.MODE_PRIVATE);
		// An absent token gives an empty string rather than null.
		token = prefs.getString("token", "");

        apiClient = new ApiClient(host.getApplicationContext());

		// With no palette source, the gallery list is left unbound.
		if (palettes != null) {
            RecyclerView galleryList = (RecyclerView) rootView.findViewById(R.id.freeTrialGalleryImages);
			palettes.bindGallery(getContext(), rootView, galleryList, 3);
		}

        introLayout = (ViewGroup) rootView.findViewById(R.id.introLayout);
        freeTrialLayout = (ViewGroup) rootView.findViewById(R.id.freeTrialLayout);

        String introTitle = "";
        String introSubTitle = "";
        String introOther = "";
        String introButtonLabel = "";

        String freeTrialTitle = "";
        String freeTrialSubTitle =  "";

        String promoListHeader = "";
        String promListItem1 = "";
        String promListItem2 = "";
        String promListItem3 = "";
        String promListItem4 = "";
        String promListItem5 = "";
        String promListItem6 = "";
        String promListItem7 = "";

        String annualLabel = "";
        String monthlyLabel = "";

        String trialButton = "";
		String finePrint = "";
        String myAccountLabel = "";
        String tosLabel = "";

		// texts read before a failing key keep their value, the rest stay empty
		try {
            JSONObject texts = host.getTexts();
            // The spectrum value saved in preferences picks the description key: a saved value of
            // "warm" gives the key "App.SpectrumDesc.warm".
            String spectrum = prefs.getString("spectrum", "");
            String spectrumKey = "App.SpectrumDesc." + spectrum;
            // This lookup runs first, so a missing description throws before any label is read and
            // the whole screen shows blank text.
            String spectrumDesc = texts.getString(spectrumKey);

            introTitle = texts.getString("App.StartTrialIntro.Title");
            // Every occurrence of the subtitle's {SpectrumDesc} placeholder is replaced by that
            // description.
            introSubTitle = texts.getString("App.StartTrialIntro.SubTitle").replace("{SpectrumDesc}", spectrumDesc);
            introOther = texts.getString("App.StartTrialIntro.Other");
            introButtonLabel = texts.getString("App.StartTrialIntro.Continue");

            freeTrialTitle = texts.getString("App.StartTrial.Title.v1.12");
            freeTrialSubTitle = texts.getString("App.StartTrial.SubTitle.v1.12");

            trialButton = texts.getString("App.StartTrial.Button.v1.12");
            finePrint = texts.getString("App.NewStartSubscription.FinePrint.Android");

            myAccountLabel = texts.getString("App.MultiScreen.MyAccount");
            tosLabel = texts.getString("App.NewStartSubscription.TermsOfService");

            promoListHeader = texts.getString("App.StartTrial.BenefitsTitle");
            promListItem1 = texts.getString("App.StartTrial.Benefit1");
            promListItem2 = texts.getString("App.StartTrial.Benefit2");
            promListItem3 = texts.getString("App.StartTrial.Benefit3");
            promListItem4 = texts.getString("App.StartTrial.Benefit4");
            promListItem5 = texts.getString("App.StartTrial.Benefit5");
            promListItem6 = texts.getString("App.StartTrial.Benefit6");
            promListItem7 = texts.getString("App.StartTrial.Benefit7");

            annualLabel = texts.getString("App.StartTrial.OptionAnnual");
            monthlyLabel = texts.getString("App.StartTrial.OptionMonthly");
		} catch (JSONException e) {
			// The error is only logged; the views below are still filled, some of them with empty
			// text.
			e.printStackTrace();
		}
        ((TextView) rootView.findViewById(R.id.introTitle)).setText(introTitle);
        ((TextView) rootView.findViewById(R.id.introSubTitle)).setText(introSubTitle);
        ((TextView) rootView.findViewById(R.id.introOther)).setText(introOther);

        Button introButton = ((Button) rootView.findViewById(R.id.introButton));
        introButton.setText(introButtonLabel);
        introButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The click hides the intro and shows the offer, then posts an event to the host
                // and records in preferences that the trial was offered; apply writes the flag
                // asynchronously.
                introLayout.setVisibility(View.GONE);
                freeTrialLayout.setVisibility(View.VISIBLE);
                host.postEvent("2");
                prefs.edit().putBoolean("freeTrialOffered", true).apply();
            }
        });

        ((TextView) rootView.findViewById(R.id.freeTrialTitle)).setText(freeTrialTitle);
        ((TextView) rootView.findViewById(R.id.freeTrialSubTitle)).setText(freeTrialSubTitle);
        ((TextView) rootView.findViewById(R.id.promoListHeader)).setText(promoListHeader);
        ((TextView) rootView.findViewById(R.id.promoListItem1)).setText(promListItem1);
        ((TextView) rootView.findViewById(R.id.promoListItem2)).setText(promListItem2);
        ((TextView) rootView.findViewById(R.id.promoListItem3)).setText(promListItem3);
        ((TextView) rootView.findViewById(R.id.promoListItem4)).setText(promListItem4);
        ((TextView) rootView.findViewById(R.id.promoListItem5)).setText(promListItem5);
        ((TextView) rootView.findViewById(R.id.promoListItem6)).setText(promListItem6);
        ((TextView) rootView.findViewById(R.id.promoListItem7)).setText(promListItem7);

        Button annualButton = ((Button) rootView.findViewById(R.id.annualSubscriptionButton));
        annualButton.setText(annualLabel);
        annualButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The offer panel is swapped for the loading view before the purchase starts, and
                // nothing in this class shows the offer panel again.
                rootView.findViewById(R.id.freeTrialLayout).setVisibility(View.GONE);
                rootView.findViewById(R.id.freeTrialLoading).setVisibility(View.VISIBLE);
                // A new SubscriptionFlow is built on every click.
                SubscriptionFlow subscriptionFlow = new SubscriptionFlow(host, palettes);
                subscriptionFlow.startAnnualPurchase();
            }
        });

        Button monthlyButton = ((Button) rootView.findViewById(R.id.monthlySubscriptionButton));
        // Same as the annual button, except that it starts the monthly purchase.
        monthlyButton.setText(monthlyLabel);
        monthlyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rootView.findViewById(R.id.freeTrialLayout).setVisibility(View.GONE);
                rootView.findViewById(R.id.freeTrialLoading).setVisibility(View.VISIBLE);
                SubscriptionFlow subscriptionFlow = new SubscriptionFlow(host, palettes);
                subscriptionFlow.startMonthlyPurchase();
            }
        });

        Button declineButton = ((Button) rootView.findViewById(R.id.declineTrialButton));
        // This button carries the trial button text, but a click hands control to the host's
        // decline-trial screen.
        declineButton.setText(trialButton);
		declineButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				host.showDeclineTrial();
			}
		});

        ((TextView) rootView.findViewById(R.id.freeTrialFinePrint)).setText(finePrint);

        TextView myAccountLabelText = (TextView) rootView.findViewById(R.id.freeTrialMyAccountLink);
        myAccountLabelText.setText(myAccountLabel);
        // OR-ing in the underline flag keeps the paint's other flags; the terms link below is
        // underlined the same way.
        myAccountLabelText.setPaintFlags(myAccountLabelText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        myAccountLabelText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                host.showEditAccount();
            }
        });

        TextView tosLabelText = (TextView) rootView.findViewById(R.id.freeTrialTosLink);
        tosLabelText.setText(tosLabel);
        tosLabelText.setPaintFlags(tosLabelText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tosLabelText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the terms page in whichever app handles ACTION_VIEW for that web address;
                // startActivity throws ActivityNotFoundException if no app does.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/terms-of-use/"));
                startActivity(browserIntent);
            }
        });

        // The fragment must be given an arguments bundle, since it is read without a null check; a
        // missing skipIntro key counts as false.
        if (getArguments().getBoolean("skipIntro", false)) {
            introLayout.setVisibility(View.GONE);
            freeTrialLayout.setVisibility(View.VISIBLE);
        }

		return rootView;
	}

	@Override
    public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
    public void onAttach(Context activity) {
		super.onAttach(activity);
		// Attaching to a context that does not implement the listener interface throws, so the
		// host must declare it.
		if (activity instanceof OnFreeTrialInteractionListener) {
			listener = (OnFreeTrialInteractionListener) activity;
		} else {
			throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Has no methods; the host only has to declare it to pass the check in onAttach.
	 */
	public interface OnFreeTrialInteractionListener {
	}

}
