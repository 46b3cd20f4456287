/*
 * Supplies icon views for whitelisted applications to an adapter view; each position's package
 * name is looked up through the package manager and the installed icon is shown. Only the count
 * and the views come from the list, since getItem and getItemId return fixed values.
 */
package com.calvilor.pledgepersonal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calvilor.domain.WhiteListApplication;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {
	private Context mContext;
	ArrayList<WhiteListApplication> apps;
    
	public ImageAdapter(Context c, ArrayList<WhiteListApplication> whiteListedApplications) {
        mContext = c;
        // The list is kept by reference, so getCount and getView read whatever it holds at layout
        // time.
        this.apps = whiteListedApplications;
	}

    public int getCount() {
        return apps.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // Crop, bounds and padding are set only on new views; a recycled convertView already has
        // them.
        if (convertView == null) {
            imageView = new ImageView(mContext);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP); 
            imageView.setPadding(4, 32, 4, 32);
        } else {
            imageView = (ImageView) convertView;
        }

        WhiteListApplication application = apps.get(position);
		PackageManager packageManager = mContext.getPackageManager();
		
		try {
			// If the package is not installed the drawable is cleared, so a reused view keeps no
			// icon of another application.
			imageView.setImageDrawable(packageManager.getApplicationIcon(application.packageName));
		} catch (PackageManager.NameNotFoundException e) {
			imageView.setImageDrawable(null);
		}
        return imageView;
    }

}
