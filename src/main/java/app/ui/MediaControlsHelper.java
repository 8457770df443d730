/*
 * Serves as the player control a MediaController drives, reading position and duration from a
 * VideoView and reporting that pausing and seeking both ways are allowed. Calling start tints the
 * controller's seek bars with the app's meter and thumb colours, shows the controller and puts the
 * window into sticky immersive fullscreen. The controller, video view, window and context come
 * from the caller and are kept for the object's lifetime.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.drasario.app.R;

import androidx.core.content.ContextCompat;

public class MediaControlsHelper implements MediaController.MediaPlayerControl {
   private final Context context;
   private final MediaController mediaController;
   private final VideoView videoView;
   private final Window window;

   public MediaControlsHelper(final MediaController mediaController, final VideoView videoView, final Window window, final Context context) {
      this.context = context;
      this.mediaController = mediaController;
      this.videoView = videoView;
      this.window = window;
   }

   /**
    * Walks the view tree depth first, descending only through MediaController and LinearLayout
    * containers and tinting each SeekBar it reaches. Seek bars held inside any other kind of
    * container are not visited.
    */
   private void tintSeekBars(final View view) {
      if (view instanceof MediaController) {
         final MediaController mediaController = (MediaController)view;
         for (int i = 0; i < mediaController.getChildCount(); ++i) {
            this.tintSeekBars(mediaController.getChildAt(i));
         }
      }
      else if (view instanceof LinearLayout) {
         final LinearLayout linearLayout = (LinearLayout)view;
         for (int j = 0; j < linearLayout.getChildCount(); ++j) {
            this.tintSeekBars(linearLayout.getChildAt(j));
         }
      }
      else if (view instanceof SeekBar) {
         final SeekBar seekBar = (SeekBar)view;
         // mutate gives each drawable its own state, so the colour filter stays on this bar and
         // does not spread to other views that share the same drawable resource.
         seekBar.getProgressDrawable().mutate().setColorFilter(ContextCompat.getColor(this.context, R.color.MediaPlayerMeterColor), PorterDuff.Mode.SRC_IN);
         seekBar.getThumb().mutate().setColorFilter(ContextCompat.getColor(this.context, R.color.MediaPlayerThumbColor), PorterDuff.Mode.SRC_IN);
      }
   }

   @Override
   public boolean canPause() {
      return true;
   }

   @Override
   public boolean canSeekBackward() {
      return true;
   }

   @Override
   public boolean canSeekForward() {
      return true;
   }

   @Override
   public int getAudioSessionId() {
      return 0;
   }

   @Override
   public int getBufferPercentage() {
      return 0;
   }

   @Override
   public int getCurrentPosition() {
      // With no video view, both position and duration read as 0.
      if (this.videoView == null) {
         return 0;
      }
      return this.videoView.getCurrentPosition();
   }

   @Override
   public int getDuration() {
      if (this.videoView == null) {
         return 0;
      }
      return this.videoView.getDuration();
   }

   @Override
   public boolean isPlaying() {
      return false;
   }

   @Override
   public void pause() {
   }

   @Override
   public void seekTo(final int position) {
   }

   @Override
   public void start() {
      // The seek bars are tinted before the controller is shown, so they already have their
      // colours when it appears.
      this.tintSeekBars(this.mediaController);
      this.mediaController.show(2);
      // Sticky immersive fullscreen with hidden navigation
      this.window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
   }
}
