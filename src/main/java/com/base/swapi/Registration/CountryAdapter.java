/*
 * Shows a list of countries, inflating one row per entry with the name, the international name and
 * the dial code prefixed by "+", and narrows that list by prefix search. The filter builds a new
 * list from the countries currently shown, and publishResults swaps that list in. countriesBackup
 * keeps the list given to the constructor, so resetList can bring every country back before a
 * wider search.
 */
package com.base.swapi.Registration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.base.swapi.R;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends BaseAdapter {

    Context context;
    List<Country> countries;
    List<Country> countriesBackup;
    Filter countryFilter;

    public CountryAdapter(Context context, List<Country> countries){
        this.context = context;
        this.countries = countries;
        // Both fields start as the same list object. Filtering only ever replaces the countries
        // reference, so this field keeps pointing at the original list.
        this.countriesBackup = countries;
    }

    /**
     * Only swaps the reference and notifies nothing; the view updates when a following filter call
     * publishes its results.
     */
    public void resetList(){
        //set list to original
        this.countries = countriesBackup;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listItemView;
        listItemView = inflater.inflate(R.layout.listview_countryitem, viewGroup,false);

        TextView countryTextView = (TextView) listItemView.findViewById(R.id.txtCountryName);
        TextView countryInternationalTextView = (TextView) listItemView.findViewById(R.id.txtCountryInternational);
        TextView countryCodeTextView = (TextView) listItemView.findViewById(R.id.txtCountryCode);

        countryTextView.setText(countries.get(i).getCountry());
        countryInternationalTextView.setText(countries.get(i).getInternationalName());
        // A dial code of 49 is shown as "+49". The activity's click handler strips the first
        // character to parse it back.
        countryCodeTextView.setText("+" + String.valueOf(countries.get(i).getCountryDialCode()));

        return listItemView;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    public Filter getFilter() {
        // Created once on first use and reused for every later query.
        if (countryFilter == null) {
            countryFilter = new CountryFilter();
        }

        return countryFilter;
    }


    private class CountryFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            List<Country> tmpList = null;

            // A null or empty query returns whatever countries holds at that moment, which is the
            // full list only after resetList.
            if (constraint != null && constraint.length() != 0) {
                tmpList = new ArrayList<Country>();

                // Searches countries, which may already be narrowed by an earlier query. Typing
                // "Ge" after "G" filters only the G results, which is why a shorter query needs
                // resetList first.
                for (Country c : countries) {
                    // keep countries whose name or international name starts with the search string
                    if (c.getCountry().toUpperCase().startsWith(constraint.toString().toUpperCase())
                            || c.getInternationalName().toUpperCase().startsWith(constraint.toString().toUpperCase()))                    {
                        tmpList.add(c);
                    }
                }
                filterResults.values = tmpList;
                filterResults.count = tmpList.size();
            } else {
                filterResults.values = countries;
                filterResults.count = countries.size();
            }

            return filterResults;
        }


            @Override
            protected void publishResults (CharSequence constraint, FilterResults results){

                // With no match, countries is left as it was and the view is only invalidated.
                if (results.count == 0) {
                    notifyDataSetInvalidated();
                } else {
                    countries = (List<Country>) results.values;
                    notifyDataSetChanged();
                }
            }
        }
}
