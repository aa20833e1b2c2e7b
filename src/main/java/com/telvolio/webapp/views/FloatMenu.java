/*
 * Builds the floating button's popup menu as a vertical list of text rows, sized and styled by
 * NavMenuPopup.setUp.
 */
package com.telvolio.webapp.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvolio.webapp.modes.FloatMenuItem;

import java.util.List;

/** Menu of the floating button: one row per item; a click goes to the host's menuItemClick. */
public class FloatMenu extends PopupWindow {

    public FloatMenu(final Context context, List<FloatMenuItem> items) {
        super(context);
        // Each row is 44 dp tall, converted to pixels; at density 3 that is 132 px.
        int h = (int) (44 * context.getResources().getDisplayMetrics().density);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // A null item list gives an empty menu.
        if (items != null) {
            for (final FloatMenuItem item : items) {
                TextView row = new TextView(context);
                row.setText(item.getTitle());
                row.setTextColor(Color.DKGRAY);
                row.setGravity(Gravity.CENTER);
                // The context must implement MenuItemListener, since each click casts it.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MenuItemListener) context).menuItemClick(item);
                    }
                });
                list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
            }
        }
        // The menu is three fifths of the screen width: 648 px on a screen 1080 px wide.
        NavMenuPopup.setUp(this, list, context.getResources().getDisplayMetrics().widthPixels * 3 / 5);
    }
}
