package com.base.swapi.Registration;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.base.swapi.R;

public class CountryActivity extends Activity {

    ListView listView;
    CountryAdapter countryAdapter;

    /**
     * Length of the previous search text, used to tell whether the query just got shorter.
     */
    int counter = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);

        //read all country-informations from String-Array
        CountryHelper countryHelper = new CountryHelper(this);
        countryHelper.init();

        //init listview and setup data
        listView = (ListView) findViewById(R.id.listCountrys);
        countryAdapter = new CountryAdapter(this, countryHelper.getCountries());
        listView.setAdapter(countryAdapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              //fetch selected item of listview
              // The country is rebuilt from the clicked row's text views because the adapter's
              // getItem yields null for every position.
              TextView txtCountryName = (TextView) view.findViewById(R.id.txtCountryName);
              TextView txtCountryInternational = (TextView) view.findViewById(R.id.txtCountryInternational);
              TextView txtDialCode = (TextView) view.findViewById(R.id.txtCountryCode);

              //determine country object from informations of clicked field
              String dialCodeSubstr = txtDialCode.getText().toString().substring(1);
              // The code view shows "+" before the number (set by CountryAdapter), so the first
              // character is dropped before parsing, e.g. "+49" gives 49.
              Country country = new Country(txtCountryName.getText().toString(), txtCountryInternational.getText().toString(), Integer.valueOf(dialCodeSubstr));

              //start activity for verifying number and pass on selected country
              Intent intent = new Intent(CountryActivity.this,VerifiyPhoneActivity.class);
              Bundle bundle = new Bundle();
              // The receiving activity has to read the country under this same "COUNTRY" key.
              bundle.putParcelable("COUNTRY",country);
              intent.putExtras(bundle);

              startActivity(intent);
          }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //inflate actionbar with searchbar
        getMenuInflater().inflate(R.menu.actionbar_selectcountry,menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // The filter searches the adapter's current, already narrowed list. When text is cleared
        // or shortened, e.g. "GE" to "G", the full list is restored first; otherwise "G" would
        // only search inside the "GE" results.
        SearchView.OnQueryTextListener textListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                //restore the full list when the search text was cleared or shortened
                if((newText.length() <= 0) || counter > newText.length() )
                    countryAdapter.resetList();
                // Stored after the comparison above so the next change is compared with this one.
                counter = newText.length(); //remember current search text length

                //filter listview by typing in search field
                countryAdapter.getFilter().filter(newText);               
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                countryAdapter.getFilter().filter(query);
                return true;
            }
        };
        searchView.setOnQueryTextListener(textListener);           
        return true;
    }
}
