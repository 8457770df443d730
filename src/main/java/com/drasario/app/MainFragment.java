/*
 * Builds the home screen: it fills its texts from the activity's JSON text table, wires the
 * school, palette gallery, camera and gallery buttons, and starts two pollers that fill the course
 * and palette count badges once their sources report a count of zero or more. The camera and
 * gallery paths both end with the photo at the fixed file selectedPhoto.jpg in the shared picture
 * directory, which launchImageProcessing then hands to ImageProcessingActivity. During a trial, a
 * guide overlay appears once per trial day, and its continue button can open a four-step tutorial
 * whose position is kept in tutorialStep. A null subscription type hands control to the activity's
 * routing and skips the rest of the setup.
 */
package com.drasario.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.revenuecat.purchases.PeriodType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import palette.PaletteDataSource;

import org.json.JSONException;
import org.json.JSONObject;

//Main app page, where user can choose to go to the C.Color School, view their color library,
// take a photo of something, or choose a photo from their gallery.
public class MainFragment extends Fragment {

    // Storage Permissions variable
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    /**
     * Set in onAttach from the host, which must implement the interface, and set back to null in
     * onDetach.
     */
    private OnMainInteractionListener listener;

    /**
     * Kept after onCreateView returns so that click handlers and showTutorialStep can look up
     * views in the same inflated layout.
     */
    private View rootView;

    /**
     * Cast from the host in onCreateView; the pollers, click handlers and launchImageProcessing
     * all read it, so they work only after onCreateView has run.
     */
    private MainActivity activity;

    /**
     * Each poller has its own handler, so clearing all callbacks on one handler stops only that
     * poller; both use the looper of the thread that constructs the fragment.
     */
    private final Handler coursesHandler = new Handler();
    private final Handler imagesHandler = new Handler();

    /**
     * Number of the next tutorial step to show, from 1 to 4; showTutorialStep treats any other
     * value as 1 and moves it on after each shown step.
     */
    private int tutorialStep = 1;

    /**
     * Source of the palette image count; only the one-argument constructor sets it, so the
     * no-argument constructor leaves it null.
     */
    private PaletteDataSource palettes;

    /**
     * This is the photo to take and process for color palette data.
     * It is taken from the camera or pulled from the gallery.
     */
    public static abstract class ImageFiles {
        /**
         * Static, so openCamera, onCameraResult, onGalleryResult and launchImageProcessing all see
         * the same file, whichever fragment instance set it.
         */
        public static File photoFile;
        /**
         * Set by prepareImageDirectory; createPhotoFile and the gallery copy build their paths on
         * it, so it must be set before either runs.
         */
        public static File pictureDirectory;
    }

    /**
     * Receives the data source that ImagesCountPoller asks for the image count.
     */
    public MainFragment(PaletteDataSource palettes) {
        this.palettes = palettes;
    }

    public MainFragment() {
        // Required empty public constructor: the system re-creates the screen with it, and the
        // re-created screen routes again before its counters start.
    }

    // Load the photo we want to analyze and work on it.
    private void launchImageProcessing() {
        // Broadcasts the photo's file URI to the media scanner before the processing screen opens,
        // so the system media index can pick up the new or overwritten file.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(ImageFiles.photoFile);
        mediaScanIntent.setData(contentUri);
        activity.sendBroadcast(mediaScanIntent);

        // Only a request to the runtime to collect garbage; it does not guarantee that memory is
        // freed.
        System.gc();

        Intent processImageIntent = new Intent(getContext(), ImageProcessingActivity.class);
        // The file URI travels as a string extra named image, so the receiving activity must parse
        // it back into a Uri.
        processImageIntent.putExtra("image", contentUri.toString());
        startActivity(processImageIntent);
    }

    /**
     * Registered in a field initializer, so registration happens while the fragment is
     * constructed, before it is created, as the activity result API requires.
     */
    ActivityResultLauncher<Intent> takePhotoLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onCameraResult
    );

    ActivityResultLauncher<Intent> pickPhotoLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onGalleryResult
    );

    /**
     * Shows a positive count on the badge; zero hides the badge and resets its text to 0. For
     * example, 5 shows "5", and 0 hides the button. The pollers only call this with counts of 0 or
     * more.
     */
    private void updateCountBadge(Button button, int value) {
        if (value > 0) {
            button.setText(String.valueOf(value));
            button.setVisibility(View.VISIBLE);
        } else {
            button.setText("0");
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Treats a negative count as not ready yet and checks again every 250 ms. For example, the
     * counts -1, -1 and then 3 give two reposts and then a visible badge showing 3.
     */
    private class ImagesCountPoller implements Runnable {
        Button button;

        public ImagesCountPoller (Button button) {
            this.button = button;
        }

        public void run() {
            int count = palettes.getImageCount();
            if (count >= 0) {
                MainFragment.this.updateCountBadge(button, count);
                Log.i("images", "finished");
                // Drops any poll still queued on this handler once a usable count has been shown.
                imagesHandler.removeCallbacksAndMessages(null);
            } else {
                Log.i("new images", Integer.toString(count));
                imagesHandler.postDelayed(this, 250);
            }
        }
    }

    /**
     * Works like ImagesCountPoller, but reads the remaining event count from the activity and
     * stops its own handler once that count is 0 or more.
     */
    private class CoursesCountPoller implements Runnable {
        Button button;

        public CoursesCountPoller (Button button) {
            this.button = button;
        }

        public void run() {
            int count = activity.getRemainingEvents();
            if (count >= 0) {
                MainFragment.this.updateCountBadge(button, count);
                Log.i("courses", "finished");
                coursesHandler.removeCallbacksAndMessages(null);
            } else {
                Log.i("new courses", Integer.toString(count));
                coursesHandler.postDelayed(this, 250);
            }
        }
    }

    /**
     * Always uses the same file name, so each new photo overwrites the previous one, and
     * onCameraResult can rebuild the path without saved state.
     */
    private File createPhotoFile() {
        return new File(ImageFiles.pictureDirectory, "selectedPhoto.jpg");
    }

    /**
     * On Android 11 and later, uses the app's own external Pictures directory. Earlier versions
     * use a C Color folder under the public Pictures directory and create it when it is missing.
     */
    private void prepareImageDirectory() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ImageFiles.pictureDirectory =
                    requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
            ImageFiles.pictureDirectory = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES
                    ),
                    "C Color"
            );
            if (!ImageFiles.pictureDirectory.exists()) {
                ImageFiles.pictureDirectory.mkdirs();
            }
        }
    }

    /**
     * True when at least one activity can handle the image capture intent under default matching.
     */
    private boolean isCameraAvailable() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = requireActivity().getPackageManager();
        return packageManager.queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last argument false inflates the layout without attaching it; the fragment system
        // adds the returned view to the container.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        activity = (MainActivity) requireActivity();

        // Asks for both storage permissions when write access is not granted. The answer goes to
        // the activity, and the screen keeps building without waiting for it.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 3);
        }

        LinearLayout tutorialOverlay = rootView.findViewById(R.id.mainTutorialOverlay);

        // Any missing text key throws JSONException and skips the rest of this block, including
        // the badge pollers, but the splash check after the block still runs.
        try {
            JSONObject appTexts = activity.getTexts();
            String schoolText = appTexts.getString("App.Main.School");
            String paletteGalleryText = appTexts.getString("App.Main.PaletteGallery");
            String cameraText = appTexts.getString("App.Main.TakePicture");
            String galleryText = appTexts.getString("App.Main.ChoosePicture");

            // INITIALIZE UI TEXTS
            TextView title0View = rootView.findViewById(R.id.title0View);
            title0View.setText(appTexts.getString("App.Main.Title0"));

            TextView titleView = rootView.findViewById(R.id.titleView);
            titleView.setText(appTexts.getString("App.Main.Title"));

            TextView subTitleView = rootView.findViewById(R.id.signupSubTitle);
            subTitleView.setText(appTexts.getString("App.Main.SubTitle"));

            TextView tutorialTriggerText = rootView.findViewById(R.id.mainTutorialTrigger);
            tutorialTriggerText.setText(appTexts.getString("App.Main.TutorialTrigger"));
            tutorialTriggerText.setPaintFlags(tutorialTriggerText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            // BUTTONS
            // School of color
            Button schoolButton = rootView.findViewById(R.id.gotoSchool);
            Button tutorialSchoolButton = rootView.findViewById(R.id.gotoSchoolTutorialButton);

            // Palette Gallery
            Button paletteGalleryButton = rootView.findViewById(R.id.gotoPaletteGallery);
            Button tutorialPaletteGalleryButton = rootView.findViewById(R.id.gotoPaletteGalleryTutorialButton);

            // Camera
            Button cameraButton = rootView.findViewById(R.id.useCamera);
            Button tutorialCameraButton = rootView.findViewById(R.id.useCameraTutorialButton);

            // Gallery
            Button galleryButton = rootView.findViewById(R.id.loadFile);
            Button tutorialGalleryButton = rootView.findViewById(R.id.loadFileTutorialButton);

            // The trigger link opens the tutorial at whichever step tutorialStep currently holds.
            tutorialTriggerText.setOnClickListener(v -> this.onTutorialTriggerClicked(tutorialOverlay, appTexts, v));

            // go to school
            schoolButton.setOnClickListener(v -> this.onSchoolClicked(v));
            schoolButton.setText(schoolText);
            tutorialSchoolButton.setText(schoolText);

            // go to palette gallery
            paletteGalleryButton.setOnClickListener(v -> this.onPaletteGalleryClicked(v));
            paletteGalleryButton.setText(paletteGalleryText);
            tutorialPaletteGalleryButton.setText(paletteGalleryText);

            // Use camera
            if (isCameraAvailable()) {
                // The directory is prepared here only when a camera app exists; without one the
                // button stays disabled, and onGalleryResult prepares the directory itself.
                prepareImageDirectory();
                cameraButton.setOnClickListener(v -> this.onCameraClicked(v));
            } else {
                cameraButton.setEnabled(false);
            }
            cameraButton.setText(cameraText);
            tutorialCameraButton.setText(cameraText);

            // select photo from gallery
            galleryButton.setOnClickListener(v -> this.onLoadFileClicked(v));
            galleryButton.setText(galleryText);
            tutorialGalleryButton.setText(galleryText);

            ///////////////////////////////////////////////////////////////////////////////////
            // trial and subscription logic
            PeriodType subscriptionType = activity.getSubscriptionType();

            // With no subscription type the activity decides where to go, and the badges, their
            // pollers and the tutorial overlay click are never set up for this view.
            if ( subscriptionType == null ) {
                activity.routeByStatus();
                return rootView;
            } else if ( subscriptionType == PeriodType.TRIAL ) {
                // The trial day number selects the guide texts and is compared with the last day
                // whose guide was shown.
                final int dayOfTrial = activity.getDaysSincePurchase();

                TextView trialGuideTitle = rootView.findViewById(R.id.trialGuideOverlayTitle);
                TextView trialGuideBody = rootView.findViewById(R.id.trialGuideOverlayBody);

                // Stays false when the texts for this day are missing from the table; in that case
                // the guide overlay is not shown.
                boolean trialGuideReady = false;
                try {
                    // For example, day 3 reads App.Guide.Day3.Title and App.Guide.Day3.Body.
                    String day = "App.Guide.Day" + dayOfTrial;
                    trialGuideTitle.setText(appTexts.getString(day + ".Title"));
                    trialGuideBody.setText(appTexts.getString(day + ".Body"));
                    trialGuideReady = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final Button trialContinueBtn = rootView.findViewById(R.id.trialGuideOverlayContinue);
                trialContinueBtn.setOnClickListener(v -> this.onTrialContinueClicked(dayOfTrial, tutorialOverlay, appTexts, v));
                trialContinueBtn.setText(appTexts.getString("App.Guide.Continue"));

                final SharedPreferences persistentSettings = activity.getSharedPreferences(getString(R.string.sharedPrefs_persistent), Context.MODE_PRIVATE);
                // guideDaySeen holds the last trial day whose guide was shown and defaults to 0,
                // so each day's guide appears at most once across launches.
                int dayLastSeen = persistentSettings.getInt("guideDaySeen", 0);

                // For example, if day 2 was last seen and today is day 3, the day 3 guide appears
                // and 3 is stored. Reopening on day 3 finds 3 < 3 false and skips the overlay.
                if ( trialGuideReady && dayLastSeen < dayOfTrial ) {
                    rootView.findViewById(R.id.trialGuideOverlay).setVisibility(View.VISIBLE);
                    persistentSettings.edit().putInt("guideDaySeen", dayOfTrial).apply();
                }
            }

            // handling remaining events counter
            Button coursesCountBtn = rootView.findViewById(R.id.schoolCoursesQty);
            // Tapping the count badge does the same as tapping the school button next to it.
            coursesCountBtn.setOnClickListener(v -> this.onSchoolQtyClicked(schoolButton, v));

            // handling palette count logic
            Button paletteCountBtn = rootView.findViewById(R.id.paletteGalleryQty);
            // Tapping the palette count badge opens the palette gallery through its button.
            paletteCountBtn.setOnClickListener(v -> this.onPaletteQtyClicked(paletteGalleryButton, v));

            // Each tap anywhere on the visible overlay moves the tutorial on by one step.
            tutorialOverlay.setOnClickListener(v -> this.onTutorialOverlayClicked(appTexts, v));

            TextView tutorialContinueButton = rootView.findViewById(R.id.mainTutorialContinue);
            tutorialContinueButton.setText(appTexts.getString("App.MainTutorial.ContinueLink"));
            tutorialContinueButton.setPaintFlags(tutorialContinueButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            // Posted only after all views are wired; each poller keeps reposting itself until its
            // count is ready.
            coursesHandler.post(new CoursesCountPoller(coursesCountBtn));
            imagesHandler.post(new ImagesCountPoller(paletteCountBtn));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The splash is crossfaded only when the launching intent carries showSplash set to true.
        Bundle extras = activity.getIntent().getExtras();
        if (extras != null && extras.getBoolean("showSplash")) {
            activity.crossfadeSplash(false);
        }

        return rootView;
    }

    /**
     * Closing the guide also starts the tutorial, but only on trial days below 2.
     */
    private void onTrialContinueClicked(int dayOfTrial, View tutorialOverlay, JSONObject appTexts, View v) {
        rootView.findViewById(R.id.trialGuideOverlay).setVisibility(View.GONE);
        if ( dayOfTrial < 2 ) {
            this.showTutorialStep(tutorialOverlay, appTexts);
            tutorialOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The badge click is forwarded through the school button's own click listener.
     */
    private static void onSchoolQtyClicked(Button schoolButton, View v) {
        schoolButton.callOnClick();
    }

    private static void onPaletteQtyClicked(Button paletteGalleryButton, View v) {
        paletteGalleryButton.callOnClick();
    }

    /**
     * The view v here is the overlay itself, so showTutorialStep receives the overlay it may hide
     * at the last step.
     */
    private void onTutorialOverlayClicked(JSONObject appTexts, View v) {
        this.showTutorialStep(v, appTexts);
    }

    private void onCameraClicked(View v) {
        this.openCamera();
    }

    private void onLoadFileClicked(View v) {
        this.pickImageFromGallery();
    }

    private void onPaletteGalleryClicked(View v) {
        this.activity.showPaletteGallery();
    }

    private void onSchoolClicked(View v) {
        this.activity.showSchool();
    }

    /**
     * The step is drawn before the overlay is made visible, so the overlay opens with the right
     * text and highlighted button.
     */
    private void onTutorialTriggerClicked(LinearLayout tutorialOverlay, JSONObject appTexts, View v) {
        this.showTutorialStep(tutorialOverlay, appTexts);

        tutorialOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Any result other than cancel counts as a pick. The picked item is turned into a file path
     * through the media store, and its bytes are copied to selectedPhoto.jpg, so that processing
     * always reads the same file as after the camera path.
     */
    private void onGalleryResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() != Activity.RESULT_CANCELED) {
            Uri selectedImage = activityResult.getData().getData();

            // Sets the directory here because onCreateView skips this step when no camera app
            // exists.
            prepareImageDirectory();

            String photoPath = getRealPathFromUri(requireContext(), selectedImage);

            // copy image to selectedPhoto.jpg
            FileInputStream fin;
            // The buffer is sized from the source file's length, which is cast to int.
            File sourceFile = new File(photoPath);
            byte[] fileContent = new byte[(int) sourceFile.length()];
            try {
                // create FileInputStream object
                fin = new FileInputStream(sourceFile);
                try {
                    fin.read(fileContent);
                } finally {
                    fin.close();
                }

                // Uses the same fixed name as createPhotoFile, so the copy overwrites any earlier
                // photo in that location.
                ImageFiles.photoFile = new File(ImageFiles.pictureDirectory, "selectedPhoto.jpg");
                ImageFiles.photoFile.createNewFile();

                try (FileOutputStream outputFileStream = new FileOutputStream(ImageFiles.photoFile)) {
                    outputFileStream.write(fileContent);
                }
            } catch (FileNotFoundException e) {
                // On either failure a toast is shown and processing is not started, so
                // ImageFiles.photoFile may still point to an earlier or partly written file.
                e.printStackTrace();
                Toast.makeText(getActivity(), "Sorry, could not write temp file. Please try again.", Toast.LENGTH_LONG).show();
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                Toast.makeText(getActivity(), "Sorry, I/O error. Please try again.", Toast.LENGTH_LONG).show();
                return;
            }
            // end copy image to selectedPhoto.jpg

            launchImageProcessing();
        }
    }

    /**
     * The camera app writes straight into the file passed as EXTRA_OUTPUT, so no copying is
     * needed. Only a cancelled result skips processing.
     */
    private void onCameraResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() != Activity.RESULT_CANCELED) {
            // The same fixed file openCamera named, also after the app was restarted meanwhile.
            ImageFiles.photoFile = createPhotoFile();
            launchImageProcessing();
        }
    }

    /**
     * Shows a toast and stops when no camera app can handle the intent. Otherwise it exposes the
     * fixed photo file through a FileProvider whose authority is the package name plus .provider,
     * which has to match a provider declared by the app, so that the camera app can write into it.
     */
    private void openCamera() {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePhotoIntent.resolveActivity(requireActivity().getPackageManager()) == null) {
            Toast.makeText(getContext(), "Sorry, unable to open the camera. Please notify us.", Toast.LENGTH_LONG).show();
            return;
        }

        ImageFiles.photoFile = createPhotoFile();

        Uri photoUri = FileProvider.getUriForFile(requireContext(),
                (requireContext().getApplicationContext().getPackageName()) + ".provider", ImageFiles.photoFile);

        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        takePhotoLauncher.launch(takePhotoIntent);
    }

    private void pickImageFromGallery() {
        // Opens a picker over the shared external image collection; the chosen item's URI comes
        // back in onGalleryResult.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        pickPhotoLauncher.launch(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A left screen polls no more; the next view starts its own pollers.
        coursesHandler.removeCallbacksAndMessages(null);
        imagesHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the host reference taken in onAttach.
        listener = null;
    }

    // Gets the file path of an image picked from the gallery.
    public String getRealPathFromUri(Context context, Uri uri) {
        // Asks the content resolver for the DATA column of the picked URI and returns that
        // column's value from the first row. The cursor is closed on every path, including when an
        // exception is thrown.
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws unless the host implements OnMainInteractionListener, so this fragment can only
        // be attached to such an activity.
        if (context instanceof OnMainInteractionListener) {
            listener = (OnMainInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Each call shows one step and then moves tutorialStep on: step 1 highlights the school
     * button, step 2 the palette gallery button, and step 3 the camera and gallery buttons. Step 4
     * hides the last highlights, closes the overlay and sets the step to 0, which the increment at
     * the end turns back into 1 for the next run.
     */
    private void showTutorialStep(View tutorialOverlay, JSONObject appTexts) {
        TextView tutorialBodyText = rootView.findViewById(R.id.mainTutorialBody);
        String bodyText = (String) tutorialBodyText.getText();

        // if tutorialStep is not in [1,4] then step should be 1
        if ( tutorialStep < 1 || tutorialStep > 4 ) {
            // For example, a value of 0 or 5 restarts the tutorial at step 1.
            tutorialStep = 1;
        }

        try {
            switch (tutorialStep) {
                case 1:
                    // Each case reads its text before changing any visibility, so a missing key
                    // leaves the overlay as it was.
                    bodyText = appTexts.getString("App.MainTutorial.SchoolTutorial");
                    View tutorialSchoolButton = rootView.findViewById(R.id.gotoSchoolTutorialButton);
                    tutorialSchoolButton.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    bodyText = appTexts.getString("App.MainTutorial.GalleryTutorial");
                    View hiddenSchoolButton = rootView.findViewById(R.id.gotoSchoolTutorialButton);
                    hiddenSchoolButton.setVisibility(View.INVISIBLE);
                    View tutorialPaletteGalleryButton =
                            rootView.findViewById(R.id.gotoPaletteGalleryTutorialButton);
                    tutorialPaletteGalleryButton.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    bodyText = appTexts.getString("App.MainTutorial.PhotoTutorial");
                    View hiddenPaletteGalleryButton = rootView.findViewById(R.id.gotoPaletteGalleryTutorialButton);
                    hiddenPaletteGalleryButton.setVisibility(View.INVISIBLE);
                    View tutorialCamera = rootView.findViewById(R.id.useCameraTutorialButton);
                    tutorialCamera.setVisibility(View.VISIBLE);
                    View tutorialLoadFile = rootView.findViewById(R.id.loadFileTutorialButton);
                    tutorialLoadFile.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    bodyText = appTexts.getString("App.MainTutorial.SchoolTutorial");
                    View myCamera = rootView.findViewById(R.id.useCameraTutorialButton);
                    myCamera.setVisibility(View.INVISIBLE);
                    View myLoadFile = rootView.findViewById(R.id.loadFileTutorialButton);
                    myLoadFile.setVisibility(View.INVISIBLE);

                    tutorialStep = 0;
                    tutorialOverlay.setVisibility(View.GONE);
                    break;
            }

            // Shared by all steps, including the closing step 4, just before the overlay
            // disappears.
            tutorialBodyText.setText(bodyText);

            tutorialStep++;
        } catch (JSONException e) {
            // A missing text skips both setText and the increment, so the next tap tries the same
            // step again.
            e.printStackTrace();
        }
    }

    /**
     * Empty interface that the host activity must implement; onAttach enforces this.
     */
    public interface OnMainInteractionListener {
    }
}
