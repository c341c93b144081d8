/*
 * Represents either one diary entry or a date section header in the event list. isSection tells
 * the two apart. A header is built from a date alone, so its other fields keep their defaults.
 */
package custom.diary.tracker;

import java.util.ArrayList;
import java.util.Date;

public class Event {
    Date date;
    String title;
    String notes;
    int category;
    float quantity;
    String unit;
    /**
     * Set to 0 for an entry and 1 for a header. CustomFilter relies on this to keep and prune
     * headers.
     */
    int isSection;
    Boolean isOngoing;
    Date ongoingStartDate;
    ArrayList<Float> featuresValues;


    public Event (Date date, String title, String notes, float quantity, String unit, int category, ArrayList<Float> features)
    {
        this.date = date;
        this.title = title;
        this.notes = notes;
        this.quantity = quantity;
        this.unit = unit;
        this.category = category;
        this.isSection = 0;
        this.featuresValues = features;
    }

    /**
     * This builds a header: title, notes, unit and feature values stay null, and category and
     * quantity stay 0.
     */
    public Event (Date date)
    {
        this.date = date;
        this.isSection = 1;
    }

    public Date getDate() { return date; }
}
