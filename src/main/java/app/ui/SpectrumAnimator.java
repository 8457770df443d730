/*
 * Cycles a background view through colour lists read from JSON text values, fading for one second
 * and then waiting five seconds before the next colour. selectSpectrum chooses a list by key and
 * starts a fade. When a fade ends it posts a delayed selectSpectrum call with the same key, which
 * advances the index, so the cycle repeats until another call replaces it. During each fade the
 * image view, if there is one, gets the animated colour as an overlay filter. Each fade starts
 * from the previous fade's target colour.
 */
package app.ui;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SpectrumAnimator implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
   private final View backgroundView;
   private String currentKey;
   private int currentColor;
   private Integer[] currentSpectrum;
   private final ImageView imageView;
   private int index;
   private Integer[] loggedOutSpectrum;
   private Integer[] spectrum1;
   private Integer[] spectrum2;
   private Integer[] spectrum3;
   private Integer[] spectrum4;
   private ObjectAnimator colorAnimator;
   // Made on the thread that makes this animator, which runs each next step of the cycle.
   private final Handler handler = new Handler();

   public SpectrumAnimator(final JSONObject jsonObject, final View backgroundView, final ImageView imageView) {
      this.index = 0;
      this.currentColor = 0;
      // currentColor is still 0 here, so loading sets the starting colour to the first logged-out
      // colour.
      this.loadSpectrums(jsonObject);
      this.imageView = imageView;
      this.backgroundView = backgroundView;
   }

   private void animateColor(final Integer fromColor, final Integer toColor) {
      // Animates the view's backgroundColor property by blending the ARGB channels. The update
      // listener copies each step onto the image.
      this.colorAnimator = ObjectAnimator.ofObject(this.backgroundView, "backgroundColor", new ArgbEvaluator(), fromColor, toColor);
      this.colorAnimator.setDuration(1000L);
      this.colorAnimator.addListener(this);
      this.colorAnimator.addUpdateListener(this);
      this.colorAnimator.start();
      // This is stored as soon as the fade starts, so a fade cancelled partway still leaves its
      // target as the next start colour.
      this.currentColor = toColor;
   }

   // Each entry is an "r,g,b" triple
   private static Integer[] parseColors(final String[] values) {
      final Integer[] colors = new Integer[values.length];
      for (int i = 0; i < values.length; ++i) {
         // For "10,20,30" this gives alpha 255 with red 10, green 20 and blue 30. An entry with
         // fewer than three parts, or with parts that are not integers, throws an exception that
         // is not caught here.
         final String[] parts = values[i].split(",");
         colors[i] = Color.argb(255, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
      }
      return colors;
   }

   public void loadSpectrums(final JSONObject jsonObject) {
      if (jsonObject == null) {
         this.loggedOutSpectrum = parseColors(new String[] { "0,0,0" });
      }
      else {
         try {
            // Each text is a pipe-separated list of triples, so "0,0,0|255,255,255" gives two
            // colours. All five keys are read before any field is set, so one missing key leaves
            // the numbered lists unchanged and makes the logged-out list plain black.
            final String[] spectrum1Values = jsonObject.getString("App.ColorBackground.Spectrum1").split("\\|");
            final String[] spectrum2Values = jsonObject.getString("App.ColorBackground.Spectrum2").split("\\|");
            final String[] spectrum3Values = jsonObject.getString("App.ColorBackground.Spectrum3").split("\\|");
            final String[] spectrum4Values = jsonObject.getString("App.ColorBackground.Spectrum4").split("\\|");
            final String[] loggedOutValues = jsonObject.getString("App.ColorBackground.LoggedOut").split("\\|");
            this.spectrum1 = parseColors(spectrum1Values);
            this.spectrum2 = parseColors(spectrum2Values);
            this.spectrum3 = parseColors(spectrum3Values);
            this.spectrum4 = parseColors(spectrum4Values);
            this.loggedOutSpectrum = parseColors(loggedOutValues);
         }
         catch (JSONException e) {
            e.printStackTrace();
            this.loggedOutSpectrum = parseColors(new String[] { "0,0,0" });
         }
      }
      // Parsed colours are opaque, so they are never 0. Only the first load therefore sets the
      // start colour, and later loads keep the colour already on screen.
      if (this.currentColor == 0) {
         this.currentColor = this.loggedOutSpectrum[0];
      }
   }

   @Override
   public void onAnimationCancel(final Animator animator) {
   }

   @Override
   public void onAnimationEnd(final Animator animator) {
      // Reusing the current key advances to the next colour, so the cycle keeps going.
      this.handler.postDelayed(new Runnable() {
         @Override
         public void run() {
            SpectrumAnimator.this.selectSpectrum(SpectrumAnimator.this.currentKey);
         }
      }, 5000L);
   }

   @Override
   public void onAnimationRepeat(final Animator animator) {
   }

   @Override
   public void onAnimationStart(final Animator animator) {
   }

   @Override
   public void onAnimationUpdate(final ValueAnimator valueAnimator) {
      if (this.imageView != null) {
         // Reading the property by name returns the ARGB Integer produced by the evaluator for
         // this frame.
         this.imageView.setColorFilter((int)valueAnimator.getAnimatedValue("backgroundColor"), PorterDuff.Mode.OVERLAY);
      }
   }

   /**
    * The same key with a spectrum already set advances and wraps the index. A new key restarts at
    * index 0, and any key other than "1" to "4", or one whose colours the texts lack, uses the
    * logged-out spectrum. A null key throws in the switch. Each call replaces the running cycle.
    */
   public void selectSpectrum(final String key) {
      if (this.colorAnimator != null) {
         // The replaced fade ends without posting a step of its own.
         this.colorAnimator.removeListener(this);
         this.colorAnimator.cancel();
      }
      // Drops any pending five-second step, so only the cycle started by this call stays active.
      this.handler.removeCallbacksAndMessages(null);
      if (this.currentSpectrum != null && Objects.equals(this.currentKey, key)) {
         // With three colours, the index runs 0, 1, 2 and then wraps back to 0.
         if (++this.index >= this.currentSpectrum.length) {
            this.index = 0;
         }
      }
      else {
         this.currentKey = key;
         this.index = 0;
         switch (key) {
            default: {
               this.currentSpectrum = this.loggedOutSpectrum;
               break;
            }
            case "4": {
               this.currentSpectrum = this.spectrum4;
               break;
            }
            case "3": {
               this.currentSpectrum = this.spectrum3;
               break;
            }
            case "2": {
               this.currentSpectrum = this.spectrum2;
               break;
            }
            case "1": {
               this.currentSpectrum = this.spectrum1;
               break;
            }
         }
         if (this.currentSpectrum == null) {
            this.currentSpectrum = this.loggedOutSpectrum;
         }
      }
      this.animateColor(this.currentColor, this.currentSpectrum[this.index]);
   }
}
