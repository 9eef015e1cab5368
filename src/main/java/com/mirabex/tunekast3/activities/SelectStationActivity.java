/*
 * Lists the stations passed in the launch intent and returns the user's choice to the caller
 * through the result code and the action of the result intent. Tapping a station row returns its
 * stationId with action select, the back button and system back return 0 with action back, and the
 * now button returns 0 with action now; each then closes the screen.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.utils.SelectMultistationParameters;
import com.mirabex.tunekast3.utils.StationListAdapter;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.ArrayList;

import roboguice.inject.InjectView;

/**
 * <p>
 * Activity where user can select a station for multistation player
 * </p>
 */

public class SelectStationActivity extends BaseAdActivity {

    @InjectView(R.id.select_station_back)
    private Button button_back;

    @InjectView(R.id.select_station_now)
    private Button button_now;

    @InjectView(R.id.select_station_list)
    ListView stationsList;

    @InjectView(R.id.select_station_label)
    private TextView mainLabel;
    
    @InjectView(R.id.admarvel_container)
    private RelativeLayout adMarvelContainer;

    @Inject
    @Named("podcasts_playlist")
    private AtlasCache atlasCache;

    private LayoutInflater inflater;

    private ArrayList<MultistationItem> items;

    /**
     * From the is_first extra; when true the now button is hidden, so only a station or back can
     * be chosen.
     */
    private boolean isFirst = false;

    @Inject
    private ImageLoader loader;
    
    @Inject
    private ImageDecoder decoder;    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_station_layout);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Intent intent = getIntent();
        // The launching intent must carry a SelectMultistationParameters extra under its simple
        // class name; its items feed the list.
        SelectMultistationParameters parameters = (SelectMultistationParameters) intent.getExtras()
                .getSerializable(SelectMultistationParameters.class.getSimpleName());
        isFirst = intent.getBooleanExtra("is_first", false);
        String title = intent.getStringExtra("name");
        mainLabel.setText(title);
        items = parameters.getItems();

        StationListAdapter adapter = new StationListAdapter(this, R.layout.select_station_item, items);
        // The adapter gets the handler, the inflater, a row click listener and the image cache;
        // the listener reads the ViewHolder stored as the clicked view's tag.
        adapter.setProperties(handlerWrapper, inflater, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StationListAdapter.ViewHolder h = (StationListAdapter.ViewHolder) v.getTag();
                // A view with no holder tag is ignored and the screen stays open.
                if (h != null) {
                    // The station id travels as the result code, so the caller reads it from the
                    // code, not from the intent.
                    setResult(h.stationId, new Intent("select"));
                    finish();
                }
            }
        }, atlasCache);
        stationsList.setAdapter(adapter);

        button_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Result code 0 with action back; the caller tells back from now only by the
                // intent action.
                setResult(0, new Intent("back"));
                finish();
            }
        });

        button_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(0, new Intent("now"));
                finish();
            }
        });

        if (isFirst) {
            button_now.setVisibility(View.GONE);
        } else {
            button_now.setVisibility(View.VISIBLE);
        }

        initializeAdBanner();
        
    }

    @Override
    public void onBackPressed() {
        // Same result as the back button, so both ways out report back.
        setResult(0, new Intent("back"));
        super.onBackPressed();
    }

}
