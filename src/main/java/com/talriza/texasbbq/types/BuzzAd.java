/*
 * Holds one banner ad: the image address, the address opened as its target, and an optional
 * decoded bitmap, which the two-argument constructor leaves null until setBitmap is called.
 */
package com.talriza.texasbbq.types;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talriza.texasbbq.BuzzApp;
import com.talriza.texasbbq.R;

public class BuzzAd {
    private String imageUrl = "";
    private String targetUrl = "";
    private Bitmap image = null;

    public BuzzAd(String imageUrl, String targetUrl) {
        this.imageUrl = imageUrl;
        this.targetUrl = targetUrl;
    }

    public BuzzAd(String imageUrl, String targetUrl, Bitmap image) {
        this.imageUrl = imageUrl;
        this.targetUrl = targetUrl;
        this.image = image;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getTargetUrl() {
        return this.targetUrl;
    }

    public Bitmap getBitmap() {
        return this.image;
    }

    public void setBitmap(Bitmap image) {
        this.image = image;
    }

    /**
     * Builds the fallback ad from bundled resources, with a null image address and the app banner
     * drawable already decoded, so it needs no download.
     */
    public static BuzzAd getDefaultAd() {
        BuzzAd buzzAd = new BuzzAd(null, BuzzApp.getContext().getString(R.string.uri_default_ad));
        buzzAd.setBitmap(BitmapFactory.decodeResource(BuzzApp.getContext().getResources(), R.drawable.app_banner));

        return buzzAd;
    }
}
