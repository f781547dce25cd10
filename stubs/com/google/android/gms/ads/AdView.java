// Stand-in for Google Mobile Ads' banner (not served): a plain black view of its AdSize's size.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private AdSize adSize = AdSize.BANNER;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Only logs the unit id here; the real AdView requests a banner and shows it.
     */
    public void loadAd(AdRequest request) {
        Log.d("AdView", "banner loaded for " + adUnitId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = adSize.width < 0 ? MeasureSpec.getSize(widthMeasureSpec) : (int) (adSize.width * density);
        setMeasuredDimension(width, (int) (adSize.height * density));
    }
}
