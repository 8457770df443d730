/*
 * Builds the menu screen and wires six buttons: two switch the host to the main menu or to help,
 * one starts the colour test activity, one does nothing, one empties the image loader's memory and
 * disk caches, and one signs the user out. Every handler that navigates casts the host to
 * MainActivity, and onAttach also requires the host to implement OnMenuInteractionListener.
 * Signing out clears the stored session preferences, then the in-memory session, and only then
 * shows sign-in.
 */
package com.drasario.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import session.SessionManager;

public class MenuFragment extends Fragment {

    private OnMenuInteractionListener listener;

    public MenuFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        // Despite its id, this button returns to the main menu; the one found under colorPick
        // opens help.
        Button button = view.findViewById(R.id.colorMatch);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)requireActivity()).showMainMenu();
            }
        });
        // Reassigning the local variable is harmless, since each listener is already attached to
        // its own button.
        button = view.findViewById(R.id.colorPick);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)requireActivity()).showHelp();
            }
        });
        button = view.findViewById(R.id.colorTest);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An explicit intent starts ColorTestActivity as a separate activity on top of the
                // host.
                Intent launchColorTest = new Intent(getContext(), ColorTestActivity.class);
                startActivity(launchColorTest);
            }
        });

        button = view.findViewById(R.id.slider);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The slider button has no action.
            }
        });

        button = view.findViewById(R.id.clearCache);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageLoader imgLoader;
                imgLoader = ImageLoader.getInstance();
                if(imgLoader != null) {
                    // Both layers are emptied, so later image loads cannot be served from either
                    // cache.
                    imgLoader.clearMemoryCache();
                    imgLoader.clearDiskCache();
                }
            }
        });

        button = view.findViewById(R.id.logout);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit() writes the cleared file synchronously, so the stored session is gone
                // before the in-memory session is reset and the sign-in screen appears.
                requireActivity()
                    .getSharedPreferences(getString(R.string.sharedPrefs_session), Context.MODE_PRIVATE)
                    .edit().clear().commit();
                SessionManager.getInstance().clearSession();
                ((MainActivity)requireActivity()).showSignIn();
            }
        });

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
        // A host without the interface fails here at attach time with a RuntimeException, not
        // later on first use.
        if (context instanceof OnMenuInteractionListener) {
            listener = (OnMenuInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public interface OnMenuInteractionListener {
    }
}
