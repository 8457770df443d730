/*
 * Drives the school screen against the test API. Each test signs Ann in with a chosen subscription
 * period through menu, then opens the school with school, and inspects the video and book lists
 * row by row; menu must run before school. Viewing is checked through type 18 events posted to the
 * API, whose description is the course number and title. Locking is checked from a trial start
 * date stored in the session. Playback and ebook opening are checked through Robolectric shadows
 * of the video view, the content resolver and the started activities.
 */
package com.drasario.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.revenuecat.purchases.PeriodType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public class SchoolTest extends AppTestBase {
    /**
     * The one account every test signs in as; recorded filters the API's events by this address.
     */
    private static final String ANN = "ann@example.com";

    /** Ann, signed in with this subscription, on the main menu. */
    private MainActivity menu(PeriodType paid) throws Exception {
        // The session and the paid period are put in place before launch, and the test then waits
        // for the main menu fragment rather than assuming it is already showing.
        storeSessionOf(ANN, "secret1");
        setPaid(paid);
        MainActivity activity = launch();
        waitForScreen(MainFragment.class);
        return activity;
    }

    /** The main menu's count of courses not viewed, polled every 250 ms. */
    private void waitForBadge(String count) {
        // The badge text is compared exactly, so a count of "16" would not satisfy a wait for "6".
        waitPolling(() -> text(R.id.schoolCoursesQty).equals(count));
    }

    /**
     * Taps the menu's school entry and blocks until SchoolFragment shows; every test here reaches
     * MainFragment before calling it.
     */
    private void school() {
        click(R.id.gotoSchool);
        waitForScreen(SchoolFragment.class);
    }

    /**
     * Index counts the list container's direct children in order, so row(list, 0) is the first
     * course shown.
     */
    private View row(int list, int index) {
        return ((ViewGroup) view(list)).getChildAt(index);
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read as hidden; a row without that id throws
     * NullPointerException.
     */
    private static boolean shows(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The URL the test server serves a course file from, e.g. course1.mp4 becomes the base URL
     * plus /files/course1.mp4, for comparing with what the player or a download used.
     */
    private String location(String name) {
        return api.baseUrl() + "/files/" + name;
    }

    /**
     * The content URI of download item n, e.g. n = 1 gives the Downloads external content URI
     * followed by /1; the ebook test registers output streams under these URIs.
     */
    private Uri download(int n) {
        return Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + n);
    }

    /**
     * Waits until some activity start is recorded, then consumes it, so a later call sees the
     * following start rather than the same one.
     */
    private Intent nextStarted() {
        waitUntil(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    /**
     * Searches all of Ann's events on the API for one with type 18 and exactly this description,
     * such as "1:Welcome to your colours"; both fields are compared as strings.
     */
    private boolean recorded(String description) {
        return api.events(ANN).stream().anyMatch(e -> e.get("EventTypeId").equals("18") && e.get("Description").equals(description));
    }

    @Test
    public void watchingACoursePostsEvent18SoItCountsAsViewed() throws Exception {
        // On trial, six courses start unviewed, matching the four video rows and two book rows
        // asserted next: 4 + 2 = 6.
        MainActivity activity = menu(PeriodType.TRIAL);
        waitForBadge("6");
        school();
        assertEquals(4, ((ViewGroup) view(R.id.schoolVideosList)).getChildCount());
        assertEquals(2, ((ViewGroup) view(R.id.schoolBooksList)).getChildCount());
        View first = row(R.id.schoolVideosList, 0);
        // No cached video file is created in this test, so the player is given the streaming URL.
        first.findViewById(R.id.schoolCourseWatchButton).performClick();
        idle();
        assertEquals(View.VISIBLE, view(R.id.schoolVideoOverlay).getVisibility());
        assertEquals(location("course1.mp4"), shadowOf((VideoView) view(R.id.schoolVideo)).getVideoURIString());
        // The row flips to its watched button right away; this is checked before waiting on the
        // API.
        assertTrue(shows(first, R.id.schoolCourseWatchedButton) && !shows(first, R.id.schoolCourseWatchButton));
        // The event's description is the course number, a colon, then the title; the remaining
        // count goes from 6 to 5 once the event is in.
        waitUntil(() -> recorded("1:Welcome to your colours") && activity.getRemainingEvents() == 5);
        click(R.id.closeSchoolVideoButton);
        click(R.id.schoolReturnToHomeButton);
        waitForScreen(MainFragment.class);
        // Back on the menu, the badge reflects the one course now viewed: 6 - 1 = 5.
        waitForBadge("5");
        school();
        assertTrue(shows(row(R.id.schoolVideosList, 0), R.id.schoolCourseWatchedButton));
    }

    @Test
    public void forTrialUsersAnUnviewedCourseStaysLockedUntilItsDay() throws Exception {
        // The trial start is backdated two days and written as MM/dd/yyyy before the session is
        // stored.
        Calendar started = Calendar.getInstance();
        started.add(Calendar.DATE, -2);
        session().edit().putString("trialStarted", new SimpleDateFormat("MM/dd/yyyy").format(started.getTime())).commit();
        storeSessionOf(ANN, "secret1");
        // Course 6 (Day 6) was viewed already.
        HttpURLConnection c = (HttpURLConnection) new URL(api.baseUrl() + "/rpc/activity/adduserappevent").openConnection();
        // Posts the view event straight to the API, so course 6 is already viewed before the app
        // starts; the 200 reply confirms it was accepted.
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The token only exists after storeSessionOf above, which is why the session is stored
        // before this request.
        c.setRequestProperty("Authorization", "Bearer " + session().getString("token", ""));
        c.getOutputStream().write("{\"eventTypeId\":\"18\",\"description\":\"6:Palettes through the year\"}".getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        menu(PeriodType.TRIAL);
        school();
        // Day 2 on trial day 2 is open; Day 4 opens in two days and shows that date.
        assertTrue(shows(row(R.id.schoolVideosList, 2), R.id.schoolCourseWatchButton));
        View locked = row(R.id.schoolVideosList, 3);
        // A locked row shows neither button, only its availability date.
        assertTrue(!shows(locked, R.id.schoolCourseWatchButton) && !shows(locked, R.id.schoolCourseWatchedButton));
        Calendar unlock = Calendar.getInstance();
        unlock.add(Calendar.DATE, 2);
        // Day 4 on this trial unlocks two days from today. The date is formatted as M/dd, so the
        // month has no leading zero and the day always has two digits.
        assertEquals("Available " + new SimpleDateFormat("M/dd").format(unlock.getTime()),
                ((TextView) locked.findViewById(R.id.schoolCourseAvailableDate)).getText().toString());
        // Book row 1 is course 6, viewed by the request above, so it shows as watched even though
        // its day has not come.
        assertTrue(shows(row(R.id.schoolBooksList, 1), R.id.schoolCourseWatchedButton));
        // Full subscribers have every course open.
        menu(PeriodType.NORMAL);
        school();
        locked = row(R.id.schoolVideosList, 3);
        // On a normal subscription the same Day 4 row offers watch and hides its date.
        assertTrue(shows(locked, R.id.schoolCourseWatchButton) && !shows(locked, R.id.schoolCourseAvailableDate));
    }

    @Test
    public void aCachedVideoPlaysFromTheFileOtherwiseTheUrlStreams() throws Exception {
        // Course n's cached video is looked for as n.mp4 in the cache dir; an empty file is enough
        // to make course 1 play from disk.
        File cached = new File(context.getCacheDir(), "1.mp4");
        cached.createNewFile();
        MainActivity activity = menu(PeriodType.NORMAL);
        school();
        VideoView video = view(R.id.schoolVideo);
        ShadowVideoView player = shadowOf(video);
        // No idle is run, so the video path must already be set when the click returns.
        row(R.id.schoolVideosList, 0).findViewById(R.id.schoolCourseWatchButton).performClick();
        assertEquals(cached.getPath(), player.getVideoPath());
        // The cached path is used instead of a URI, so the URI stays null.
        assertNull(player.getVideoURIString());
        // Once prepared it plays and its controls show; their play button goes full screen.
        player.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // The controller is read from VideoView's private mMediaController field by reflection.
        MediaController controls = ReflectionHelpers.getField(video, "mMediaController");
        assertTrue(controls.isShowing());
        // Finds the framework's own pause id in the system resources, to click the controller's
        // play/pause button.
        controls.findViewById(Resources.getSystem().getIdentifier("pause", "id", "android")).performClick();
        assertEquals(5894, activity.getWindow().getDecorView().getSystemUiVisibility());
        click(R.id.closeSchoolVideoButton);
        assertEquals(ShadowVideoView.STOP, player.getCurrentVideoState());
        assertEquals(View.GONE, view(R.id.schoolVideoOverlay).getVisibility());
        // Course 2 has no cached file, so the same player switches to the streaming URL and the
        // overlay opens again.
        row(R.id.schoolVideosList, 1).findViewById(R.id.schoolCourseWatchButton).performClick();
        assertEquals(location("course2.mp4"), player.getVideoURIString());
        assertEquals(View.VISIBLE, view(R.id.schoolVideoOverlay).getVisibility());
    }

    @Test
    public void anEbookIsDownloadedAndOpenedWithItsFallbacks() throws Exception {
        menu(PeriodType.NORMAL);
        school();
        // The device's downloads (MediaStore) take the first files.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Download items 1 and 2 get streams before any tap; only item 1's bytes are kept for the
        // comparison below.
        for (int i = 1; i <= 2; i++) {
            shadowOf(context.getContentResolver()).registerOutputStream(download(i), i == 1 ? saved : new ByteArrayOutputStream());
        }
        View book = row(R.id.schoolBooksList, 0);
        // Earlier starts are cleared so that nextStarted returns the reader intent from this tap.
        shadowOf(controller.get()).clearNextStartedActivities();
        book.findViewById(R.id.schoolCourseWatchButton).performClick();
        assertEquals(View.VISIBLE, view(R.id.ebookOverlay).getVisibility());
        Intent open = nextStarted();
        assertEquals("application/epub+zip", open.getType());
        assertEquals(download(1), open.getData());
        // The saved file must match what the server serves for basics.epub, byte for byte.
        try (InputStream served = new URL(location("basics.epub")).openStream()) {
            assertArrayEquals(served.readAllBytes(), saved.toByteArray());
        }
        waitUntil(() -> recorded("5:The basics book"));
        click(R.id.ebookOverlayContinue);
        assertEquals(View.GONE, view(R.id.ebookOverlay).getVisibility());

        // No reader: the downloads folder opens instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, the epub intent finds no reader; a file browser registered
        // for resource/folder gives the fallback something to open.
        ComponentName files = new ComponentName("org.example.files", "org.example.files.Browse");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(files);
        IntentFilter folders = new IntentFilter(Intent.ACTION_VIEW);
        folders.addCategory(Intent.CATEGORY_DEFAULT);
        folders.addDataType("resource/folder");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(files, folders);
        // The book is opened again through its watched button, since the first open marked it
        // viewed.
        book.findViewById(R.id.schoolCourseWatchedButton).performClick();
        assertEquals("resource/folder", nextStarted().getType());

        // A file that can't be written gives its toast.
        shadowOf(context.getContentResolver()).registerOutputStream(download(3), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Fails on the first byte written, as a full disk would.
                throw new IOException("disk full");
            }
        });
        // This open writes to download item 3, which hits the failing stream.
        book.findViewById(R.id.schoolCourseWatchedButton).performClick();
        waitUntil(() -> "Sorry, could not write the file to your device.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
