/*
 * Renders one course row and, on a button tap, either plays a video or downloads and opens an
 * ebook. setLabels supplies the texts, and bindCourse supplies the course data plus the shared
 * video and progress containers. Both must run before the row is used, because bindCourse reads
 * the label fields and the click listener reads the course fields. A video plays from a cached
 * file named after the course id when one exists; otherwise it streams from the URL. An ebook is
 * saved to shared downloads on a background task and then handed to a viewer app, with a folder
 * view and a toast as fallbacks.
 */
package app.school;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.drasario.app.MainActivity;
import com.drasario.app.R;

import app.download.FileCopier;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.ui.MediaControlsHelper;

/**
 * Row for one course. The buttons either play a video (media type 1) or download and open an
 * ebook (any other type).
 */
public class SchoolCourseView extends LinearLayout {
    /**
     * Because inflate attaches the layout to this view, the returned root is this row itself.
     */
    private View rootView;
    private int mediaType;
    private int courseId;
    private String title;
    private String fileUrl;
    private String dateTemplate;
    private String ebookDownloadText;
    private String ebookDownloadedText;
    private String videoWatchText;
    private String videoWatchedText;
    /**
     * Shared containers handed in by bindCourse; they stay null until it runs.
     */
    private View videoContainer;
    private View progressView;

    public SchoolCourseView(Context context) {
        super(context, null);
        setupView(context);
    }

    /**
     * Both play methods anchor a MediaController to the video view, show the container and call
     * start from the prepared callback, so playback begins only once the source is ready. The
     * local one takes a file path, the remote one a URL.
     */
    private void playLocalVideo(View videoContainer, String filePath) {
        VideoView videoView = videoContainer.findViewById(R.id.schoolVideo);
        MediaController controller = new MediaController(getHostActivity());
        controller.setAnchorView(videoView);
        controller.setMediaPlayer(new MediaControlsHelper(controller, null, getHostActivity().getWindow(), getContext()));
        videoView.setVideoPath(filePath);
        videoView.setMediaController(controller);
        videoContainer.setVisibility(View.VISIBLE);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoView.start();
                controller.show();
            }
        });
    }

    private void playRemoteVideo(View videoContainer, String fileUrl) {
        VideoView videoView = videoContainer.findViewById(R.id.schoolVideo);
        MediaController controller = new MediaController(getHostActivity());
        controller.setAnchorView(videoView);
        controller.setMediaPlayer(new MediaControlsHelper(controller, null, getHostActivity().getWindow(), getContext()));
        videoView.setMediaController(controller);
        videoView.setVideoURI(Uri.parse(fileUrl));
        videoContainer.setVisibility(View.VISIBLE);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoView.start();
                controller.show();
            }
        });
    }

    /**
     * Runs saveEbook off the main thread with the URL and then the file name as params, and opens
     * the result back on the main thread; a null Uri means the save failed.
     */
    private class EpubDownloadTask extends AsyncTask<String, String, Uri> {
        @Override
        protected Uri doInBackground(String... params) {
            return saveEbook(params);
        }

        @Override
        protected void onPostExecute(Uri contentUri) {
            openEbook(contentUri);
        }

        protected Uri saveEbook(String... params) {
            String url = params[0];
            String fileName = params[1];
            Uri result = null;

            // From Android 10 (Q) on, the file goes through MediaStore into a subfolder of the
            // public Downloads collection; older versions write straight to a folder on external
            // storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues valuesForApi29 = new ContentValues();
                valuesForApi29.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                valuesForApi29.put(MediaStore.MediaColumns.MIME_TYPE, "application/epub+zip");
                valuesForApi29.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/C Color/");
                ContentResolver resolver = getContext().getContentResolver();
                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, valuesForApi29);

                try {
                    OutputStream outputStream = resolver.openOutputStream(uri);
                    try {
                        FileCopier.downloadToStream(url, outputStream);
                        // result is set only after the whole copy returns, so a failed download
                        // leaves it null.
                        result = uri;
                    } finally {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // The entry made for the failed download is removed again.
                    resolver.delete(uri, null, null);
                }
            }
            else {
                String externalStorage = Environment.getExternalStorageDirectory().toString();
                File folder = new File(externalStorage, "CColorSchool");
                // mkdir returns false when the folder already exists, which does not stop the
                // save.
                folder.mkdir();
                File newSaveFile = new File(folder, fileName);

                try {
                    newSaveFile.createNewFile();
                    FileCopier.downloadToFile(url, newSaveFile);
                    // The file is exposed through the app's FileProvider, whose authority is the
                    // package name plus ".provider", so a viewer app can read it under the granted
                    // permission.
                    result = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", newSaveFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        protected void openEbook(Uri contentUri) {
            // A null Uri from saveEbook means the save failed in either branch.
            if (null == contentUri) {
                Toast.makeText(getContext(), "Sorry, could not write the file to your device.", Toast.LENGTH_LONG).show();
                return;
            }

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(contentUri, "application/epub+zip");
                // The read grant lets the receiving viewer open the content Uri without storage
                // permission of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getContext().startActivity(intent);
            }
            catch (ActivityNotFoundException ae) {
                // With no app for EPUB, the fallback opens a folder instead: on Q and later the
                // whole Downloads collection, before that the folder holding the saved file.
                try {
                    Intent viewDownloadIntent = new Intent(Intent.ACTION_VIEW);
                    viewDownloadIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    File file = new File(contentUri.getPath());
                    File folder = new File(file.getParent());
                    Uri downloadsFolderUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        downloadsFolderUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    }
                    else {
                        downloadsFolderUri = Uri.fromFile(folder);
                    }
                    viewDownloadIntent.setDataAndType(downloadsFolderUri, "resource/folder");
                    getContext().startActivity(viewDownloadIntent);
                }
                catch (Exception e) {
                    // Any failure of the folder view ends in a toast that names the saved path.
                    Toast.makeText(getContext(), "You must install an e-reader such as Google Play Books. Ebook saving to " + contentUri.getPath(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Both buttons share one listener. What it does depends on mediaType at click time, so
     * bindCourse must run before any click.
     */
    private void bindButtons(Context context) {
        View.OnClickListener buttonClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaType == 1) {
                    // Example: course 42 looks for <cache dir>/42.mp4; if that file exists it
                    // plays locally, otherwise the stream URL is used.
                    String fileName = getContext().getCacheDir().getPath() + "/" + courseId + ".mp4";
                    File videoFile = new File(fileName);
                    if (videoFile.exists()) {
                        playLocalVideo(videoContainer, fileName);
                    } else {
                        playRemoteVideo(videoContainer, fileUrl);
                    }
                }
                else {
                    // The file name is the last path segment of the URL; for example,
                    // a/b/book.epub gives book.epub.
                    String[] urlParts = fileUrl.split("/");
                    String fileName = urlParts[urlParts.length - 1];
                    EpubDownloadTask downloadTask = new EpubDownloadTask();
                    downloadTask.execute(fileUrl, fileName);

                    // The progress container is optional and may be null.
                    if (null != progressView) {
                        progressView.setVisibility(View.VISIBLE);
                    }
                }

                // Each tap, of either type, posts a usage event with the course id and title to
                // the host, which must be a MainActivity for this cast.
                String eventDetails = courseId + ":" + title;
                ((MainActivity)getHostActivity()).postEventWithDetails(18, eventDetails, courseId, title);

                // Only the first button swaps itself for the watched button; tapping the watched
                // button repeats the action and leaves visibility unchanged.
                if (view.getId() == R.id.schoolCourseWatchButton) {
                    view.setVisibility(View.GONE);
                    ViewGroup parent = (ViewGroup)view.getParent();
                    Button watchedButton = parent.findViewById(R.id.schoolCourseWatchedButton);
                    watchedButton.setVisibility(View.VISIBLE);
                    watchedButton.setEnabled(true);
                }
            }
        };

        View watchButton = rootView.findViewById(R.id.schoolCourseWatchButton);
        watchButton.setOnClickListener(buttonClick);

        View watchedButton = rootView.findViewById(R.id.schoolCourseWatchedButton);
        watchedButton.setOnClickListener(buttonClick);
    }

    /**
     * Walks down the ContextWrapper chain through base contexts and returns the first Activity; a
     * chain that ends without one throws IllegalStateException.
     */
    private Activity getHostActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        throw new IllegalStateException("Activity not found");
    }

    private void setupView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.compoundview_school_course, this);
        // Listeners are attached once, at construction, and read the fields on each tap, so a
        // later bindCourse changes what a tap does.
        bindButtons(context);
    }

    public void bindCourse(int mediaType, int courseId, String title, String fileUrl, boolean watched, Calendar availableDate, ViewGroup videoContainer, ViewGroup progressContainer) {
        this.mediaType = mediaType;
        this.courseId = courseId;
        this.title = title;
        this.fileUrl = fileUrl;
        this.videoContainer = videoContainer;
        this.progressView = progressContainer;

        TextView titleLabel = findViewById(R.id.schoolCourseTitle);
        titleLabel.setText(title);

        // With a date, only the date label is filled and shown; neither button is made visible
        // here.
        if (null != availableDate) {
            TextView dateLabel = findViewById(R.id.schoolCourseAvailableDate);
            // Example: a Calendar set to 5 March formats as 3/05, so a template "Opens {date}"
            // becomes "Opens 3/05".
            DateFormat dateFormat = new SimpleDateFormat("M/dd");
            dateFormat.setCalendar(availableDate);
            String dateText = dateFormat.format(availableDate.getTime());
            // dateTemplate comes from setLabels, which must run first or this replace fails on
            // null.
            dateLabel.setText(dateTemplate.replace("{date}", dateText));
            dateLabel.setVisibility(View.VISIBLE);
        }
        else {
            boolean isVideo = mediaType == 1;

            // The watched button always gets its text but is shown only when watched is true;
            // otherwise the watch button is labeled and shown instead.
            Button watchedButton = findViewById(R.id.schoolCourseWatchedButton);
            watchedButton.setText(isVideo ? videoWatchedText : ebookDownloadedText);
            Button shownButton = watchedButton;

            if (!watched) {
                Button watchButton = findViewById(R.id.schoolCourseWatchButton);
                watchButton.setText(isVideo ? videoWatchText : ebookDownloadText);
                shownButton = watchButton;
            }

            shownButton.setEnabled(true);
            shownButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Texts for the date line and for the two button states of each media type; call this before
     * bindCourse, which reads them.
     */
    public void setLabels(String dateTemplate, String ebookDownloadText, String ebookDownloadedText, String videoWatchText, String videoWatchedText) {
        this.dateTemplate = dateTemplate;
        this.ebookDownloadText = ebookDownloadText;
        this.ebookDownloadedText = ebookDownloadedText;
        this.videoWatchText = videoWatchText;
        this.videoWatchedText = videoWatchedText;
    }
}
