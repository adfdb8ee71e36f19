/*
 * Pairs a like count with the LikedByUser flag, mapped by Gson to the Count and LikedByUser keys;
 * setters let both values be changed in place.
 */
package com.daltetra.android.model;

import com.google.gson.annotations.SerializedName;

public class LikesModel {
    @SerializedName("Count")
    private int count;
    @SerializedName("LikedByUser")
    private boolean likedByUser;

    public LikesModel(int count, boolean likedByUser) {
        this.count = count;
        this.likedByUser = likedByUser;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isLikedByUser() {
        return likedByUser;
    }

    public void setLikedByUser(boolean likedByUser) {
        this.likedByUser = likedByUser;
    }
}
