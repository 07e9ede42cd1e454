/*
 * Holds one leaderboard row for a user: name, title, check-in and place counts, and score, all
 * fixed at construction. Its only behavior puts the user's photo into an ImageView through
 * AsyncImageLoader, with the address taken from BuzzUser.getPhotoUrlForUserId and the bundled
 * avatar as the fallback.
 */
package com.talriza.texasbbq.types;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.talriza.texasbbq.BuzzApp;
import com.talriza.texasbbq.R;

public class BuzzLeaderboardItem {

    private String userId;
    private String userName;
    private String title;
    private int numberOfCheckIns;
    private int numberOfPlaces;
    private int score;

    public BuzzLeaderboardItem(String pUserId, String pUserName, int pNumberOfCheckIns,
                               int pNumberOfPlaces, int pScore, String pTitle) {
        this.userId = pUserId;
        this.userName = pUserName;
        this.numberOfCheckIns = pNumberOfCheckIns;
        this.numberOfPlaces = pNumberOfPlaces;
        this.score = pScore;
        this.title = pTitle;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public int getNumberOfCheckIns() {
        return numberOfCheckIns;
    }

    public int getNumberOfPlaces() {
        return numberOfPlaces;
    }

    public int getScore() {
        return score;
    }

    public String getTitle() {
        return title;
    }

    public void setPhotoToImageView(final ImageView view) {
        try {
            // Shows a cached drawable at once when loadDrawable returns one; otherwise the
            // callback sets the image later. Any exception is printed and the view is left
            // unchanged.
            Drawable cachedImage = AsyncImageLoader.getInstance().loadDrawable(BuzzUser.getPhotoUrlForUserId(userId), new AsyncImageLoader.ImageCallback() {
                @Override
                public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                    // If an image cannot be found, set it to the default user avatar.
                    if (imageDrawable == null) {
                        imageDrawable = BuzzApp.getContext().getResources().getDrawable(R.drawable.avatar);
                    }
                    view.setImageDrawable(imageDrawable);
                }
            });

            // If the image exists in the cache, show it right away.
            if (cachedImage != null) {
                view.setImageDrawable(cachedImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
