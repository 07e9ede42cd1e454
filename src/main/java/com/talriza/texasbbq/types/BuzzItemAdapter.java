/*
 * Binds BuzzItem objects to buzz_list_row views for a list and filters them by message text. It
 * keeps two references: original, the full list passed in, and buzz, the list currently shown.
 * getCount, getItem and getView read buzz in place of the superclass's list. The filter builds a
 * matching sublist on a worker thread, and publishResults swaps it into buzz and asks the list to
 * redraw.
 */
package com.talriza.texasbbq.types;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talriza.texasbbq.BuzzApp;
import com.talriza.texasbbq.R;

import java.util.ArrayList;
import java.util.List;

public class BuzzItemAdapter extends ArrayAdapter<BuzzItem> {
    private static final String TAG = BuzzItemAdapter.class.getSimpleName();

    private Filter filter = null;
	private ArrayList<BuzzItem> buzz = null;
	private ArrayList<BuzzItem> original = null;
	
	public BuzzItemAdapter(Context context, int textViewResourceId, ArrayList<BuzzItem> items) {
        super(context, textViewResourceId, items);
        this.buzz = items;
        // buzz and original begin as the same list, items; original keeps pointing at it after a
        // filter result replaces buzz.
        this.original = buzz;
        filter = new BuzzItemFilter();
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View v = convertView;
	    // position indexes buzz, so it must lie within the current filtered size.
	    BuzzItem b = buzz.get(position);

	    // A null entry returns convertView unchanged, which may be null.
	    if (b != null) {
	        LayoutInflater vi = (LayoutInflater)BuzzApp.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        v = vi.inflate(R.layout.buzz_list_row, null);

            LinearLayout layout = (LinearLayout) v.findViewById(R.id.layoutMain);
            TextView tn = (TextView) v.findViewById(R.id.textName);
	        TextView tr = (TextView) v.findViewById(R.id.textRank);
	        TextView tv = (TextView) v.findViewById(R.id.textVenue);
	        TextView tm = (TextView) v.findViewById(R.id.textMessage);
	        TextView td = (TextView) v.findViewById(R.id.textPostedDate);
	        TextView tc = (TextView) v.findViewById(R.id.textResponseCount);
            ImageView i = (ImageView) v.findViewById(R.id.imageProfile);

            // Foursquare items get the muted background even if they are comments; other
            // non-comment items keep the layout's own background.
            if (b.getSource() == BuzzVenue.SOURCE_FOURSQUARE && layout != null) {
                layout.setBackgroundDrawable(BuzzApp.getContext().getResources().getDrawable(R.drawable.rounded_rectangle_white_muted));
            } else if (b.isComment()) {
                layout.setBackgroundDrawable(BuzzApp.getContext().getResources().getDrawable(R.drawable.rounded_rectangle_blue));
            }

            if (tn != null) {
	            tn.setText(b.getUserName());
	        }
	        if (tr != null) {
	        	// BuzzItem stores a rank of null as an empty string, and an empty rank hides the
	        	// view so it takes no space in the row.
	        	if (b.getRank().equals("")) {
	        		tr.setVisibility(View.GONE);
	        	} else {
	        		tr.setVisibility(View.VISIBLE);
	        		tr.setText(b.getRank());
	        	}
	        }
	        if (tv != null) {
	            tv.setText(b.getVenueName());
	        }
	        if (tm != null) {
	            tm.setText(b.getMessage());
	        }
            if (i != null) {
                // Shows a cached photo at once, or fills the view when loading finishes.
                b.setPhotoToImageView(i);
            }
	        if (td != null) {
	        	td.setText(b.getPostedDateDifference());
	        }
	        if (tc != null) {
	        	// A zero count shows empty text; for example 0 gives nothing and 3 gives 3.
	        	tc.setText(((b.getResponseCount() > 0)?Integer.toString(b.getResponseCount()):""));
	        }
	    }
	    return v;
	}
	
	public int getCount() {
        return (buzz==null)?0:buzz.size();
    }

    public BuzzItem getItem(int position) {
        return (buzz==null)?null:buzz.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions in the current list, so the same item gets a different id after
        // filtering.
        return position;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
    
    private class BuzzItemFilter extends Filter {
        
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Log.i(TAG, "publishResults");
            
            // Runs on the UI thread. results.values is always an ArrayList from performFiltering,
            // either a new one or original itself, so the cast holds.
            buzz = (ArrayList<BuzzItem>)results.values;
            
            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Log.i(TAG, "performFiltering");
            // The match is a case-insensitive substring search on the message text. An empty or
            // null constraint shows original itself again, so later posts, deletes and refreshes
            // show.
            String s = constraint == null ? "" : constraint.toString().toLowerCase();
            List<BuzzItem> tempList = new ArrayList<BuzzItem>();

            if (s.length() > 0) {
                // Matching walks original, not buzz, so each new constraint filters the full list
                // rather than narrowing the previous result.
                for (int i = 0; i < original.size(); i++) {
                    BuzzItem b = original.get(i);
                    if (b.getMessage().toLowerCase().contains(s)) {
                        tempList.add(b);
                    }
                }
            } else {
                tempList = original;
            }
            
            FilterResults newFilterResults = new FilterResults();

            newFilterResults.count = tempList.size();
            newFilterResults.values = tempList;

            return newFilterResults;
        }
    }
}
