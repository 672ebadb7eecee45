package com.base.swapi.Registration;

import android.content.Context;

import com.base.swapi.R;

import java.util.ArrayList;
import java.util.List;

public class CountryHelper {

    Context context;
    List <Country> countryList;
    String countryNameString;
    String countryInternationalString;

    public CountryHelper(Context context) {
        this.context = context;
    }

    /**
     * Each entry reads "<code> <name>[;<international name>]", e.g. "49 A;B" gives code 49, name
     * "A", international name "B".
     */
    public void init(){
        //read all countries from string-array
        String [] countries = context.getResources().getStringArray(R.array.countries);

        int countryCode;
        int buf;
        int space;

        countryList = new ArrayList<Country>();

        //read all countries from string-array
        for(int ax=0;ax<countries.length;ax++){

            buf = countries[ax].indexOf(";");
            space = countries[ax].indexOf(" ");

            //read country-code from each item
            countryCode = Integer.valueOf(countries[ax].substring(0,space));

            // The entry must contain a space after the code, or the substring above throws.
            if(buf < 0){
                //if no international name exists
                countryNameString = countries[ax].substring(space+1);
                // Empty rather than null, so the adapter's search can call toUpperCase on it.
                countryInternationalString = "";
            }else{
                //read both name infos
                countryNameString = countries[ax].substring(space+1,buf);
                countryInternationalString = countries[ax].substring(buf+1);
            }

            //pack country-information to object for later use
            Country bufCountry = new Country(countryNameString,countryInternationalString,countryCode);
            //add object to list for later use
            countryList.add(bufCountry);
        }
    }

    /**
     * Returns the first entry with that code, so a code shared by several entries always maps to
     * the earliest one.
     */
    public String findCountryNameByCode(int countryCode){

        for (Country c : countryList) {
            if(c.getCountryDialCode() == countryCode)
                return c.getCountry();
        }
        //country can't be found, no valid country-code
        return "Invalid code";
    }

    public List <Country> getCountries(){
        return countryList;
    }

}
