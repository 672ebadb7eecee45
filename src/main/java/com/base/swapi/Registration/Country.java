/*
 * Holds one country's name, international name and numeric dial code, and lets it travel between
 * activities as a Parcelable. writeToParcel flattens the three fields, and CREATOR rebuilds a
 * Country by reading them back in the same order.
 */
package com.base.swapi.Registration;

import android.os.Parcel;
import android.os.Parcelable;

public class Country implements Parcelable {

    String country;
    String internationalName;
    int countryDialCode;

    /**
     * Leaves all fields at their defaults (null names, dial code 0). CREATOR uses this constructor
     * and then fills the fields through the setters.
     */
    public Country () {

    }

    public Country(String country, String internationalName, int countryDialCode) {
        this.country = country;
        this.internationalName = internationalName;
        this.countryDialCode = countryDialCode;
    }

    public void setCountry (String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public void setInternationalName(String intName) {
        this.internationalName = intName;
    }

    public String getInternationalName() {
        return internationalName;
    }

    public void setCountryDialCode (int countryDialCode){
        this.countryDialCode = countryDialCode;
    }

    public int getCountryDialCode (){
        return this.countryDialCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order is name, international name, then dial code. createFromParcel must read
        // in exactly this order, or the strings and the int land in the wrong fields.
        parcel.writeString(country);
        parcel.writeString(internationalName);
        parcel.writeInt(countryDialCode);
    }

    public static final Parcelable.Creator<Country> CREATOR
            = new Parcelable.Creator<Country>() {
        public Country createFromParcel(Parcel in) {
            Country mCountry = new Country();
            mCountry.setCountry(in.readString());
            mCountry.setInternationalName(in.readString());
            mCountry.setCountryDialCode(in.readInt());
            return mCountry;
        }
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
