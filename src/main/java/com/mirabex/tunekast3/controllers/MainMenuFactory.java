/*
 * Turns the navigation control's menu items into pages of a three-by-three grid and maps taps back
 * to items. The constructor fixes the item list and the page count once. createPage lays out all
 * nine cells of any page and fills each real item's cell with its name and an image loaded
 * asynchronously. checkClick repeats the same margin and cell-size arithmetic on the current page
 * to find the tapped item, and both use getItem to turn a page and cell into a list index.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.atlas.MenuAtlasCache;
import com.mirabex.tunekast3.utils.calculations.MainMenuCalculations;
import com.axhive.cache.atlas.AtlasCache;

import java.util.List;

/**
 * Builds the main menu's pages: the navigation control's items without ads, nine a page in a 3 x 3
 * grid sized by MainMenuCalculations, each with its enabled image from the menu atlas. A tap on
 * an item broadcasts menuItemClicked with the item's name; an "empty" item is a blank cell.
 */
public class MainMenuFactory extends BaseViewSwitcherFactory {

	/**
	 * Nine cells in three columns gives three rows, which is the row limit checkClick tests
	 * against.
	 */
	private static final int ITEMS_ON_PAGE = 9;
	private static final int COLUMNS = 3;

	private List<MenuItem> items;
	private MenuAtlasCache menuAtlasCache;
	private MainMenuCalculations calculations;
	/**
	 * Bound to the main looper and handed to every atlas load made by createPage.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public MainMenuFactory(Context context, NavigationControl navigationControl, MenuAtlasCache menuAtlasCache,
						   MainMenuCalculations calculations) {
		this.context = context;
		this.items = navigationControl.getMenuItemsWithoutAd();
		this.menuAtlasCache = menuAtlasCache;
		this.calculations = calculations;
		// Rounds up, so 10 items give (10 + 8) / 9 = 2 pages, 9 give 1 and an empty list gives 0.
		pageQuantity = (items.size() + ITEMS_ON_PAGE - 1) / ITEMS_ON_PAGE;
	}

	private MenuItem getItem(int pageNo, int cell) {
		// Page 1, cell 0 maps to index 9; with 10 items, cell 1 maps to index 10, which is out of
		// range, so null comes back and the cell stays blank.
		int index = pageNo * ITEMS_ON_PAGE + cell;
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	@Override
	public View createPage(int pageNo) {
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout page = new LinearLayout(context);
		page.setOrientation(LinearLayout.VERTICAL);
		// The side and top padding are the same margins that checkClick subtracts from a tap, so
		// the two must change together.
		page.setPadding(calculations.getSidesMargin(), calculations.getContentMargin(), calculations.getSidesMargin(), 0);
		LinearLayout row = null;
		for (int cell = 0; cell < ITEMS_ON_PAGE; cell++) {
			// Starts a new row at cells 0, 3 and 6.
			if (cell % COLUMNS == 0) {
				row = new LinearLayout(context);
				page.addView(row, new LinearLayout.LayoutParams(calculations.getMenuWidth(), calculations.getItemHeight()));
			}
			// Inflated against the row without attaching, then added below with explicit item
			// sizes.
			View itemView = inflater.inflate(R.layout.main_menu_item, row, false);
			// Every cell gets a view, blank ones too, so cell positions always match the
			// arithmetic in checkClick.
			row.addView(itemView, new LinearLayout.LayoutParams(calculations.getItemWidth(), calculations.getItemHeight()));
			MenuItem item = getItem(pageNo, cell);
			// Null or "empty" items leave the inflated view without text or image.
			if (item == null || "empty".equals(item.getName())) {
				continue;
			}
			((TextView) itemView.findViewById(R.id.main_menu_item_name)).setText(item.getName());
			final ImageView imageView = (ImageView) itemView.findViewById(R.id.main_menu_item_image);
			// The image is requested at item width under the encoded enable URL, together with its
			// MD5; the callback may run after the page is built.
			menuAtlasCache.loadOrGetDrawable(item.getEnableUrl(), MirabexAppUtils.encodeParameter(item.getEnableUrl()),
					item.getEnableMd5(), calculations.getItemWidth(), null, true, null, new AtlasCache.LoadDrawableCallback() {
						@Override
						public void loaded(Drawable drawable, Object parameter) {
							// A load that yields no drawable shows the cache's empty drawable
							// instead.
							imageView.setImageDrawable(drawable == null ? menuAtlasCache.getEmptyDrawable() : drawable);
						}
					}, handler);
		}
		return page;
	}

	/**
	 * The cell under the tap, from the grid's margins and item sizes; a tap on a margin or on a
	 * blank cell does nothing.
	 */
	@Override
	public void checkClick(MotionEvent event) {
		// Tap coordinates are made relative to the grid's top-left corner.
		float x = event.getX() - calculations.getSidesMargin();
		float y = event.getY() - calculations.getContentMargin();
		int column = (int) (x / calculations.getItemWidth());
		int row = (int) (y / calculations.getItemHeight());
		// The x and y sign checks are needed because the int cast truncates toward zero: x = -10
		// with an item width of 100 would otherwise give column 0.
		if (x < 0 || y < 0 || column >= COLUMNS || row >= ITEMS_ON_PAGE / COLUMNS) {
			return;
		}
		// Row 1, column 2 is cell 5 of the page currently shown.
		MenuItem item = getItem(getCurrentPageNumber(), row * COLUMNS + column);
		if (item != null && !"empty".equals(item.getName())) {
			// The item's name travels as the broadcast's only extra.
			Intent intent = new Intent("com.mirabex.WDTKAM.menuItemClicked");
			intent.putExtra("com.mirabex.WDTKAM.menuItemExtras", item.getName());
			context.sendBroadcast(intent);
		}
	}

	/**
	 * The page count follows the navigation control's items.
	 */
	@Override
	public void setPageQuantity(int pageQuantity) {
	}
}
