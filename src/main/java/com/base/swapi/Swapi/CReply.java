/*
 * Holds one reply record: its text, the ids of its creator and swap, two date strings, the author,
 * a like flag and a like count. It can travel between screens as either Serializable or
 * Parcelable. writeToParcel and the Parcel constructor must handle the fields in exactly the same
 * order and types. CREATOR is what Android uses to rebuild instances from a Parcel.
 */
package com.base.swapi.Swapi;

import android.os.Parcel;
import android.os.Parcelable;

import com.base.swapi.connection.CUser;

import java.io.Serializable;

/**
 * Serializable as well, because EditSwapActivity reads it with getSerializableExtra; on that path
 * a non-null user must also be serializable.
 */
public class CReply implements Serializable, Parcelable {

    private int id, creatorID, swapiID;
    private String response, date, elapsedTime;
    private CUser user;
    private boolean liked;
    private int likes;

    public CReply() {
    }

    public CReply(int id, String response, int creatorID, int swapiID, String date, String elapsedTime, CUser user, boolean liked, int likes) {
        this.id = id;
        this.response = response;
        this.creatorID = creatorID;
        this.swapiID = swapiID;
        this.date = date;
        this.elapsedTime = elapsedTime;
        this.user = user;
        this.liked = liked;
        this.likes = likes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the Parcel layout: id, response, creatorID, swapiID, date, elapsedTime,
        // user, liked, likes. Changing it without changing CReply(Parcel) shifts every later read.
        dest.writeInt(this.id);
        dest.writeString(this.response);
        dest.writeInt(this.creatorID);
        dest.writeInt(this.swapiID);
        dest.writeString(this.date);
        dest.writeString(this.elapsedTime);
        // The user is written with its class name so the reader can rebuild it, which requires
        // CUser to be Parcelable; a null user is written as null.
        dest.writeParcelable(this.user, 0);
        // The boolean is stored as one byte, 1 for true and 0 for false; the reader treats any
        // non-zero byte as true.
        dest.writeByte(liked ? (byte) 1 : (byte) 0);
        dest.writeInt(this.likes);
    }

    protected CReply(Parcel in) {
        this.id = in.readInt();
        this.response = in.readString();
        this.creatorID = in.readInt();
        this.swapiID = in.readInt();
        this.date = in.readString();
        this.elapsedTime = in.readString();
        // CUser's class loader is passed so the Parcel can load that class when it rebuilds the
        // nested object.
        this.user = in.readParcelable(CUser.class.getClassLoader());
        this.liked = in.readByte() != 0;
        this.likes = in.readInt();
    }

    /**
     * Android looks up this public static field by name to create CReply objects and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<CReply> CREATOR = new Parcelable.Creator<CReply>() {
        public CReply createFromParcel(Parcel source) {
            return new CReply(source);
        }

        public CReply[] newArray(int size) {
            return new CReply[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public int getCreatorID() {
        return creatorID;
    }

    public void setCreatorID(int creatorID) {
        this.creatorID = creatorID;
    }

    public int getSwapiID() {
        return swapiID;
    }

    public void setSwapiID(int swapiID) {
        this.swapiID = swapiID;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(String elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public CUser getUser() {
        return user;
    }

    public void setUser(CUser user) {
        this.user = user;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public static Parcelable.Creator<CReply> getCREATOR() {
        return CREATOR;
    }
}
