/*
 * Exercises the main menu of a paid user: its texts, badges, tutorial, trial guide, side menu,
 * photo capture and picking, and how it survives activity recreation. mainMenu() stores a session,
 * marks the user paid with the given period type, launches, and waits for MainFragment. openMenu()
 * taps the action-bar button and waits for MenuFragment. Photo tests register a camera app or the
 * Photos provider, feed results back through the shadow activity, and pass the next started intent
 * to process(). process() checks that the intent names the photo file and builds
 * ImageProcessingActivity from it. Static photo-file fields on the fragments are nulled between
 * steps to act as a restarted process.
 */
package com.drasario.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.revenuecat.purchases.PeriodType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class MainMenuTest extends AppTestBase {
    /**
     * Media uri of the picked image; its trailing id 7 is the id Photos answers for.
     */
    private static final Uri PICKED = Uri.parse("content://media/external/images/media/7");

    @Test
    public void mainMenuShowsItsTextsAndOpensSchoolAndGallery() throws Exception {
        mainMenu(PeriodType.NORMAL);
        JSONObject t = texts();
        // ids and keys are parallel arrays: view i must show the text under "App.Main." followed
        // by key i.
        int[] ids = {R.id.title0View, R.id.titleView, R.id.signupSubTitle, R.id.mainTutorialTrigger,
                R.id.gotoSchool, R.id.gotoPaletteGallery, R.id.useCamera, R.id.loadFile};
        String[] keys = {"Title0", "Title", "SubTitle", "TutorialTrigger", "School", "PaletteGallery", "TakePicture", "ChoosePicture"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(t.getString("App.Main." + keys[i]), text(ids[i]));
        }
        // This test registers no resolver for image capture, so the camera button is disabled.
        assertFalse("no camera app", view(R.id.useCamera).isEnabled());
        click(R.id.gotoSchool);
        waitForScreen(SchoolFragment.class);
        openMenu();
        click(R.id.colorMatch);
        waitForScreen(MainFragment.class);
        click(R.id.gotoPaletteGallery);
        waitForScreen(PaletteGalleryFragment.class);
    }

    @Test
    public void badgesPollUntilTheCountsAreKnownAndCountOnlyWhatIsNew() throws Exception {
        MainActivity activity = mainMenu(PeriodType.NORMAL);
        // Nothing viewed yet: the 6 courses and the 12 palettes, once each count has arrived.
        waitPolling(() -> view(R.id.schoolCoursesQty).getVisibility() == View.VISIBLE
                && view(R.id.paletteGalleryQty).getVisibility() == View.VISIBLE);
        assertEquals("6", text(R.id.schoolCoursesQty));
        assertEquals("12", text(R.id.paletteGalleryQty));
        // The gallery records the newest palette seen; course 3 is watched.
        click(R.id.paletteGalleryQty);
        waitForScreen(PaletteGalleryFragment.class);
        // Event 18 for course 3 marks that course viewed, leaving 5 of the 6.
        activity.postEventWithDetails(18, "3:Colour basics", 3, "Colour basics");
        waitUntil(() -> api.events("ann@example.com").size() == 1);
        click(R.id.paletteGalleryReturnToHomeButton);
        waitForScreen(MainFragment.class);
        // Back on the menu, the counts are fetched again: no new palettes and 5 unviewed courses.
        // A badge of 0 is hidden.
        waitPolling(() -> text(R.id.paletteGalleryQty).equals("0") && text(R.id.schoolCoursesQty).equals("5"));
        assertEquals(View.GONE, view(R.id.paletteGalleryQty).getVisibility());
        click(R.id.schoolCoursesQty);
        waitForScreen(SchoolFragment.class);
    }

    @Test
    public void tutorialWalksThroughFourStepsAndStartsOver() throws Exception {
        mainMenu(PeriodType.NORMAL);
        click(R.id.mainTutorialTrigger);
        assertEquals(View.VISIBLE, view(R.id.mainTutorialOverlay).getVisibility());
        // The overlay's first step shows the school text with the school button highlighted. Each
        // tap on the overlay moves one step on and hides the previous highlight.
        assertStep("SchoolTutorial", R.id.gotoSchoolTutorialButton);
        click(R.id.mainTutorialOverlay);
        assertStep("GalleryTutorial", R.id.gotoPaletteGalleryTutorialButton);
        assertEquals(View.INVISIBLE, view(R.id.gotoSchoolTutorialButton).getVisibility());
        click(R.id.mainTutorialOverlay);
        assertStep("PhotoTutorial", R.id.useCameraTutorialButton);
        // The photo step highlights both the camera and file buttons at once.
        assertStep("PhotoTutorial", R.id.loadFileTutorialButton);
        assertEquals(View.INVISIBLE, view(R.id.gotoPaletteGalleryTutorialButton).getVisibility());
        click(R.id.mainTutorialOverlay);
        assertEquals(View.GONE, view(R.id.mainTutorialOverlay).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.useCameraTutorialButton).getVisibility());
        // Reopening the tutorial starts again at the first step, not where it was closed.
        click(R.id.mainTutorialTrigger);
        assertEquals(View.VISIBLE, view(R.id.mainTutorialOverlay).getVisibility());
        assertStep("SchoolTutorial", R.id.gotoSchoolTutorialButton);
    }

    @Test
    public void trialGuideShowsOnceADayAndLeadsIntoTheTutorialOnlyEarlyInTheTrial() throws Exception {
        JSONObject t = texts();
        // A trial started one day ago selects the Day1 guide texts.
        trialStartedDaysAgo(1);
        mainMenu(PeriodType.TRIAL);
        assertEquals(View.VISIBLE, view(R.id.trialGuideOverlay).getVisibility());
        assertEquals(t.getString("App.Guide.Day1.Title"), text(R.id.trialGuideOverlayTitle));
        assertEquals(t.getString("App.Guide.Day1.Body"), text(R.id.trialGuideOverlayBody));
        assertEquals(t.getString("App.Guide.Continue"), text(R.id.trialGuideOverlayContinue));
        // This early in the trial, continuing the guide opens the tutorial at its first step.
        click(R.id.trialGuideOverlayContinue);
        assertEquals(View.GONE, view(R.id.trialGuideOverlay).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.mainTutorialOverlay).getVisibility());
        assertStep("SchoolTutorial", R.id.gotoSchoolTutorialButton);
        // Back on the main menu the same day: no guide.
        openMenu();
        click(R.id.colorMatch);
        waitForScreen(MainFragment.class);
        assertEquals(View.GONE, view(R.id.trialGuideOverlay).getVisibility());
        // Day 3: that day's guide, and no tutorial after it.
        trialStartedDaysAgo(3);
        openMenu();
        click(R.id.colorMatch);
        waitForScreen(MainFragment.class);
        assertEquals(View.VISIBLE, view(R.id.trialGuideOverlay).getVisibility());
        assertEquals(t.getString("App.Guide.Day3.Title"), text(R.id.trialGuideOverlayTitle));
        click(R.id.trialGuideOverlayContinue);
        assertEquals(View.GONE, view(R.id.trialGuideOverlay).getVisibility());
        assertEquals(View.GONE, view(R.id.mainTutorialOverlay).getVisibility());
    }

    @Test
    public void cameraShotGoesToProcessingWhichSaysWhenItCannotReadThePhoto() throws Exception {
        // Registering a resolver for ACTION_IMAGE_CAPTURE is what enables the camera button.
        addCameraApp();
        MainActivity activity = mainMenu(PeriodType.NORMAL);
        click(R.id.useCamera);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri comes from the app's FileProvider authority, so the camera writes through
        // a content uri, not a file path.
        assertEquals("content://com.drasario.app.provider", output.getScheme() + "://" + output.getAuthority());
        // The camera app answers RESULT_OK but wrote nothing: decoding fails as on a device. The
        // app was restarted meanwhile, which empties the static photo file.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        MainFragment.ImageFiles.photoFile = null;
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        idle();
        // The result handler set the static field again, to a file named selectedPhoto.jpg.
        File photo = MainFragment.ImageFiles.photoFile;
        assertEquals("selectedPhoto.jpg", photo.getName());
        ImageProcessingActivity processor = process(shadowOf(activity).getNextStartedActivity(), photo);
        // The empty photo cannot be decoded, and processing then shows a message beginning
        // "Sorry".
        assertTrue(((TextView) processor.findViewById(R.id.processingMessage)).getText().toString().startsWith("Sorry"));
    }

    @Test
    public void galleryPickIsCopiedAndProcessedForItsPalette() throws Exception {
        // The image and its provider are set up before launch, so the picked uri can be resolved
        // when the result arrives.
        File picked = pickable();
        MainActivity activity = mainMenu(PeriodType.NORMAL);
        click(R.id.loadFile);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The app copies the image behind the picked uri into selectedPhoto.jpg byte for byte, as
        // the comparison below checks.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PICKED));
        idle();
        File copy = MainFragment.ImageFiles.photoFile;
        assertEquals("selectedPhoto.jpg", copy.getName());
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
        assertPalette(process(shadowOf(activity).getNextStartedActivity(), copy));
    }

    /** The red and blue photo is shown with its two colours. */
    private static void assertPalette(ImageProcessingActivity processor) {
        // The processed image must be shown. Each swatch is a TextView labelled with a hex colour,
        // and the set ignores swatch order and repeats.
        assertNotNull(((ImageView) processor.findViewById(R.id.processingImage)).getDrawable());
        assertEquals("Your photo's palette: 2 colours", ((TextView) processor.findViewById(R.id.processingMessage)).getText().toString());
        LinearLayout swatches = processor.findViewById(R.id.processingPalette);
        Set<String> colours = new HashSet<>();
        for (int i = 0; i < swatches.getChildCount(); i++) {
            colours.add(((TextView) swatches.getChildAt(i)).getText().toString());
        }
        // Palette quantizes to 5 bits a channel: FF comes back as F8.
        assertEquals(Set.of("#F80000", "#0000F8"), colours);
    }

    @Test
    public void menuButtonsDoWhatTheySay() throws Exception {
        MainActivity activity = mainMenu(PeriodType.NORMAL);
        openMenu();
        click(R.id.colorMatch);
        waitForScreen(MainFragment.class);
        openMenu();
        click(R.id.colorTest);
        // Colour test opens its own activity rather than a fragment.
        assertEquals(ColorTestActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.colorPick);
        waitForScreen(ImagePickerFragment.class);
        openMenu();
        ImageLoader loader = ImageLoader.getInstance();
        String url = "http://localhost/palette.png";
        // One entry is put in both the memory and the disk cache under the same url, so the clear
        // can be checked on each.
        loader.getMemoryCache().put(url, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        loader.getDiskCache().save(url, new ByteArrayInputStream(new byte[] {1, 2}), null);
        assertTrue(loader.getDiskCache().get(url).exists());
        click(R.id.clearCache);
        assertTrue(loader.getMemoryCache().keys().isEmpty());
        assertFalse(loader.getDiskCache().get(url).exists());
        click(R.id.logout);
        waitForScreen(SignInFragment.class);
        // Emptied; the sign-in landing then resets the spectrum to "".
        for (Object value : session().getAll().values()) {
            assertEquals("", value);
        }
        assertEquals("", activity.token);
        assertNull(menuItem());
    }

    /** In the host's native graphics mode, as scripts/start runs the app. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagePickerCameraAndGalleryLeadToProcessing() throws Exception {
        // As on a device, the shared Pictures folder lies in external storage.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // The camera resolver and the pickable image are both set up before launch.
        addCameraApp();
        File picked = pickable();
        MainActivity activity = mainMenu(PeriodType.NORMAL);
        openMenu();
        click(R.id.colorPick);
        waitForScreen(ImagePickerFragment.class);
        // Cancelled camera and chooser: nothing to process.
        click(R.id.useCamera2);
        Intent cancelledShot = shadowOf(activity).getNextStartedActivityForResult().intent;
        click(R.id.loadFile2);
        Intent cancelledPick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Intents started so far are dropped, so the null check sees only what the cancelled
        // results start.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).receiveResult(cancelledShot, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(cancelledPick, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(R.id.useCamera2);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // Read before it is nulled below, so the test keeps the file the camera's uri points at.
        File shot = ImagePickerFragment.ImageFiles.selectedPhotoFile;
        // The camera app writes its photo through the uri it was handed, while the app is restarted.
        try (java.io.OutputStream out = context.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(picked.toPath()));
        }
        // Nulling the static field mimics a restart; processing must still receive this same file.
        ImagePickerFragment.ImageFiles.selectedPhotoFile = null;
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        idle();
        assertPalette(process(shadowOf(activity).getNextStartedActivity(), shot));
        // The chooser hands a document provider's uri for the same image.
        click(R.id.loadFile2);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shot is emptied, so the byte comparison proves the chooser's image was copied into
        // it again.
        Files.write(shot.toPath(), new byte[0]);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A7")));
        idle();
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(shot.toPath()));
        assertPalette(process(shadowOf(activity).getNextStartedActivity(), shot));
    }

    @Test
    public void theOfferMainMenuAndGalleryOutliveTheirRecreation() throws Exception {
        storeSessionOf("ann@example.com", "secret1");
        launch();
        waitForScreen(FreeTrialFragment.class);
        // Recreating on the offer keeps the user on the offer.
        controller.recreate();
        waitForScreen(FreeTrialFragment.class);
        // Once marked paid, recreation routes to the main menu; drainTasks lets the pending work
        // finish first.
        setPaid(PeriodType.NORMAL);
        controller.recreate();
        drainTasks();
        waitForScreen(MainFragment.class);
        controller.recreate();
        drainTasks();
        waitForScreen(MainFragment.class);
        click(R.id.gotoPaletteGallery);
        waitForScreen(PaletteGalleryFragment.class);
        // Recreating on the gallery lands on MainFragment after the texts reload.
        controller.recreate();
        // Routed again once the texts are in.
        drainTasks();
        waitForScreen(MainFragment.class);
    }

    /** The media store: every query, but one for another id, finds the one picked image, id 7, at path. */
    public static class Photos extends ContentProvider {
        /**
         * Path of the picked file, set by pickable(). It is static because Robolectric creates the
         * provider instance itself.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            // Null selection args match every query; otherwise only id "7" gets the row, and any
            // other id gets an empty cursor.
            if (a == null || a[0].equals("7")) {
                cursor.addRow(new Object[] {"7", path});
            }
            return cursor;
        }
        /**
         * Every uri reports as a PNG image; insert, delete and update change nothing.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A 20x20 PNG, left half red, right half blue, that the media store offers. */
    private File pickable() throws Exception {
        // Pixels with x below 10 are red and the rest blue: two equal halves, so the palette has
        // exactly two colours.
        BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                image.setRGB(x, y, x < 10 ? 0xFF0000 : 0x0000FF);
            }
        }
        File file = new File(context.getCacheDir(), "picked.png");
        ImageIO.write(image, "png", file);
        // The provider is registered under authority "media", the authority that PICKED names.
        Robolectric.buildContentProvider(Photos.class).create("media");
        Photos.path = file.getPath();
        return file;
    }

    /**
     * Session and paid state are set before launch, so the first screen reached is the main menu.
     */
    private MainActivity mainMenu(PeriodType type) throws Exception {
        storeSessionOf("ann@example.com", "secret1");
        setPaid(type);
        MainActivity activity = launch();
        waitForScreen(MainFragment.class);
        return activity;
    }

    private void openMenu() {
        click(R.id.action_menu);
        waitForScreen(MenuFragment.class);
    }

    /**
     * Checks the body text under "App.MainTutorial." plus the key, and that the highlight button
     * for that step is visible.
     */
    private void assertStep(String key, int highlight) throws Exception {
        assertEquals(texts().getString("App.MainTutorial." + key), text(R.id.mainTutorialBody));
        assertEquals(View.VISIBLE, view(highlight).getVisibility());
    }

    private void addCameraApp() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // FileProvider keeps its roots statically: drop those of an earlier test's storage.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * The trial day the app computes on its next main-menu visit follows from this backdated
     * start.
     */
    private void trialStartedDaysAgo(int days) {
        session().edit().putString("trialStarted", daysAgo(days)).commit();
    }

    /** Checks that the photo went to processing, and processes it. */
    private static ImageProcessingActivity process(Intent started, File photo) {
        // The started intent must name ImageProcessingActivity and carry the file's uri string as
        // its "image" extra. setup() then runs the activity through create, start and resume.
        assertEquals(ImageProcessingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.fromFile(photo).toString(), started.getStringExtra("image"));
        return Robolectric.buildActivity(ImageProcessingActivity.class, started).setup().get();
    }
}
