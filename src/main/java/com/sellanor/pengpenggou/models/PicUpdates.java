/*
 * Holds counters sent back by a server update check (duel, won-duel and comment numbers, an
 * updated level and a level index), parsed from JSON or set through chained setters that return
 * this object.
 */
package com.sellanor.pengpenggou.models;

import org.json.JSONException;
import org.json.JSONObject;

public class PicUpdates {
	private int duelsNumber;
	private int wonDuelsNumber;
	private int commentsNumber;
	private int levelUpdates;
	private int levelIndex;

	public PicUpdates() {
	}

	// constructor from a JSONObject
	public PicUpdates(JSONObject picUpdatesJson) {
		// A key missing from the JSON leaves its field at 0. A value that getInt cannot convert
		// throws JSONException, which is printed and skips the remaining keys. Note that the key
		// "updated_level" fills levelUpdates.
		try {
			if (picUpdatesJson.has("duels_number") == true)
				this.duelsNumber = picUpdatesJson.getInt("duels_number");
			if (picUpdatesJson.has("won_duels_number") == true)
				this.wonDuelsNumber = picUpdatesJson.getInt("won_duels_number");
			if (picUpdatesJson.has("comments_number") == true)
				this.commentsNumber = picUpdatesJson.getInt("comments_number");
			if (picUpdatesJson.has("updated_level") == true)
				this.levelUpdates = picUpdatesJson.getInt("updated_level");
			if (picUpdatesJson.has("level_index") == true)
				this.levelIndex = picUpdatesJson.getInt("level_index");	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//getters/other methods
	public int getDuelsNumber() {return duelsNumber;}

	public int getWonDuelsNumber() {return wonDuelsNumber;}

	public int getCommentsNumber() {return commentsNumber;}

	public int getLevelUpdates() {return levelUpdates;}
	
	public int getLevelIndex() {return levelIndex;}

	public PicUpdates setDuelsNumber(int duelsNumber) {this.duelsNumber=duelsNumber;return this;}

	public PicUpdates setWonDuelsNumber(int wonDuelsNumber) {this.wonDuelsNumber=wonDuelsNumber;return this;}

	public PicUpdates setCommentsNumber(int commentsNumber) {this.commentsNumber=commentsNumber;return this;}
	
	public PicUpdates setLevelUpdates(int levelUpdates) {this.levelUpdates=levelUpdates;return this;}
	
	public PicUpdates setLevelIndex(int levelIndex) {this.levelIndex=levelIndex;return this;}
}
