/*
 * Lists CountryDetails rows showing country name and code, with a case-insensitive filter on the
 * name. objects keeps the full list and filterObjects the list on screen. Both start as the same
 * list. The Filter builds a new list of matches, and publishResults swaps it into filterObjects
 * and refreshes the view.
 */
package com.dormetor.app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dormetor.app.R;
import com.dormetor.app.data.types.CountryDetails;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class CountryListAdapter extends BaseAdapter implements Filterable {

    /**
     * Full list; the filter always reads from it, so each new constraint starts from every entry.
     */
    private List<CountryDetails> objects;
    /**
     * The list that getCount, getItem and getView read; publishResults replaces it.
     */
    private List<CountryDetails> filterObjects;
    private Context context;

    public CountryListAdapter(Context context, List<CountryDetails> objects) {
        this.context = context;
        this.objects = objects;
        this.filterObjects = objects;
    }

    @Override
    public int getCount() {
        return filterObjects != null ? filterObjects.size() : 0;
    }

    @Override
    public CountryDetails getItem(int position) {
        return filterObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        CountryViewHolder viewHolder;

        // A recycled row keeps its holder in the tag, so findViewById runs only when a row is
        // first inflated.
        if (rowView == null) {
            viewHolder = new CountryViewHolder();
            rowView = View.inflate(context, R.layout.list_item_country, null);
            viewHolder.country = (TextView) rowView.findViewById(R.id.tv);
            viewHolder.prefix = (TextView) rowView.findViewById(R.id.perfix);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (CountryViewHolder) rowView.getTag();
        }

        viewHolder.country.setText(getItem(position).getCountry());
        viewHolder.prefix.setText(getItem(position).getCountryCode());
        return rowView;
    }

    public class CountryViewHolder {
        TextView country;
        TextView prefix;
    }

    @Override
    public Filter getFilter() {

        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<CountryDetails> FilteredArray = new ArrayList<>();

                // The constraint must be non-null, since toString is called on it. Lowercasing
                // both sides makes the match case-insensitive: "GER" becomes "ger".
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < objects.size(); i++) {
                    CountryDetails dataNames = objects.get(i);
                    // Substring match: "an" keeps any country whose name contains "an" anywhere.
                    // Each country name must be non-null.
                    if (dataNames.getCountry().toLowerCase().contains(constraint.toString())) {
                        FilteredArray.add(dataNames);
                    }
                }
                // The last entry of the full list is always appended
                FilteredArray.add(objects.get(objects.size() - 1));

                // The count includes the appended last entry. With an empty full list,
                // objects.get(-1) throws before this line.
                results.count = FilteredArray.size();
                results.values = FilteredArray;
                // Logs the whole filtered list at error level on every filter run.
                Timber.e(FilteredArray.toString());

                return results;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // Filter runs performFiltering on a worker thread and publishResults on the UI
                // thread, so the list swap and notify happen on the UI thread.
                filterObjects = (List<CountryDetails>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
