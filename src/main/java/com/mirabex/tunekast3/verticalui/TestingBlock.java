/*
 * Shows one list line of buttons that throw runtime exceptions when tapped. createView builds that
 * line only for the testing content type and makes its height the button count times the per-line
 * height from the controller's calculations. createTestingItems adds the buttons and returns how
 * many it added. The block registers as an activity listener but does nothing on resume or pause.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

/**
 * 
 * Block with buttons that deliberately raise exceptions for testing.
 * 
 */
public class TestingBlock extends BlockItem implements VerticalUiController.ActivityListener {

	@Inject
	private VerticalUiController controller;
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private TestingHelper testingHelper;

	@Override
	public boolean isComplete() {
		// There is no data to load, so the block always reports itself complete.
		return true;
	}

	public void initialize(Context context) {
		super.initialize(context);
		controller.registerActivityListener(this);
	}

	@Override
	public VerticalItemView createView(VerticalViewFactory factory, BlockLine blockPosition) {
		VerticalItemView result = null;

		if (blockPosition.getViewContentType() == BlockTypes.TYPE_TESTING_BLOCK) {
			VerticalItemView view = new VerticalItemView(context);
			int count = createTestingItems(view);
			int lineHeight = controller.getCalculations().get(R.id.block_view_testing_line_id, CalculationTypes.Height);
			// Two buttons with a line height of 120 give a view 240 high.
			int viewHeight = count * lineHeight;
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(controller.getCalculations().getScreenWidth(), viewHeight);
			view.setLayoutParams(params);
			view.initialize();
			view.setSize(controller.getCalculations().getScreenWidth(), viewHeight);
			result = view;
		}
		return result;
	}

	private int createTestingItems(VerticalItemView owner) {
		int items = 0;

		LinearLayout itemsOwner = new LinearLayout(context);
		itemsOwner.setOrientation(LinearLayout.VERTICAL);
		itemsOwner.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		owner.addView(itemsOwner);

		createTestingItem(itemsOwner, "Divide by zero", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Integer division by zero throws ArithmeticException when clicked, so the log
				// call after it is not reached.
				int c = 1 / 0;
				LogFactory.get().e(getClass(), "c=" + c);
			}
		});
		items++;

		createTestingItem(itemsOwner, "Null pointer", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object o = null;
				// Calling toString on the null reference throws NullPointerException when clicked.
				LogFactory.get().e(getClass(), o.toString());
			}
		});
		items++;

		// The count must match the buttons added, since createView derives the line height from
		// it.
		return items;
	}

	private void createTestingItem(LinearLayout owner, String title, View.OnClickListener listener) {
		Button textView = new Button(context);
		textView.setText(title);
		textView.setOnClickListener(listener);
		textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		textView.setGravity(Gravity.CENTER);
		// Each button is sized with the same calculation id that createView uses for the line
		// height.
		controller.getCalculations().setup(R.id.block_view_testing_line_id, textView);

		owner.addView(textView);
	}

	@Override
	public int getType() {
		return BlockTypes.TYPE_TESTING_BLOCK;
	}

	@Override
	public void onResume(Activity activity) {
	}

	@Override
	public void onPause(Activity activity) {
	}

}
