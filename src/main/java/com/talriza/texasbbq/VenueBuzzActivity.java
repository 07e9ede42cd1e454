package com.talriza.texasbbq;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.talriza.texasbbq.types.BuzzItem;
import com.talriza.texasbbq.types.BuzzItemAdapter;
import com.talriza.texasbbq.types.BuzzVenue;

import drupal.interaction.DrupalInteractionActivity;

import java.util.ArrayList;

/**
 * Display list of buzz items for a given venue.
 */
public class VenueBuzzActivity extends ListActivity 
{	
	private BuzzVenue venue = null;
	private ArrayList<BuzzItem> buzz = null;
	private BuzzItemAdapter adapter = null;
	
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Button back;
		Button checkIn;
		ListView list;
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.venue_buzz);
		list = getListView();
		
		// Both extras must be present; "buzz" arrives as the serialized list that VenueActivity
		// put in the intent.
		this.venue = (BuzzVenue)this.getIntent().getExtras().get("venue");
		this.buzz = (ArrayList<BuzzItem>)this.getIntent().getExtras().get("buzz");
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				// by default, start comment activity for list row item
				// clicked on by the user
				BuzzItem b = adapter.getItem(position);
				
				// only display the comment activity for items
				// that don't come from Foursquare
				if(BuzzVenue.SOURCE_FOURSQUARE != b.getSource()) 
				{
					Intent i = new Intent(parent.getContext(), BuzzCommentsActivity.class);
					i.putExtra("item", b);
					VenueBuzzActivity.this.startActivity(i);
				}
			}
		});
		
		// The adapter wraps the received list in the order VenueActivity sorted it.
		adapter = new BuzzItemAdapter(this, R.layout.buzz_list_row, buzz);
		setListAdapter(adapter);
		
		// close activity and return to venue view
		back = (Button)findViewById(R.id.buttonBack);
		back.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				VenueBuzzActivity.this.finish();
			}
		});
		
		// launch check-in or login activity and pass currently
		// selected venue
		checkIn = (Button)findViewById(R.id.buttonCheckin);
		checkIn.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				Intent i;
				
				// Same check-in rule as the venue screen: logged-out users go to login first.
				if(BuzzApp.isUserLoggedIn()) {
					i = new Intent(VenueBuzzActivity.this, CheckInActivity.class);
					i.putExtra("venue", venue);
				} else {
					i = new Intent(VenueBuzzActivity.this, DrupalInteractionActivity.class);
					i.putExtra("action", "login");
				}
				
				VenueBuzzActivity.this.startActivity(i);
			}
		});	
	}
}
