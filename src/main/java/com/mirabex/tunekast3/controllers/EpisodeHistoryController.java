/*
 * Keeps per-episode playback positions in a history object and persists it through StorageDAO, as
 * a singleton registered with ObjectManager. Every method that reads or writes history is a no-op
 * or returns empty until initialize has run with RESTORE_BASE_ACTIVITY or ON_CREATE. dispose
 * resets the history and the flag so the next initialize loads it again.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.models.EpisodeHistoryItem;
import com.mirabex.tunekast3.models.EpisodeHistoryMaster;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Calendar;

import roboguice.RoboGuice;

@Singleton
public class EpisodeHistoryController implements ObjectManager.ManagedObject {

	public static int MAX_STORED_ITEMS = 200;
	
	@Inject
	private StorageDAO storageDAO;
	
	private EpisodeHistoryMaster history = new EpisodeHistoryMaster();
	
	private boolean initialized = false;

	private String currentPlayingEpisodeId;
	
	/**
	 * Only runs after initialize has set the flag; a null result from persistence is replaced with
	 * an empty history so later calls never see null.
	 */
	public void restore() {
		if (initialized) {
			history = storageDAO.restoreDataFromPersistence(EpisodeHistoryMaster.class);
			if (history == null) {
				history = new EpisodeHistoryMaster();
			}
		}
	}
	
	public void setCurrentPlayingEpisodeId(String episodeId) {
		currentPlayingEpisodeId = episodeId;
	}
	
	public String getCurrentPlayingEpisodeId() {
		return currentPlayingEpisodeId;
	}
	
	public void store() {
		if (initialized) {
			storageDAO.backupDataToPersistence(history);
		}
	}
	
	/**
	 * Returns -1 both when the episode has no entry and when the controller is not initialized.
	 */
	public int getEpsiodePosition(String episodeId) {
		EpisodeHistoryItem temItem = getByEpisodeIs(episodeId);
		if (temItem != null) {
			return temItem.getPlayPosition();
		} else {
			return -1;
		}
	}
	
	public EpisodeHistoryItem getByEpisodeIs(String episodeId) {
		EpisodeHistoryItem result = null;
		
		if (initialized) {
			result =  history.getByEpisode(episodeId);
		}
		
		return result;
	}
	
	public void savePositionForCurrentEpisode(int millis) {
		savePosition(currentPlayingEpisodeId, millis);
	}
	
	public void savePosition(String episodeId, int millis) {
		if (!initialized) {
			return;
		}
		
		// Position 0 is accepted; a negative position or an empty id is only logged, and nothing
		// is stored.
		if (!TextUtils.isEmpty(episodeId) && millis >= 0) {
			EpisodeHistoryItem temItem = getByEpisodeIs(episodeId);
			
			// An existing entry keeps its original saved time; only its position changes.
			if (temItem != null) { // item is already stored, just update its position
				temItem.setPlayPosition(millis);
			} else {
				EpisodeHistoryItem item = new EpisodeHistoryItem();
				item.setEpisodeId(episodeId);
				item.setPlayPosition(millis);
				item.setSavedTime(Calendar.getInstance().getTimeInMillis());
				
				// The boolean passed to addItem is true only when the newest stored entry has a
				// later saved time than now.
				if (history.size() < MAX_STORED_ITEMS) {
					
					if (history.size() > 0) {
						EpisodeHistoryItem lastItem = history.getItem(history.size() - 1);
						if (lastItem.getSavedTime() > item.getSavedTime()) {
							history.addItem(item, true);
						} else {
							history.addItem(item, false);
						}
					} else {
						history.addItem(item, false);
					}
					
				} else {
					// At the limit the entry at index 0 is removed before adding, so with 200
					// stored the count stays at 200.
					history.removeItem(0);
					EpisodeHistoryItem lastItem = history.getItem(history.size() - 1);
					if (lastItem.getSavedTime() > item.getSavedTime()) {
						history.addItem(item, true);
						history.sortByTime();
					} else {
						history.addItem(item, false);
					}
				}
			}
			// The whole history is persisted after every successful save.
			store();
		} else {
			LogFactory.get().e(EpisodeHistoryController.class, "Fail to save position. Empty episode Id, or invalid position");
		}
	}

	@Override
	public void initialize(Context context, int ctxType) {
		// Flag is set before restore because restore checks it, and members are injected first so
		// storageDAO is available; MAIN_ACTIVITY does nothing here.
		if (ctxType == ObjectManager.Initializer.RESTORE_BASE_ACTIVITY || ctxType == ObjectManager.Initializer.ON_CREATE) {
			if (!initialized) {
				this.initialized = true;
				RoboGuice.injectMembers(context.getApplicationContext(), this);
				restore();
			}
		}
	}
	
	@Override
	public void configure(Context context, Object config) {}
	
	/**
	 * Clears in-memory state only; nothing is written to persistence here.
	 */
	@Override
	public void dispose() {
		history = new EpisodeHistoryMaster();
		initialized = false;
	}
	
	@Override
	public int getName() {
		return ObjectManager.Names.EPISODE_HISTORY_CONTROLLER;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

}
