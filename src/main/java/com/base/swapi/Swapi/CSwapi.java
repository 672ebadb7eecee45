/*
 * A Parcelable record of one post: ids and counts as ints, title, content and time texts as
 * strings, and the author as a nested CUser. writeToParcel flattens the fields and the Parcel
 * constructor, reached through CREATOR, rebuilds them in the same order; after construction the
 * fields are only read.
 */
package com.base.swapi.Swapi;

import android.os.Parcel;
import android.os.Parcelable;

import com.base.swapi.connection.CUser;

public class CSwapi implements Parcelable {

    private int id, replies, open, creator;
    private String title, content, created, elapsedTime;
    private CUser user;

    public CSwapi(int id, String title, String content, String created, String elapsedTime, int replies, int open, int creator, CUser user) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.created = created;
        this.elapsedTime = elapsedTime;
        this.replies = replies;
        this.open = open;
        this.creator = creator;
        this.user = user;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the parcel format: the Parcel constructor reads in exactly
        // this order, so a field added here must be read at the same position there.
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.content);
        dest.writeString(this.created);
        dest.writeString(this.elapsedTime);
        dest.writeInt(this.replies);
        dest.writeInt(this.open);
        dest.writeInt(this.creator);
        // writeParcelable records the user's class before its fields, and a null user is written
        // as null and read back as null.
        dest.writeParcelable(this.user, 0);
    }

    protected CSwapi(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.content = in.readString();
        this.created = in.readString();
        this.elapsedTime = in.readString();
        this.replies = in.readInt();
        this.open = in.readInt();
        this.creator = in.readInt();
        // CUser's class loader is passed so its CREATOR can be found when the nested object is
        // rebuilt.
        this.user = in.readParcelable(CUser.class.getClassLoader());
    }

    /**
     * Android looks up this static field by name to rebuild CSwapi objects and arrays from
     * parcels.
     */
    public static final Parcelable.Creator<CSwapi> CREATOR = new Parcelable.Creator<CSwapi>() {
        public CSwapi createFromParcel(Parcel source) {
            return new CSwapi(source);
        }

        public CSwapi[] newArray(int size) {
            return new CSwapi[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCreated() {
        return created;
    }

    public String getElapsedTime() {
        return elapsedTime;
    }

    public int getReplies() {
        return replies;
    }

    public int getCreator() {
        return creator;
    }

    public CUser getUser() {
        return user;
    }
}
