/*
 * Represents one buzz post or comment for display, holding its author, text, venue, rank and photo
 * address. Besides getters, it formats the post's age as relative text and loads the author photo
 * into an ImageView through AsyncImageLoader's cache and callback. It also supplies a comparator
 * that orders items newest first.
 */
package com.talriza.texasbbq.types;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.talriza.texasbbq.BuzzApp;
import com.talriza.texasbbq.R;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

public class BuzzItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String userName;
	private Date postedDate;
	private String message;
	private String userId;
	private int source;
	private int itemId;
	private int responseCount;
	private String venueId;
	private String venueName;
    private String rank;
    private String photoUrl;
    private boolean isComment;

	/**
	 *
	 * @param pUserName - buzz user's name
	 * @param pPostedDate - Date and time the buzz was posted
	 * @param pMessage - buzz text
	 * @param pUserId - User ID for the originating buzz user
	 * @param pSource - the source for the buzz item
	 * @param pUserRank - user's rank; the text "null" is stored as an empty string
	 */
	public BuzzItem(String pUserName, Date pPostedDate, String pMessage, String pUserId, 
			int pSource, int pItemId, int pResponseCount, String pVenueId, String pVenueName, String pUserRank,
            String pPhotoUrl, boolean pIsComment) {
		this.userName = pUserName;
		this.postedDate = pPostedDate;
		this.message = pMessage;
		this.userId = pUserId;
		this.source = pSource;
		this.itemId = pItemId;
		this.responseCount = pResponseCount;
		this.venueId = pVenueId;
        this.venueName = pVenueName;
        // pUserRank must not be null, because equals is called on it directly; the empty result is
        // what BuzzItemAdapter checks to hide the rank view.
        this.rank = pUserRank.equals("null") ? "" : pUserRank;
        this.photoUrl = pPhotoUrl;
        this.isComment = pIsComment;
	}
	
    public String getUserName() {
    	return this.userName;
    }
    
    public Date getPostedDate() {
    	return this.postedDate;
    }
    
    public String getPostedDateDifference() {
    	String diffString = "";
		Date now = new Date();
    	// postedDate must be non-null. Integer division truncates each unit: more than 24 whole
    	// hours shows days, so 30 hours gives 1 day ago; otherwise more than 60 whole minutes
    	// shows hours, so 90 minutes gives 1 hour ago and 24 hours 59 minutes gives 24 hours ago;
    	// exactly 60 minutes gives 60 minutes ago.
    	long temp = now.getTime() - this.postedDate.getTime();
	    
	    if (temp/(60*60*1000) > 24) {
	    	temp = temp/(24*60*60*1000);
	    	if (temp>1) {
	    		diffString =  temp + " days ago";
	    	} else {
	    		diffString =  temp + " day ago";
	    	}
	    } 
	    else {
	    	if (temp/(60*1000) > 60) {
	    		temp = (temp/(60*60*1000));
	    		if (temp>1) {
	    			diffString =  temp + " hours ago";
		    	} else {
		    		diffString =  temp + " hour ago";
		    	}
	    	} else {
	    		temp = temp/(60*1000);
	    		if (temp>1) {
	    			diffString =  temp + " minutes ago";
		    	} else {
		    		diffString =  temp + " minute ago";
		    	}
	    	}
	    	
	    		
	    }

    	return diffString;
    }
    
    public String getMessage() {
		return this.message;
	}
	
	public String getUserId() {
		return this.userId;
	}
	
	public int getSource() {
		return this.source;
	}
	
	public int getItemId() {
		return this.itemId;
	}
	
	public int getResponseCount() {
		return this.responseCount;
	}
	
	public String getVenueId() {
		return this.venueId;
	}
	
	public String getVenueName() {
		return this.venueName;
	}

    public String getRank() {
        return this.rank;
    }

    public String getPhotoUrl() {
        return this.photoUrl;
    }

    public boolean isComment() {
        return isComment;
    }

    public void setPhotoToImageView(final ImageView view) {
        try {
            // loadDrawable returns a cached drawable at once when it has one; otherwise the
            // callback sets the view later and uses the bundled avatar when loading yields null.
            Drawable cachedImage = AsyncImageLoader.getInstance().loadDrawable(photoUrl, new AsyncImageLoader.ImageCallback() {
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
            // Any exception from the loader is printed and the view is left as it was.
            e.printStackTrace();
        }
    }

	@Override
	public String toString(){
		// Returns the message, so any default text rendering of an item shows the post text.
		return this.message;
	}

	public static class DateComparator implements Comparator<BuzzItem>{
		@Override
		public int compare(BuzzItem object1, BuzzItem object2) {
			// Reverses the date order: an older object1 returns 1 and sorts after, so a sort gives
			// newest first; equal times return 0.
			if(object1.postedDate.getTime() < object2.postedDate.getTime()){
				return 1;
			}else if(object1.postedDate.getTime() > object2.postedDate.getTime()){
				return -1;
			}else{
				return 0;
			}
		}
	}
}
