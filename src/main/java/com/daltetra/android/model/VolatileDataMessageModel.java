/*
 * Gson-mapped message carrying a likes object under "Likes" and an array of comments under
 * "Comments"; either stays null when the JSON lacks its key.
 */
package com.daltetra.android.model;

import com.google.gson.annotations.SerializedName;

public class VolatileDataMessageModel {
    @SerializedName("Likes")
    private LikesModel likes;
    @SerializedName("Comments")
    private CommentModel[] comments;

    public VolatileDataMessageModel() {

    }
    public VolatileDataMessageModel(LikesModel likes, CommentModel[] comments) {

        this.likes = likes;
        this.comments = comments;
    }


    public LikesModel getLikes() {
        return likes;
    }

    public void setLikes(LikesModel likes) {
        this.likes = likes;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show up in this model.
     */
    public CommentModel[] getComments() {
        return comments;
    }

    public void setComments(CommentModel[] comments) {
        this.comments = comments;
    }
}
