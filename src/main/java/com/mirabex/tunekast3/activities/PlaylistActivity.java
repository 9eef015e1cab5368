/*
 * Shows a station playlist fetched from the URL in the "nxt_scrn_url" extra as a two-line list,
 * and opens the song info screen for a tapped row. onCreate wires the header, builds an adapter
 * that starts empty, and only then calls loadPlaylist, so rows appear only after the HTTP answer
 * fills the adapter. The progress indicator shown before the request is hidden on every outcome:
 * success, timeout or error. The adapter field is shared by the load callback, which fills it, and
 * the click listener, which reads the tapped item by position.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.PlaylistCell;
import com.mirabex.tunekast3.models.PlaylistItem;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.logging.LogFactory;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import roboguice.inject.InjectView;

/**
 * The station's playlist from the "nxt_scrn_url" extra, one row a song; a song with a next
 * screen url opens its song info.
 */
public class PlaylistActivity extends BaseAdActivity {

	@InjectView(R.id.header_back_button)
	private Button backButton;

	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;

	@InjectView(R.id.playlist_activity_list)
	private ListView listView;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	/**
	 * Starts empty in onCreate and is refilled on each successful load. The click listener
	 * resolves positions against it, so its order is the display order.
	 */
	private ArrayAdapter<PlaylistItem> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist_activity);

		titleTextView.setText(R.string.vui_playlist_title);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// simple_list_item_2 has two text views. The superclass fills text1 from the item's
		// toString, and getView then overwrites both views with the item's own lines, so toString
		// never decides what is shown.
		adapter = new ArrayAdapter<PlaylistItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1,
				new ArrayList<PlaylistItem>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				PlaylistItem item = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(item.getLine1());
				((TextView) view.findViewById(android.R.id.text2)).setText(item.getLine2());
				return view;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openSongInfo(adapter.getItem(position));
			}
		});

		// Called last, after the adapter and listeners exist, so the callback can fill a working
		// list as soon as the answer arrives.
		loadPlaylist(getIntent().getStringExtra("nxt_scrn_url"));
	}

	/**
	 * Uses the mirabexHttpUtils and handlerWrapper inherited from BaseAdActivity. The callbacks
	 * below update views directly.
	 */
	private void loadPlaylist(String url) {
		showIndicator(indicatorImageView);
		mirabexHttpUtils.getPlaylist(url, handlerWrapper, new DataCallback<Playlist>() {
			@Override
			public void onReady(Playlist playlist) {
				hideIndicator(indicatorImageView);
				// The server's page title replaces the default only when it is non-empty.
				// Otherwise the vui_playlist_title text set in onCreate stays.
				if (!TextUtils.isEmpty(playlist.getPageTitle())) {
					titleTextView.setText(playlist.getPageTitle());
				}
				// Cleared before adding, so a repeated load replaces the rows instead of appending
				// to them.
				adapter.clear();
				// The playlist comes in cells of three songs.
				for (PlaylistCell cell : playlist.getPlaylistCells()) {
					adapter.add(cell.getFirstPlaylistItem());
					// The second and third slots may be null. For example, one full cell plus one
					// cell with only a first song gives four rows.
					if (cell.getSecondPlaylistItem() != null) {
						adapter.add(cell.getSecondPlaylistItem());
					}
					if (cell.getThirdPlaylistItem() != null) {
						adapter.add(cell.getThirdPlaylistItem());
					}
				}
			}

			@Override
			public void onTimeout(SocketTimeoutException e) {
				// A timeout is handled exactly like any other failure.
				onError(e);
			}

			@Override
			public void onError(Exception e) {
				hideIndicator(indicatorImageView);
				LogFactory.get().e(PlaylistActivity.class, "Fail to load playlist", e);
				// The list keeps whatever rows it already had; the user sees only the connection
				// error message.
				DialogUtils.showMessageBox(PlaylistActivity.this, getString(R.string.connection_error));
			}
		});
	}

	private void openSongInfo(PlaylistItem item) {
		// A row without a next screen url does nothing when tapped.
		if (!TextUtils.isEmpty(item.getNextScreenUrl())) {
			Intent intent = new Intent();
			intent.putExtra("nxt_scrn_url", item.getNextScreenUrl());
			intent.setClass(this, SongInfoActivity.class);
			// Class and package are set so the intent stays inside this app;
			// MirabexAppUtils.openActivity then starts it.
			intent.setPackage(getPackageName());
			MirabexAppUtils.openActivity(this, SongInfoActivity.class, intent);
		}
	}
}
