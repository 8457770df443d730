package com.drasario.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class PreTestFragment extends Fragment {

    private PreTestListener listener;

    public PreTestFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =  inflater.inflate(R.layout.fragment_color_test_intro, container, false);

        final MainActivity activity = (MainActivity)requireActivity();

        try {
            JSONObject texts = activity.getTexts();

            Button startButton = rootView.findViewById(R.id.startColorTestButton);
            startButton.setText(texts.getString("App.PreTest.Button"));
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent colorTestIntent = new Intent(getContext(), ColorTestActivity.class);
                    startActivity(colorTestIntent);
                }
            });

            TextView myAccountLink = rootView.findViewById(R.id.preTestMyAccountLink);
            myAccountLink.setText(texts.getString("App.MultiScreen.MyAccount"));
            myAccountLink.setPaintFlags(myAccountLink.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
            myAccountLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showEditAccount();
                }
            });

            TextView title = rootView.findViewById(R.id.preTestTitle);
            title.setText(texts.getString("App.PreTest.Title"));

            TextView subTitle = rootView.findViewById(R.id.preTestSubTitle);
            subTitle.setText(texts.getString("App.PreTest.SubTitle.v.1.13"));

            activity.crossfadeSplash(false);
        } catch(JSONException e) {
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
        if (context instanceof PreTestListener) {
            listener = (PreTestListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public interface PreTestListener {
    }
}
