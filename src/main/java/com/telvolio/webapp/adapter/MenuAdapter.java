/*
 * Feeds a RecyclerView one centred text row per LayoutItem, styled by an optional text size, text
 * colour and divider colour. Row taps go to a listener, which is the Context passed in, cast to
 * MenuItemListener.
 */
package com.telvolio.webapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvolio.webapp.ke.R;
import com.telvolio.webapp.uiconfig.LayoutItem;
import com.telvolio.webapp.views.MenuItemListener;

import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

    private MenuItemListener listener;
    private Context context;
    private List<LayoutItem> items;
    private String textColor;
    private String backgroundColor;

    public MenuAdapter(Context context,List<LayoutItem> items,String textColor,String backgroundColor){
        this.context = context;
        this.items = items;
        // The context must implement MenuItemListener; otherwise the cast throws
        // ClassCastException during construction.
        listener = (MenuItemListener)context;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //实例化展示的view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.top_menu_item, parent, false);
        //实例化viewholder
        MenuViewHolder viewHolder = new MenuViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MenuViewHolder holder, int position) {
        //绑定数据
        final LayoutItem item = items.get(position);

        // An empty size keeps the layout default; a non-numeric size throws NumberFormatException.
        if(!TextUtils.isEmpty(item.getTextSize())){
            holder.title.setTextSize(Float.parseFloat(item.getTextSize()));
        }

        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
        // an unknown string.
        if(!TextUtils.isEmpty(textColor)){
            holder.title.setTextColor(Color.parseColor(textColor));
        }

        holder.title.setGravity(Gravity.CENTER);
        holder.title.setText(item.getTitle());
        // A new listener is set on each bind and captures this position's item, so a recycled row
        // reports the item it currently shows.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.menuItemClick(item);
                }
            }
        });

        // backgroundColor is applied only to the divider view, not to the row itself.
        if(!TextUtils.isEmpty(backgroundColor)){
            holder.divider.setBackgroundColor(Color.parseColor(backgroundColor));
        }

    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of throwing.
        return items == null ? 0 : items.size();
    }

    static class MenuViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        View divider;
        View container;

        public MenuViewHolder(View itemView) {
            super(itemView);
            // The title id comes from a different package's R class, while the divider and
            // container ids come from this app's R.
            title = (TextView) itemView.findViewById(com.momo.zxing.R.id.text);
            divider = itemView.findViewById(R.id.ivDivider);
            container = itemView.findViewById(R.id.rlView);
        }
    }

}
