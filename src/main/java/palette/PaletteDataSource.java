package palette;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drasario.app.R;
import com.revenuecat.purchases.PeriodType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.resource.ApiClient;
import app.school.GalleryAdapter;
import tasks.ApiRequestTask;

/**
 * The user's palettes from the API ({"Id", "Url", "Day"}). buildGalleryInfo decides which of them
 * the user sees: all of them with a NORMAL subscription, those of the trial days so far during the
 * trial, and the samples (day 0) without a subscription.
 */
public class PaletteDataSource {
    private final Context context;
    private final SharedPreferences sessionPrefs;
    private final SharedPreferences persistentPrefs;
    private Thread loader;
    // Null until the API has answered; a failed request counts as no palettes.
    private volatile JSONArray allPalettes;
    private volatile JSONArray palettes = new JSONArray();
    private PeriodType subscriptionType;
    private int daysSincePurchase;

    public PaletteDataSource(Context context) {
        this.context = context;
        sessionPrefs = context.getSharedPreferences(context.getString(R.string.sharedPrefs_session), Context.MODE_PRIVATE);
        persistentPrefs = context.getSharedPreferences(context.getString(R.string.sharedPrefs_persistent), Context.MODE_PRIVATE);
    }

    /**
     * Starts fetching the palettes, once.
     */
    public synchronized void load() {
        if (loader != null) {
            return;
        }
        loader = new Thread(() -> {
            String reply = new ApiRequestTask(new ApiClient(context), sessionPrefs, sessionPrefs.getString("token", ""), "GET")
                    .sendRequest(context.getString(R.string.apiUrl) + "/rpc/palette/getpalettes", null);
            synchronized (this) {
                try {
                    JSONArray fetched = new JSONArray(reply);
                    palettes = visiblePalettes(fetched);
                    allPalettes = fetched;
                } catch (JSONException e) {
                    allPalettes = new JSONArray();
                }
            }
        });
        loader.start();
    }

    public synchronized void buildGalleryInfo(Context context, PeriodType subscriptionType, int daysSincePurchase) throws JSONException {
        this.subscriptionType = subscriptionType;
        this.daysSincePurchase = daysSincePurchase;
        JSONArray all = allPalettes;
        // Until the palettes arrive, load applies these settings itself.
        if (all != null) {
            palettes = visiblePalettes(all);
        }
    }

    private JSONArray visiblePalettes(JSONArray all) throws JSONException {
        JSONArray visible = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject palette = all.getJSONObject(i);
            int day = palette.getInt("Day");
            boolean shown;
            if (subscriptionType == PeriodType.NORMAL) {
                shown = true;
            } else if (subscriptionType != null) {
                shown = day <= daysSincePurchase;
            } else {
                shown = day == 0;
            }
            if (shown) {
                visible.put(palette);
            }
        }
        return visible;
    }

    /**
     * The palettes the user sees, waiting for the API if they have not arrived yet.
     */
    public JSONArray getPalettes() {
        load();
        try {
            loader.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return palettes;
    }

    /**
     * Fills recyclerView with the palettes the user sees, in a grid of the given columns.
     */
    public void bindGallery(Context context, ViewGroup parent, RecyclerView recyclerView, int columns) {
        JSONArray shown = getPalettes();
        List<String> imageUrls = new ArrayList<>();
        for (int i = 0; i < shown.length(); i++) {
            imageUrls.add(shown.optJSONObject(i).optString("Url"));
        }
        recyclerView.setLayoutManager(new GridLayoutManager(context, columns));
        recyclerView.setAdapter(new GalleryAdapter(context, parent, recyclerView, imageUrls, columns));
    }

    /**
     * Records the newest palette the user has seen, so that the count only counts newer ones.
     */
    public void updateLastSeenPalette(Context context, int maxPaletteId, int paletteCount) {
        persistentPrefs.edit()
                .putInt("lastSeenPaletteId", maxPaletteId)
                .putInt("lastSeenPaletteCount", paletteCount)
                .apply();
    }

    /**
     * How many of the palettes the user sees are newer than the last one seen; -1 until the API
     * has answered.
     */
    public int getImageCount() {
        load();
        if (allPalettes == null) {
            return -1;
        }
        JSONArray shown = palettes;
        int lastSeen = persistentPrefs.getInt("lastSeenPaletteId", 0);
        int count = 0;
        for (int i = 0; i < shown.length(); i++) {
            if (shown.optJSONObject(i).optInt("Id") > lastSeen) {
                count++;
            }
        }
        return count;
    }
}
