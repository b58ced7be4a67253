/*
 * Builds a vertical list from a menu resource. A PopupMenu, which is never shown, only inflates
 * the resource into a Menu, and the adapter reads that Menu by position. Row n shows the title of
 * menu item n, and a click on row n passes item n to the listener. The listener's boolean result
 * is not used.
 */
package app.widget.menu.sheet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.RecyclerItemClickSupport;

/**
 * Lists the items of a menu resource; a tap on one goes to the listener.
 */
public class MenuSheetView extends RecyclerView {
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public final Menu menu;

    public MenuSheetView(Context context, int menuRes, final OnMenuItemClickListener listener) {
        super(context);
        PopupMenu popupMenu = new PopupMenu(context, this);
        popupMenu.inflate(menuRes);
        menu = popupMenu.getMenu();
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new Adapter<ViewHolder>() {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
                // simple_list_item_1 is a single TextView, which is why onBindViewHolder can cast
                // itemView.
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(menu.getItem(position).getTitle());
            }

            @Override
            public int getItemCount() {
                // The count covers every item of the menu, so adapter positions map one to one
                // onto menu.getItem.
                return menu.size();
            }
        });
        RecyclerItemClickSupport.getOrCreate(this).setOnItemClickListener(new RecyclerItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                listener.onMenuItemClick(menu.getItem(position));
            }
        });
    }
}
