/*
 * A Parcelable user profile passed between screens: ids and an enabled flag as ints, names,
 * contact details, profile texts and counts as strings, a chat id kept as a string, and a location
 * with a distance text. The constructor fills everything except distance and the coordinates,
 * which start as null and 0.0 and are set later through setters. writeToParcel and the Parcel
 * constructor carry every field, those three included, in one fixed order.
 */
package com.base.swapi.connection;

import android.os.Parcel;
import android.os.Parcelable;

public class CUser implements Parcelable {

    private int id, enabled;
    /**
     * Counts and the chat id are kept as strings; ChatActivity parses the chat id with
     * Integer.valueOf.
     */
    private String firstname, surname, email, phone, city, avatarPath, quickbloxID, replyCount, postCount,
            date, job, originCity, education, interests, gender, residence, nickname, distance;
    /**
     * Left unset, these default to 0.0, so a user without a location points at 0,0, where
     * MapLocation would then open its camera.
     */
    private double latitude, longitude;

    public CUser(int id, String firstname, String surname, String email, String phone, String city, String avatarPath,
                 String quickbloxID, int enabled, String replyCount, String postCount, String date, String job,
                 String originCity, String education, String interests, String gender, String residence, String nickname) {
        this.id = id;
        this.firstname = firstname;
        this.surname = surname;
        this.email = email;
        this.phone = phone;
        this.city = city;
        this.avatarPath = avatarPath;
        this.quickbloxID = quickbloxID;
        this.enabled = enabled;
        this.replyCount = replyCount;
        this.postCount = postCount;
        this.date = date;
        this.job = job;
        this.originCity = originCity;
        this.education = education;
        this.interests = interests;
        this.gender = gender;
        this.residence = residence;
        this.nickname = nickname;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The 22 values are written in a fixed order that the Parcel constructor mirrors one for
        // one; an insertion or swap on one side only shifts every later field, e.g. a string would
        // be read as the next field.
        dest.writeInt(this.id);
        dest.writeString(this.firstname);
        dest.writeString(this.surname);
        dest.writeString(this.email);
        dest.writeString(this.phone);
        dest.writeString(this.city);
        dest.writeString(this.avatarPath);
        dest.writeString(this.quickbloxID);
        dest.writeInt(this.enabled);
        dest.writeString(this.replyCount);
        dest.writeString(this.postCount);
        dest.writeString(this.date);
        dest.writeString(this.job);
        dest.writeString(this.originCity);
        dest.writeString(this.education);
        dest.writeString(this.interests);
        dest.writeString(this.gender);
        dest.writeString(this.residence);
        dest.writeString(this.nickname);
        // Distance and coordinates come last, after the constructor's fields.
        dest.writeString(this.distance);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
    }

    /**
     * Must read the same types in the same order as writeToParcel.
     */
    protected CUser(Parcel in) {
        this.id = in.readInt();
        this.firstname = in.readString();
        this.surname = in.readString();
        this.email = in.readString();
        this.phone = in.readString();
        this.city = in.readString();
        this.avatarPath = in.readString();
        this.quickbloxID = in.readString();
        this.enabled = in.readInt();
        this.replyCount = in.readString();
        this.postCount = in.readString();
        this.date = in.readString();
        this.job = in.readString();
        this.originCity = in.readString();
        this.education = in.readString();
        this.interests = in.readString();
        this.gender = in.readString();
        this.residence = in.readString();
        this.nickname = in.readString();
        this.distance = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

    /**
     * Android finds this static field by name to rebuild CUser objects, such as those in ArrayList
     * extras.
     */
    public static final Parcelable.Creator<CUser> CREATOR = new Parcelable.Creator<CUser>() {
        public CUser createFromParcel(Parcel source) {
            return new CUser(source);
        }

        public CUser[] newArray(int size) {
            return new CUser[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getSurname() {
        return surname;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getCity() {
        return city;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    /**
     * The avatar path can change after construction.
     */
    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getQuickbloxID() {
        return quickbloxID;
    }

    public int getEnabled() {
        return enabled;
    }

    public String getReplyCount() {
        return replyCount;
    }

    public String getPostCount() {
        return postCount;
    }

    public String getDate() {
        return date;
    }

    public String getJob() {
        return job;
    }

    public String getOriginCity() {
        return originCity;
    }

    public String getEducation() {
        return education;
    }

    public String getInterests() {
        return interests;
    }

    public String getGender() {
        return gender;
    }

    public String getResidence() {
        return residence;
    }

    public String getNickname() {
        return nickname;
    }

    public String getDistance() {
        return distance;
    }

    /**
     * Distance is never set by the constructor and stays null until this is called.
     */
    public void setDistance(String distance) {
        this.distance = distance;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Set separately from construction, together with setLongitude.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
