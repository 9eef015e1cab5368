/*
 * Screen for running the in-app automated tests, listing each tester with a colour for its status.
 * onCreate wraps the injected TestingHelper in a TestingSequence and binds the sequence's test
 * list to a TestersListAdapter. When auto-testing is off it goes straight to SplashActivity and
 * closes itself; otherwise it appends the tests. The start button registers the sequence as the
 * helper's current tester and runs it. The list does not refresh on its own: it is refreshed by
 * the refresh button, in onResume and after each start or reset.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.test.tests.AdSyncDataTester;
import com.mirabex.tunekast3.test.utils.TestingSequence;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.google.inject.Inject;

import java.util.List;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class AutoTestActivity extends RoboActivity {

    @Inject
    private TestingHelper helper;

    @InjectView(R.id.results_list)
    private ListView listView;

    @InjectView(R.id.button_refrash)
    private Button refrashTestInfoButton;

    @InjectView(R.id.button_start)
    private Button startAppButton;

    @InjectView(R.id.button_start_test)
    private Button startTestButton;

    /**
     * Built in onCreate over the sequence's test list; every change to statuses or to the list
     * must be followed by notifyDataSetChanged to show up.
     */
    private TestersListAdapter adapter;

    /**
     * Holds the testers in run order and is shared with the helper as its current tester once the
     * tests start.
     */
    private TestingSequence testingSequence;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_test_layout);

        // Must exist before the adapter, which is built from its getTests() list.
        testingSequence = new TestingSequence(helper);
        adapter = new TestersListAdapter(this, R.layout.tester_list_item,
                R.id.testing_item_label, testingSequence.getTests());

        listView.setAdapter(adapter);


        // The first press only starts the tests. It then swaps in a listener that clears and
        // recreates the tests before each later run, so testers that already have a status are not
        // simply rerun.
        startTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTests();

                startTestButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetTests();
                        startTests();
                    }
                });
            }
        });

        startAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the app without closing this screen, so the results can be seen again on
                // return.
                startSplash(false);
            }
        });

        refrashTestInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.notifyDataSetChanged();
            }
        });

        // With auto-testing disabled the screen is skipped: a toast is shown, then Splash opens
        // and this activity finishes.
        if (!helper.isAutoTesting()) {
            CustomToast.showToast(this, "Auto testing Disabed - just open Splash");
            startSplash(true);
        } else {
            createTests();
            adapter.notifyDataSetChanged();
        }
    }

    private void startTests() {
        // The sequence is registered with the helper before it starts, so it is already current
        // when the first test runs.
        helper.setCurrentTester(testingSequence);
        testingSequence.startTest();
        adapter.notifyDataSetChanged();
    }

    private void resetTests() {
        // Clearing and then calling createTests gives new tester objects with fresh statuses
        // instead of reusing finished ones.
        testingSequence.clear();
        createTests();
        adapter.notifyDataSetChanged();
    }

    private void addTest(Tester tester) {
        testingSequence.appendTest(tester);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Statuses may have changed while another screen was in front, so the rows are redrawn on
        // every return.
        adapter.notifyDataSetChanged();
    }

    private void createTests() {
        // The debug feature is switched on before the tester is added.
        helper.switchFeature(TestingHelper.FEATURE_DEBUG, true);

        AdSyncDataTester adSyncDataTester = new AdSyncDataTester(helper, 1);
        // The tester is given this activity as its context.
        adSyncDataTester.setContext(this);
        addTest(adSyncDataTester);
    }

    private void startSplash(boolean closeTestingActivity) {
        Intent intent = new Intent();
        intent.setClass(this, SplashActivity.class);
        startActivity(intent);
        // Only the disabled-testing path in onCreate passes true; the start-app button keeps this
        // screen on the back stack.
        if (closeTestingActivity)
            finish();
    }

    /**
     * Rows show each tester's name over a background coloured by status; tapping the background
     * opens a dialog with the tester's description and result.
     */
    public static class TestersListAdapter extends ArrayAdapter<Tester> {

        /**
         * Fetched lazily on the first new row and reused for later rows.
         */
        private LayoutInflater layoutInflater;

        public TestersListAdapter(Context context, int resource,
                int textViewResourceId, List<Tester> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                if (layoutInflater == null)
                    layoutInflater = (LayoutInflater) getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.tester_list_item, null);
            }
            else
                view = convertView;

            // The Holder is kept in the row's tag, so the view lookups and the click listener are
            // set up once per row view and reused when the view is recycled.
            Holder holder = (Holder) view.getTag();
            if (holder == null) {
                holder = new Holder();
                holder.labelTextView = (TextView) view.findViewById(R.id.testing_item_label);
                holder.backgroundView = view.findViewById(R.id.testing_item_background);

                // The listener reads the holder from the clicked view's tag instead of capturing a
                // tester. A recycled row therefore shows the tester it is currently bound to,
                // because holder.tester is reassigned on every getView.
                holder.backgroundView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Holder holder = (Holder) v.getTag();
                        if (holder != null && holder.tester != null) {
                            showDislog(holder.tester);
                        }
                        else {
                            CustomToast.showToast(getContext(),
                                    "Fail to show information. No Tester");
                        }
                    }
                });
                view.setTag(holder);
                // The same holder goes on the background view because the click handler reads its
                // tag from that view.
                holder.backgroundView.setTag(holder);
            }

            // Rebound on every call because a recycled view may have shown a different position
            // before.
            Tester tester = getItem(position);
            int color = getColorForStatus(tester.getStatus());
            holder.backgroundView.setBackgroundColor(color);
            holder.labelTextView.setText(tester.getName());
            holder.tester = tester;

            return view;
        }

        /**
         * Maps the four tester statuses to fixed colours; any other value leaves the row white.
         */
        private int getColorForStatus(int status) {
            int color = Color.WHITE;
            switch (status) {
                case Tester.TesterStatus.FAIL:
                    color = Color.rgb(255, 95, 66);
                    break;
                case Tester.TesterStatus.SUCCESSFUL:
                    color = Color.rgb(122, 238, 45);
                    break;
                case Tester.TesterStatus.EXECUTE:
                    color = Color.rgb(251, 152, 32);
                    break;
                case Tester.TesterStatus.NOT_STARTED:
                    color = Color.rgb(255, 249, 132);
                    break;
            }
            return color;
        }

        private void showDislog(Tester tester) {
            if (tester != null) {
                // The message body has the description, then the status name, then the tester's
                // result text.
                StringBuilder builder = new StringBuilder()
                        .append("Description: \n")
                        .append(tester.getDescription())
                        .append("\n\nResult: ")
                        .append(Tester.TesterStatus.toString(tester.getStatus()))
                        .append("\n")
                        .append(tester.getResult());
                DialogUtils.showMessageBox(getContext(), tester.getName(), builder.toString());
            }
        }

        /**
         * Cached child views of one row, plus the tester currently shown in it.
         */
        private static class Holder {
            public View backgroundView;
            public TextView labelTextView;
            public Tester tester;
        }
    }
}
