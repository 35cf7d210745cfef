/*
 * Turns backend date strings into java.util.Date for Gson. It trims the text and then requires one
 * strict pattern to match every character, throwing a JsonParseException otherwise.
 */
package com.dravavan.dinnercall.helper;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * DateDeserializer - Reads the backend's dates for Gson (register it for Date.class).
 * <p>
 * Wire format, shared by every date the backend sends (Dinner.date, History.date, Meal.date and
 * FormattedOrder's pickup_time and current_store_time): a JSON string
 * {@code "yyyy-MM-dd HH:mm:ss"}, 24-hour clock, e.g. {@code "2016-05-14 18:30:00"}. It is local
 * wall time with no zone: it is read in the device's default time zone, so the fields show as
 * sent. A JSON null gives a null Date; any other text fails the parse with a JsonParseException.
 */
public class DateDeserializer implements JsonDeserializer<Date> {

    /*Date and time, the main wire format*/
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Parses a date string in the format described on the class.
     */
    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Trimming lets surrounding spaces pass; every other character must match the pattern.
        String text = json.getAsString().trim();

        Date date = parse(text, DATE_TIME_FORMAT);
        if (date == null)
            throw new JsonParseException("Unparseable date: \"" + text + "\"");
        return date;
    }

    // SimpleDateFormat is not thread-safe, so each parse makes its own. The whole text must match.
    private static Date parse(String text, String pattern) {
        // Locale.US keeps digit parsing the same whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Strict parsing rejects out-of-range fields such as "2016-02-30 10:00:00" instead of
        // rolling them over into the next month.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        // The parse must consume the whole text. "2016-05-14 18:30:00" stops at index 19, equal to
        // its length, and passes, while "2016-05-14 18:30:00Z" also stops at 19 but has length 20,
        // so it gives null.
        if (date == null || position.getIndex() != text.length())
            return null;
        return date;
    }
}
