/*
 * Pages through an array of image URLs, giving each page a zoomable PhotoView and a progress bar
 * that stays visible while the bitmap loads through BitmapHelper's BitmapUtils. instantiateItem
 * adds the inflated layout to the pager and returns that same view as the page key.
 * isViewFromObject compares views by identity, and destroyItem removes the view by that key, so
 * all three methods depend on the view being the key.
 */
package com.garlalia.medical.patient.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lovebugs.image.PhotoView;

/**
 * 类名称：ViewPagerImageAdapter
 */
public class ViewPagerImageAdapter extends PagerAdapter {
	
	private final LayoutInflater inflater;
    private final Context mContext;
    private String[] mImageUrls = new String[0];  //加载网络图片

    public ViewPagerImageAdapter(Context context, String[] imageUrls) {
    	super();
        mContext = context;
        // Replaces the empty default array, and getCount reads its length.
        mImageUrls = imageUrls;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mImageUrls.length;
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
    	View imageLayout = inflater.inflate(R.layout.view_photo_item, null, false);
    	// PagerAdapter leaves adding the page view to the container to instantiateItem.
    	container.addView(imageLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final PhotoView photoView = (PhotoView) imageLayout.findViewById(R.id.view_photo_item_image);
        final ProgressBar progress = (ProgressBar) imageLayout.findViewById(R.id.view_photo_item_pro_bar);
        progress.setVisibility(View.VISIBLE);
        String url = mImageUrls[position];
        // The URL is stored as a tag so the load callback can check that the view still expects
        // this image.
        photoView.setTag(url);
        BitmapHelper.getBitmapUtils(mContext).display(photoView, url, new BitmapLoadCallBack<View>() {

			@Override
			public void onLoadCompleted(View container, String uri, Bitmap bitmap,
					BitmapDisplayConfig config, BitmapLoadFrom from) {
				progress.setVisibility(View.GONE);
				// The bitmap is applied only if the view's tag still equals the loaded URI.
				if(uri.equals(photoView.getTag())){
					photoView.setImageBitmap(bitmap);
				}
			}

			@Override
			public void onLoadFailed(View container, String uri, Drawable drawable) {
				// On failure only the spinner is hidden, and the photo view gets no new image.
				progress.setVisibility(View.GONE);
			}
		});
        return imageLayout;
    }
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
