/*
 * Shows a swipeable full-screen set of gallery images by reusing bitmaps already loaded into the
 * hidden full-size image view inside each gallery cell. The constructor collects those hidden
 * views from the thumbnail container's current children, in child order. Each page copies the
 * bitmap of the view at its position. Tapping any page hides the full-image layout found under the
 * given parent view.
 */
package app.school;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.drasario.app.R;

import java.util.ArrayList;
import java.util.List;

public class FullImagePagerAdapter extends PagerAdapter {
    Context context;
    /**
     * One hidden full-size ImageView per thumbnail child, indexed by child order; getCount is its
     * size.
     */
    List images;
    LayoutInflater inflater;
    ViewGroup parentView;

    public FullImagePagerAdapter(Context context, ViewGroup thumbnails, ViewGroup parentView) {
        this.context = context;

        images = new ArrayList<ImageView>();

        // Only the children attached when the adapter is built are collected; later changes to the
        // container do not reach this list.
        for (int i = 0; i < thumbnails.getChildCount(); i++) {
            View child = thumbnails.getChildAt(i);
            // This is the hidden full image loaded by GalleryAdapter.
            ImageView fullImage = child.findViewById(R.id.customGalleryImageFull);
            images.add(fullImage);
        }

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.parentView = parentView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Page objects are the inflated roots, which must be LinearLayouts for this cast.
        container.removeView((LinearLayout) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // attachToRoot is false because instantiateItem adds the view itself below and returns
        // that same view as the page object, which isViewFromObject then matches by identity.
        View itemView = inflater.inflate(R.layout.custom_gallery_image_full, container, false);
        ImageView image = itemView.findViewById(R.id.customGalleryImageFullIV);
        // A full image still loading has no bitmap yet, and its page stays empty.
        Drawable drawable = ((ImageView)images.get(position)).getDrawable();
        if (drawable instanceof BitmapDrawable) {
            image.setImageBitmap(((BitmapDrawable) drawable).getBitmap());
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentView.findViewById(R.id.paletteGalleryFullImageLayout).setVisibility(View.GONE);
            }
        });
        container.addView(itemView);
        return itemView;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
