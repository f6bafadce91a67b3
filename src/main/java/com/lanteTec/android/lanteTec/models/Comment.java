/*
 * Plain holder of one comment's fields, filled through setters; CommentsDialog reads the name,
 * date and text.
 */
package com.lanteTec.android.lanteTec.models;

/**
 * One comment of a test, as the comment_list answer gives it.
 */
public class Comment {
    /**
     * uid and image have setters but no getters, so nothing here reads them back.
     */
    private String uid, image, uname, postedOn, comment;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getPostedOn() {
        return postedOn;
    }

    public void setPostedOn(String postedOn) {
        this.postedOn = postedOn;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
