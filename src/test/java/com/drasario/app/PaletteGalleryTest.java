/*
 * Checks which palettes the gallery shows for each subscription state. A subscriber sees all 12 in
 * a three-column grid and can open a full-image pager. A trial user sees the palettes of the trial
 * days so far, and a user with no subscription sees 3 samples on the offer screen. Opening the
 * gallery stores the newest palette id and the count seen in persistent preferences, which
 * assertLastSeen reads. The main menu's badge then drops to 0.
 */
package com.drasario.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drasario.app.compoundview.CustomScrollView;
import com.revenuecat.purchases.PeriodType;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.Test;

public class PaletteGalleryTest extends AppTestBase {

    @Test
    public void subscriberSeesEveryPaletteInAGridAndOpensOneFull() throws Exception {
        storeSessionOf("ann@example.com", "secret1");
        setPaid(PeriodType.NORMAL);
        launch();
        waitForScreen(MainFragment.class);
        click(R.id.gotoPaletteGallery);
        waitForScreen(PaletteGalleryFragment.class);
        JSONObject t = texts();
        // The "#" in the title becomes spectrum number 2, and the subtitle's placeholder becomes
        // that spectrum's description.
        assertEquals(t.getString("App.PaletteGallery.Title").replace("#", "2"), text(R.id.paletteGalleryTitle));
        assertEquals(t.getString("App.PaletteGallery.SubTitle").replace("{SpectrumDesc}", t.getString("App.SpectrumDesc.2")),
                text(R.id.paletteGallerySubTitle));
        assertEquals(View.GONE, view(R.id.paletteGalleryFreeTrialMessage).getVisibility());
        // Opening the gallery stores palette 12 as the newest seen and 12 as the count.
        assertLastSeen(12, 12);
        // Every palette is laid out in 3 columns, each loaded full size too.
        RecyclerView grid = view(R.id.paletteGalleryImages);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        waitUntil(() -> grid.getChildCount() == 12 && IntStream.range(0, 12).allMatch(i -> fullBitmap(grid, i) != null));
        // With 3 columns, positions 9, 10 and 11 make up the fourth row, so the first and last of
        // them share a top.
        assertEquals(grid.getChildAt(9).getTop(), grid.getChildAt(11).getTop());
        // A tap on palette 11 opens the pager at its full image, while palette 12's is still
        // loading; a tap on that hides it.
        ((ImageView) grid.getChildAt(11).findViewById(R.id.customGalleryImageFull)).setImageDrawable(null);
        grid.getChildAt(10).findViewById(R.id.customGalleryImage).performClick();
        idle();
        ViewPager pager = view(R.id.paletteGalleryViewPager);
        assertEquals(View.VISIBLE, view(R.id.paletteGalleryFullImageLayout).getVisibility());
        assertEquals(10, pager.getCurrentItem());
        // The pager page must hold the very bitmap loaded for grid position 10.
        ImageView page = pageShowing(pager, fullBitmap(grid, 10));
        page.performClick();
        idle();
        assertEquals(View.GONE, view(R.id.paletteGalleryFullImageLayout).getVisibility());
        // Scrolled to the bottom, the scroller calls its listener.
        CustomScrollView scroller = view(R.id.paletteGalleryScroller);
        AtomicInteger bottomReached = new AtomicInteger();
        scroller.setOnBottomReachedListener(bottomReached::incrementAndGet);
        scroller.scrollTo(0, 10);
        assertEquals(0, bottomReached.get());
        // The bottom is reached when the offset equals content height minus viewport height; 10
        // pixels down does not trigger it.
        scroller.scrollTo(0, scroller.getChildAt(0).getHeight() - scroller.getHeight());
        assertEquals(1, bottomReached.get());
    }

    @Test
    public void trialSeesThePalettesOfItsDaysSoFarAndNoSubscriptionTheSamples() throws Exception {
        storeSessionOf("ann@example.com", "secret1");
        // A trial started 2 days ago is on day 2 once paid, covering days 0 to 2, which give 6
        // palettes.
        session().edit().putString("trialStarted", daysAgo(2)).commit();
        launch();
        waitForScreen(FreeTrialFragment.class);
        // Without a subscription: the 3 samples of day 0.
        RecyclerView samples = view(R.id.freeTrialGalleryImages);
        assertEquals(3, samples.getAdapter().getItemCount());
        // On trial day 2: the palettes of days 0 to 2, all new to the main menu's badge.
        setPaid(PeriodType.TRIAL);
        launch();
        waitForScreen(MainFragment.class);
        waitPolling(() -> text(R.id.paletteGalleryQty).equals("6"));
        click(R.id.gotoPaletteGallery);
        waitForScreen(PaletteGalleryFragment.class);
        assertEquals(6, ((RecyclerView) view(R.id.paletteGalleryImages)).getAdapter().getItemCount());
        assertLastSeen(6, 6);
        JSONObject t = texts();
        assertEquals(t.getString("App.PaletteGallery.SubTitle.Trial"), text(R.id.paletteGallerySubTitle));
        assertEquals(t.getString("App.PaletteGallery.TrialNote").replace("#", "2"), text(R.id.paletteGalleryFreeTrialMessage));
        assertEquals(View.VISIBLE, view(R.id.paletteGalleryFreeTrialMessage).getVisibility());
        // Back on the main menu nothing is new.
        click(R.id.paletteGalleryReturnToHomeButton);
        waitForScreen(MainFragment.class);
        waitPolling(() -> text(R.id.paletteGalleryQty).equals("0"));
        assertEquals(View.GONE, view(R.id.paletteGalleryQty).getVisibility());
    }

    private void assertLastSeen(int id, int count) {
        // Persistent preferences live in a file named by a string resource, separate from the
        // session.
        SharedPreferences persistent = context.getSharedPreferences(context.getString(R.string.sharedPrefs_persistent), Context.MODE_PRIVATE);
        assertEquals(id, persistent.getInt("lastSeenPaletteId", 0));
        assertEquals(count, persistent.getInt("lastSeenPaletteCount", 0));
    }

    private static Bitmap fullBitmap(RecyclerView grid, int position) {
        Drawable full = ((ImageView) grid.getChildAt(position).findViewById(R.id.customGalleryImageFull)).getDrawable();
        // Null while the full image has not yet loaded as a bitmap.
        return full instanceof BitmapDrawable ? ((BitmapDrawable) full).getBitmap() : null;
    }

    private static ImageView pageShowing(ViewPager pager, Bitmap bitmap) {
        // Pages are created after the pager shows, so the test waits; bitmaps are matched by
        // identity, not content.
        waitUntil(() -> pager.getChildCount() > 0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = pager.getChildAt(i).findViewById(R.id.customGalleryImageFullIV);
            if (image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() == bitmap) {
                return image;
            }
        }
        throw new AssertionError("no page shows that palette");
    }
}
