/*
 * Suggests words for a text box from a fixed word list. The filter builds a ranked match list on
 * Filter's worker thread, and publishResults swaps that list in as the adapter's contents.
 * publishResults also sends the match count to an optional Handler. Count, items and row views all
 * come from the filtered list, so nothing is offered until a non-empty query has been filtered.
 */
package com.elvetra.libs.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * Autocomplete with custom word
 * **/
public class AutoCompleteAdapter extends ArrayAdapter implements Filterable {

    /**
     * Full word list searched by the filter; it is the same list object given to the constructor,
     * not a copy.
     */
    private ArrayList<String> allItems;
    /**
     * Current matches in rank order; null until the first publishResults, which getCount treats as
     * zero items.
     */
    private ArrayList<String> filteredItems;
    /**
     * Created lazily by getFilter and then reused, so every query runs through one filter
     * instance.
     */
    private AutoCompleteFilter autoCompleteFilter;
    /**
     * Optional; when set, it receives one message for each published result.
     */
    Handler updateHandler;

    /**
     * Constructor
     */
    public AutoCompleteAdapter(Context context, int resource,
            int textViewResourceId, List<String> objects, Handler updateHandler) {
        super(context, resource, textViewResourceId, objects);

        // The List is cast, so callers must pass an ArrayList; any other List type throws
        // ClassCastException here.
        allItems = (ArrayList<String>)objects;
        this.updateHandler = updateHandler;
    }

    public String getItemAt(int position) {
        // getCount is zero before any filtering has run, which also keeps the next line from
        // reading a null filteredItems.
        if (getCount() == 0) {
            return null;
        } else {
            // Positions past the end give null rather than throwing.
            if (filteredItems.size() <= position) {
                return null;
            } else {
                return filteredItems.get(position);
            }
        }
    }

    @Override
    public int getCount() {
        // Counts the filtered matches, not the list given to super, so a freshly built adapter
        // reports no items.
        return (filteredItems == null) ? 0 : filteredItems.size();
    }

    @Override
    public Filter getFilter() {
        if (autoCompleteFilter == null) {
            autoCompleteFilter = new AutoCompleteFilter();
        }
        return autoCompleteFilter;
    }

    @Override
    public Object getItem(int position) {
        // Routes the superclass's item lookups to the filtered list.
        return getItemAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter binds the row text from getItem, so each row shows the filtered entry at
        // that position.
        return super.getView(position, convertView, parent);
    }

    private class AutoCompleteFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // Only reached if allItems was never set; the search then falls back to the last
            // published matches.
            if (allItems == null) {
                synchronized (this) {
                    allItems = new ArrayList<String>(filteredItems);
                }
            }
            // A null or empty query yields no suggestions rather than the whole list.
            if (constraint == null || constraint.length() == 0) {
                synchronized (this) {
                    filterResults.values = new ArrayList<String>();
                    filterResults.count = 0;
                }
            } else {
                // Matching ignores case, because both the query and each item are lower-cased.
                String prefix = constraint.toString().toLowerCase();
                // Works on a copy so the removeAll below leaves allItems intact.
                ArrayList<String> itemList = new ArrayList<String>(allItems);
                ArrayList<String> newItemList = new ArrayList<String>();
                String item;

                // Look for items starting with query string
                for (int i = 0; i < itemList.size(); i++) {
                    item = itemList.get(i);
                    String itemLowerCase = item.toLowerCase();
                    if (itemLowerCase.startsWith(prefix)
                            || itemLowerCase.replace("\'", "").startsWith(
                                    prefix)) {
                        newItemList.add(item);
                    }
                }
                // Drops the first-pass matches, including all equal copies, so the contains pass
                // cannot add them a second time.
                itemList.removeAll(newItemList);
                // Add items containing query string
                for (int i = 0; i < itemList.size(); i++) {
                    item = itemList.get(i);
                    String itemLowerCase = item.toLowerCase();
                    if (itemLowerCase.contains(prefix)
                            || itemLowerCase.replace("\'", "").contains(prefix)) {
                        newItemList.add(item);
                    }
                }

                filterResults.values = newItemList;
                filterResults.count = newItemList.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                FilterResults filterResults) {
            // Runs on the UI thread; a null result still leaves an empty list, so getCount and
            // getItemAt stay valid.
            if (filterResults.values != null) {
                filteredItems = (ArrayList<String>) filterResults.values;
            } else {
                filteredItems = new ArrayList<String>();
            }
            if (updateHandler != null) {
                Message message = new Message();
                // The handler gets the new match count boxed as an Integer in obj, with the other
                // message fields left at their defaults.
                message.obj = new Integer(filteredItems.size());
                updateHandler.sendMessage(message);
            }
        }
    }
}
