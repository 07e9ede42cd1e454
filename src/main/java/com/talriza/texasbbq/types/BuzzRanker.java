/*
 * Maps a numeric rank to a badge drawable. It picks the largest threshold in ranks that the rank
 * reaches, looks up that threshold's drawable id in rankDrawables, and loads the drawable through
 * the application context's resources. rankDescriptions pairs each of the same drawable ids with a
 * display label.
 */
package com.talriza.texasbbq.types;

import android.graphics.drawable.Drawable;

import com.talriza.texasbbq.BuzzApp;
import com.talriza.texasbbq.R;

import java.util.HashMap;

public class BuzzRanker {
	/**
	 * Each threshold here has an entry in rankDrawables, so the lookup in getRankDrawable always
	 * finds an id for any threshold it selects.
	 */
	private static final Integer[] ranks = { 1, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 80, 90, 100, 200 };
	private static final HashMap<Integer, Integer> rankDrawables = new HashMap<Integer, Integer>() {{
		put(200, R.drawable.rank_oracle);
		put(100, R.drawable.rank_guru);
		put(90, R.drawable.rank_high_priest);
		put(80, R.drawable.rank_grand_master);
		put(65, R.drawable.rank_rib_wizard);
		put(60, R.drawable.rank_doctor_of_bbq);
		put(55, R.drawable.rank_connoisseur);
		put(50, R.drawable.rank_bbq_junkie);
		put(45, R.drawable.rank_bbq_addict);
		put(40, R.drawable.rank_bbq_fiend);
		put(35, R.drawable.rank_bbq_hound);
		put(30, R.drawable.rank_bbq_nut);
		put(25, R.drawable.rank_smoker);
		put(20, R.drawable.rank_meat_head);
		put(15, R.drawable.rank_pit_pundit);
		put(10, R.drawable.rank_serious_enthusiast);
		put(5, R.drawable.rank_enthusiast);
		put(1, R.drawable.rank_casual_enthusiast);
	}};
	/**
	 * Keyed by drawable resource id, not by threshold, so a label is found from the id that
	 * rankDrawables returns.
	 */
	private static final HashMap<Integer, String> rankDescriptions = new HashMap<Integer, String>() {{
		put(R.drawable.rank_oracle, "Oracle");
		put(R.drawable.rank_guru, "Guru");
		put(R.drawable.rank_high_priest, "High Priest");
		put(R.drawable.rank_grand_master, "Grand Master");
		put(R.drawable.rank_rib_wizard, "Rib Wizard");
		put(R.drawable.rank_doctor_of_bbq, "Doctor of BBQ");
		put(R.drawable.rank_connoisseur, "Connoisseur");
		put(R.drawable.rank_bbq_junkie, "BBQ Junkie");
		put(R.drawable.rank_bbq_addict, "BBQ Addict");
		put(R.drawable.rank_bbq_fiend, "BBQ Fiend");
		put(R.drawable.rank_bbq_hound, "BBQ Hound");
		put(R.drawable.rank_bbq_nut, "BBQ Nut");
		put(R.drawable.rank_smoker, "Smoker");
		put(R.drawable.rank_meat_head, "Meat Head");
		put(R.drawable.rank_pit_pundit, "Pit Pundit");
		put(R.drawable.rank_serious_enthusiast, "Serious Enthusiast");
		put(R.drawable.rank_enthusiast, "Enthusiast");
		put(R.drawable.rank_casual_enthusiast, "Casual Enthusiast");
	}};
	
	/**
	 * Scans every threshold and keeps the largest one not above rank, so the array's order does
	 * not matter. For example, rank 72 reaches 65 but not 80 and gets the Rib Wizard badge, rank
	 * 250 gets Oracle, and rank 0 or below matches nothing and returns null.
	 */
	public static Drawable getRankDrawable(int rank) {
		int current = 0;
		for(int i = 0; i < ranks.length; i++) {
			if(rank >= ranks[i] && ranks[i] > current) current = ranks[i];
		}
		return current == 0 ? null : BuzzApp.getContext().getResources().getDrawable(rankDrawables.get(current));
	}
}
