/*
 * Converts dp to pixels using the screen's vertical dpi over the 160 baseline, so 16 dp at 320
 * ydpi gives 32.
 */
package app.ui;

import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class DisplayUtils extends RecyclerView.ItemDecoration {
   public static int dpToPixels(final int dp, final View view) {
      return Math.round(dp * (view.getContext().getResources().getDisplayMetrics().ydpi / DisplayMetrics.DENSITY_DEFAULT));
   }
}
