/*
 * Holds one album dinner as read from a reply, plus a thumbnail cached on the client. Only the
 * note and the thumbnail can change after parsing; every other field is read-only here.
 */
package com.dravavan.dinnercall.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;

/**
 * a logged family dinner with its pictures, as the album shows it
 */
public class Dinner {
    /**
     * time is the dinner's length in seconds. number is the dinner's display number, while id is
     * what the note update sends. The album pads its grid with empty dinners whose id and
     * pictures stay null. thumbnail caches the first picture's thumbnail and is never read from
     * JSON.
     */
    private String id;
    private String number;
    private Date date;
    private int time;
    private int participants;
    private String note;
    private ArrayList<DinnerPictureModel> pictures;
    private transient Bitmap thumbnail;

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Date getDate() {
        return date;
    }

    public int getTime() {
        return time;
    }

    public int getParticipants() {
        return participants;
    }

    public String getNote() {
        return note;
    }

    /**
     * Changes only this object's note; nothing here sends the new value anywhere.
     */
    public void setNote(String note) {
        this.note = note;
    }

    public ArrayList<DinnerPictureModel> getPictures() {
        return pictures;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    /**
     * Stores the bitmap on this instance, so every holder of the same Dinner sees the cached
     * thumbnail.
     */
    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }
}
