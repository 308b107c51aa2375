/*
 * Row view for one ad that shows the app name, a description that can be folded away, and an icon
 * loaded through the shared image loader. The fold state lives on the entry, so bind and refresh
 * restore it when a recycled row is given another entry. Tapping the row opens the app if it is
 * installed. Otherwise it opens the app's store page and counts the visit in saved preferences
 * under the package name.
 */
package com.elvetra.libs.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elvetra.libs.R;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.common.ImageHelper;
import com.elvetra.libs.data.AppPrefs;
import com.elvetra.libs.entry.AdEntry;

public class AdItemView extends LinearLayout {
    TextView appNameView;
    TextView appDesView;
    ImageView logoView;
    ImageView narrowView;

    AdEntry entry;

    public AdItemView(Context context, AdEntry _entry) {
        super(context);
        View v = View.inflate(context, R.layout.ads_list_item, this);
        appNameView = (TextView) v.findViewById(R.id.appName);
        appDesView = (TextView) v.findViewById(R.id.appDes);
        logoView = (ImageView) v.findViewById(R.id.img_logo);
        narrowView = (ImageView) v.findViewById(R.id.img_narrow);
        narrowView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flipping the flag on the entry rather than in the view keeps the choice when the
                // row is later rebound.
                entry.setColapse(!entry.isColapse());
                refresh();
            }
        });
        bind(_entry);
        v.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (!CommonUtils.isPackageInstalled(getContext(), entry.getPack())) {
                    // The counter is keyed by the package name, and each tap while the app is not
                    // installed adds one, so a stored 2 becomes 3 before the store opens.
                    int viewSession = AppPrefs.loadInt(getContext(), entry.getPack());
                    viewSession++;
                    AppPrefs.saveInt(getContext(), entry.getPack(), viewSession);
                    CommonUtils.openPlayStoreById(getContext(), entry.getPack());
                } else {
                    CommonUtils.launchApp(getContext(), entry.getPack());
                }
            }
        });
    }

    void refresh() {
        if (entry.isColapse()) {
            narrowView.setImageResource(R.drawable.narrow_down);
            appDesView.setVisibility(View.GONE);
        } else {
            narrowView.setImageResource(R.drawable.narrow_up);
            appDesView.setVisibility(View.VISIBLE);
        }
    }

    public void bind(AdEntry _entry) {
        this.entry = _entry;
        refresh();
        appNameView.setText(entry.getAppname());
        appDesView.setText(entry.getDes());
        // Icon paths of length 0 or 1 are skipped, and no image is requested for them.
        if (entry.getIcon().length() > 1) {
            ImageLoader imageLoader = ImageHelper.getImageLoader(getContext(), true);
            if (imageLoader != null) {
                imageLoader.displayImage("http://download.lessons.example" + entry.getIcon(), logoView);
            }
        }
    }
}
