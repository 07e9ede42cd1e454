/*
 * List adapter that shows venues as rows with name, city and state, distance and, for picks only,
 * a badge and a rating. It keeps original, the full list it was given, and venues, the list
 * currently shown, and both start as the same list object. The filter builds a new list from
 * original on a background thread, and publishResults swaps it into venues and notifies the view.
 * getCount, getItem and getView read venues rather than the superclass's storage, so those methods
 * follow the filtered list.
 */
package com.talriza.texasbbq.types;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talriza.texasbbq.BuzzApp;
import com.talriza.texasbbq.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BuzzVenueAdapter extends ArrayAdapter<BuzzVenue> {
	private final String TAG = "BuzzVenueAdapter";
	private ArrayList<BuzzVenue> venues;
	private ArrayList<BuzzVenue> original;
	private BuzzVenueFilter filter;
	
	public BuzzVenueAdapter(Context context, int textViewResourceId, ArrayList<BuzzVenue> items) {
		super(context, textViewResourceId, items);
        // Both fields point at the caller's list, so changes to that list show through both until
        // a filter result replaces venues.
        this.venues = items;
        this.original = items;
        this.filter = new BuzzVenueFilter();
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused as given. Otherwise find_list_row is inflated with no parent.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)BuzzApp.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.find_list_row, null);
        }
        // A position past the current list returns the row without binding it, so a recycled row
        // keeps its previous contents.
        if(position < venues.size()) {
	        BuzzVenue e = venues.get(position);
	        TextView tn = (TextView) v.findViewById(R.id.textName);
	        TextView tl = (TextView) v.findViewById(R.id.textLocation);
	        TextView tr = (TextView) v.findViewById(R.id.textRating);
	        TextView tv = (TextView) v.findViewById(R.id.textRatingValue);
	        TextView td = (TextView) v.findViewById(R.id.textDistance);
	        ImageView i = (ImageView) v.findViewById(R.id.imageTM);
	        // Two fixed decimals with at least one integer digit, e.g. 3.456 becomes "3.46" and
	        // 0.5 becomes "0.50".
	        DecimalFormat f = new DecimalFormat("#0.00");
	        
	        if (tn != null) tn.setText(e.getName());
	        if (tl != null) tl.setText(e.getCityState());
	        if (i != null) {
	        	// Rows are recycled, so visibility is set both ways each time. Otherwise a row
	        	// bound earlier for a pick would keep its badge for a non-pick.
	        	if(BuzzVenue.SOURCE_TM_PICK != e.getSource()) i.setVisibility(View.GONE);
	        	else i.setVisibility(View.VISIBLE);
	        }
	        if (tr != null) {
	        	if(BuzzVenue.SOURCE_TM_PICK != e.getSource()) tr.setVisibility(View.GONE);
	        	else tr.setVisibility(View.VISIBLE);
	        }
	        if (tv != null) {
	        	if(BuzzVenue.SOURCE_TM_PICK != e.getSource()) tv.setVisibility(View.GONE);
	        	else {
	        		tv.setVisibility(View.VISIBLE);
	        		tv.setText(f.format(e.getRating()));
	        	}
	        }
	        // Shows 0 as "0.00 miles" when updateDistance had no location.
	        if (td != null) td.setText(f.format(e.getDistance()) + " miles");
        }
        return v;
    }
	
	@Override
	public int getCount() {
		return venues == null ? 0 : venues.size();
	}
	
	@Override
	public BuzzVenue getItem(int position) {
		return venues == null ? null : venues.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The id is just the position, so the same venue gets a different id after filtering.
		return position;
	}
	
	@Override
	public Filter getFilter() {
		return filter;
	}

	private class BuzzVenueFilter extends Filter {
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The cast holds because performFiltering always stores an ArrayList, either a new one
			// or original itself.
			venues = (ArrayList<BuzzVenue>)results.values;
			notifyDataSetChanged();      
		}
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Runs on a background thread. Matches a case-insensitive substring of the name, so an
			// empty constraint matches every venue; a null one shows original itself.
			String filterSequence = constraint == null ? null : constraint.toString().toLowerCase();
			List<BuzzVenue> filteredList = new ArrayList<BuzzVenue>();
			if(filterSequence != null) {
				for(int i = 0; i < original.size(); i++) {
					BuzzVenue venue = original.get(i);
					if(venue.getName().toLowerCase().contains(filterSequence)) {
						filteredList.add(venue);
					}
				}
			} else {
				// Not a copy, so after a null constraint venues and original are the same list
				// again.
				filteredList = original;
			}
			FilterResults newFilterResults = new FilterResults();
			newFilterResults.count = filteredList.size();
			newFilterResults.values = filteredList;
			return newFilterResults;
		}
	}
}
