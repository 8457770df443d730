/*
 * Builds the course screen: labels from the host's text JSON, then one SchoolCourseView per course
 * in the host's course JSON, placed in the video or book list by MediaType. A course counts as
 * watched when an activity event refers to its Id, and for non-NORMAL subscriptions unwatched
 * courses get an unlock date from their Day and the days since purchase. The video and ebook
 * overlays belong to this screen and are handed to every course view, and each has its own close
 * button. Any JSONException stops the build, so later courses are not added and the splash is not
 * faded.
 */
package com.drasario.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.revenuecat.purchases.PeriodType;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.school.SchoolCourseView;

public class SchoolFragment extends Fragment {
    private OnSchoolInteractionListener listener;
    public SchoolFragment() {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_school, container, false);
        final MainActivity activity = (MainActivity)requireActivity();
        JSONObject texts = null;
        try {
            texts = activity.getTexts();

            // These five labels go to every course view; setLabels takes them in a different
            // order, with the Available text first.
            final String downloadStr = texts.getString("App.School.Actions.Download");
            final String pendingStr = texts.getString("App.School.Actions.Available");
            final String downloadedStr = texts.getString("App.School.Actions.Downloaded");
            final String playStr = texts.getString("App.School.Actions.WatchNow");
            final String watchedStr = texts.getString("App.School.Actions.Watched");

            //INSTANTIATE LABELS-----------------------------------
            ((TextView)view.findViewById(R.id.schoolTitle)).setText(texts.getString("App.School.Title"));
            ((TextView)view.findViewById(R.id.schoolSubTitle)).setText(texts.getString("App.School.SubTitle"));

            ((TextView)view.findViewById(R.id.schoolVideosHeader)).setText(texts.getString("App.School.CourseTitle.Basics"));
            ((TextView)view.findViewById(R.id.schoolBooksHeader)).setText(texts.getString("App.School.CourseTitle.Books"));

            Button button = (Button)view.findViewById(R.id.schoolReturnToHomeButton);
            button.setText(texts.getString("App.School.ReturnToHome"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.showMainMenu();
                }
            });

            final Button closeSchoolVideoButton = (Button)view.findViewById(R.id.closeSchoolVideoButton);
            final LinearLayout videoOverlay = (LinearLayout)view.findViewById(R.id.schoolVideoOverlay);
            closeSchoolVideoButton.setText(texts.getString("App.School.CloseVideo"));
            // Closing stops the video's playback first and then hides the overlay.
            closeSchoolVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((VideoView)videoOverlay.findViewById(R.id.schoolVideo)).stopPlayback();
                    videoOverlay.setVisibility(View.GONE);
                }
            });

            ((TextView)view.findViewById(R.id.ebookOverlayText)).setText(texts.getString("App.School.EbookOverlay.Text.Android"));
            final Button ebookOverlayContinue = (Button)view.findViewById(R.id.ebookOverlayContinue);
            final LinearLayout ebookOverlay = (LinearLayout)view.findViewById(R.id.ebookOverlay);
            ebookOverlayContinue.setText(texts.getString("App.School.EbookOverlay.Continue"));
            ebookOverlayContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ebookOverlay.setVisibility(View.GONE);
                }
            });

            //INSTANTIATE COURSES----------------------------------
            ViewGroup videosList = (ViewGroup)view.findViewById(R.id.schoolVideosList);
            ViewGroup booksList = (ViewGroup)view.findViewById(R.id.schoolBooksList);

            String courses = activity.getCoursesJson();
            // A malformed course string throws here, before any course is added.
            JSONArray coursesArray = new JSONArray(courses);

            String activityEvents = activity.getActivityEventsJson();
            JSONArray activityEventsArray = new JSONArray(activityEvents);

            // Read once for all courses, so every unlock date is measured from the same count.
            int daysSincePurchase = activity.getDaysSincePurchase();

            PeriodType subscriptionType = activity.getSubscriptionType();

            for(int i=0; i < coursesArray.length(); i++) {
                JSONObject courseJSONObject = coursesArray.getJSONObject(i);
                int id = courseJSONObject.getInt("Id");
                String title = courseJSONObject.getString("Title");
                int type = courseJSONObject.getInt("MediaType");
                boolean isViewed = false;

                // Every event is scanned for each course, so the work grows with courses times
                // events.
                for(int j=0; j < activityEventsArray.length(); j++) {
                    String eventDescription = activityEventsArray.getJSONObject(j).getString("Description");

                    // The colon keeps Ids apart: Id 12 matches "12:done" but not "123:done".
                    if(eventDescription.startsWith(id+":")) {
                        isViewed = true;
                        break;
                    }
                }

                Calendar unlockTime = null;
                // NORMAL subscribers and watched courses are never locked; their unlockTime stays
                // null.
                if(subscriptionType != PeriodType.NORMAL && !isViewed) {
                    // Day 5 with 2 days since purchase gives 3, so the course unlocks three days
                    // from now; a result of 0 or less leaves it unlocked.
                    int daysUntilUnlock = courseJSONObject.getInt("Day") - daysSincePurchase;
                    if(daysUntilUnlock > 0) {
                        unlockTime = Calendar.getInstance();
                        // Calendar.add carries over month and year ends.
                        unlockTime.add(Calendar.DATE, daysUntilUnlock);
                    }
                }



                // Each course gets a fresh view built from the fragment's context.
                SchoolCourseView courseView = new SchoolCourseView(getContext());

                String location = courseJSONObject.getString("Location");

                courseView.setLabels(pendingStr, downloadStr, downloadedStr, playStr, watchedStr);
                // The overlays are looked up again here; they are the same views closed by the
                // buttons above.
                courseView.bindCourse(type, id, title, location, isViewed,
                        unlockTime,
                        ((LinearLayout)view.findViewById(R.id.schoolVideoOverlay)),
                        ((LinearLayout)view.findViewById(R.id.ebookOverlay)));


                // A MediaType other than 1 or 2 builds a view that is never added, so that course
                // does not appear.
                switch (type) {
                    //video
                    case 1:
                        videosList.addView(courseView);
                        break;

                    case 2:
                        booksList.addView(courseView);
                        break;
                }
            }

            // Reached only once every course has been added.
            activity.crossfadeSplash(false);
        } catch (JSONException e) {
            // Only printed; the partly built view is still returned.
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
        if (context instanceof OnSchoolInteractionListener) {
            // A host without the interface fails with a RuntimeException at attach time.
            listener = (OnSchoolInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public interface OnSchoolInteractionListener {



    }
}
