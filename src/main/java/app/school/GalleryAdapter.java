/*
 * Fills a grid of square image cells from a list of URL strings, sizing each cell from the screen
 * width and the column count. Each URL is loaded with Glide twice: center-cropped into the visible
 * thumbnail, and into a hidden full-size view in the same cell. Tapping a thumbnail builds a
 * FullImagePagerAdapter over the recycler's current children. It then turns the pager to the
 * tapped cell's adapter position and shows the full-image layout, both looked up under the parent
 * view.
 */
package app.school;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.drasario.app.R;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ImageViewHolder> {
    private final Context context;
    /**
     * Elements are cast to String in bindImage, so the list must hold URL strings.
     */
    private final List images;
    private final int columns;
    private final int spacing;
    private final int itemHeight;
    private final int itemWidth;
    private final ViewGroup parent;
    private final RecyclerView recyclerView;

    public GalleryAdapter(Context context, ViewGroup parent, RecyclerView recyclerView, List images, int columns) {
        this.context = context;
        this.parent = parent;
        this.recyclerView = recyclerView;
        this.images = images;
        this.columns = columns;

        float scale = parent.getResources().getDisplayMetrics().density;
        float screenWidthPx = context.getResources().getDisplayMetrics().widthPixels;
        float screenWidthDp = screenWidthPx / context.getResources().getDisplayMetrics().density;

        // Square cells: the screen width in dp, minus 7dp spacing per column, split evenly
        float cellSizeDp = (screenWidthDp - (7 * columns)) / columns;
        // Example: a 360dp wide screen, 3 columns and density 2.0 give a cell of (360 - 21) / 3 =
        // 113dp, so width and height are (int)226.5 = 226px and spacing is (int)14.5 = 14px.
        spacing = toPixelsFromInt(7, scale);
        itemHeight = toPixels(cellSizeDp, scale);
        itemWidth = toPixels(cellSizeDp, scale);
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel.
     */
    private static int toPixels(float value, float scale) {
        return (int)(value * scale + 0.5f);
    }

    private static int toPixelsFromInt(int value, float scale) {
        return (int)(value * scale + 0.5f);
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_gallery_image, parent, false);
        // Cells take the fixed square size from the constructor; with 14px spacing, a cell in
        // column 2 gets a 28px left margin and every cell a 28px top margin.
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemHeight);
        // The view type is the column index, so the left margin grows with the column
        params.setMargins(spacing * viewType, spacing * 2, 0, 0);
        view.setLayoutParams(params);
        return new ImageViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 3 columns, position 7 gives type 1. Separate types keep holders with
        // different margins from being reused across columns.
        return (position % columns);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        bindImage(holder, position);
    }

    public void bindImage(@NonNull GalleryAdapter.ImageViewHolder holder, int position) {
        String imageUrl = (String)images.get(position);

        RequestBuilder<Drawable> imageRequest = Glide.with(context).load(imageUrl);
        // The hidden full-size view gets the same URL, and it is the source FullImagePagerAdapter
        // reads its bitmaps from.
        imageRequest.centerCrop().into(holder.thumbnail);
        imageRequest.into(holder.fullImage);
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView fullImage;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);

            fullImage = itemView.findViewById(R.id.customGalleryImageFull);
            thumbnail = itemView.findViewById(R.id.customGalleryImage);
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewPager pager = parent.findViewById(R.id.paletteGalleryViewPager);
                    // A new pager adapter is built on each tap, from the recycler children
                    // attached at that moment.
                    pager.setAdapter(new FullImagePagerAdapter(context, recyclerView, parent));
                    pager.setCurrentItem(recyclerView.getChildAdapterPosition(itemView));
                    parent.findViewById(R.id.paletteGalleryFullImageLayout).setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
