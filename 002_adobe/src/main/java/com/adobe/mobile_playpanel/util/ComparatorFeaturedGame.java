/*
 * Orders games by ascending rank. Rank 0 is mapped to Integer.MAX_VALUE, so unranked games sort
 * after every ranked one.
 */
package com.adobe.mobile_playpanel.util;

import com.adobe.core.model.Game;

import java.util.Comparator;

public class ComparatorFeaturedGame implements Comparator<Game> {

		@Override
		public int compare(Game game1, Game game2) {
	
			int rank1 = game1.getGame().getRank();
			int rank2 = game2.getGame().getRank();
			
			rank1 = rank1==0?Integer.MAX_VALUE:rank1;
			rank2 = rank2==0?Integer.MAX_VALUE:rank2;
			
			return rank1-rank2;
		}
	}
