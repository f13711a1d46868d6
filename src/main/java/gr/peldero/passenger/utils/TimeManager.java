/*
 * Compares card dates, given as yyyy-MM-dd strings in the default time zone, against today and
 * against a date kept in the default shared preferences under a caller-chosen tag. storeDateTime
 * writes that stored date, and shouldFetchCard reads it back to decide whether the card should be
 * fetched again.
 */
package gr.peldero.passenger.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeManager {

    public static final TimeManager ourInstance = new TimeManager();

    public static TimeManager getInstance() {
        return ourInstance;
    }

    private TimeManager() {}

    public boolean shouldFetchCard(@NonNull Context ctx, @NonNull String tag,
                                   @NonNull String lastIssuedCardDate) {

        // With nothing stored under the tag yet, a fetch is always requested.
        if (!isDateTimeStored(ctx, tag)) {
            return true;
        }

        DateTime lastIssuedDate = createDateTime(lastIssuedCardDate);
        DateTime storedDate = retrieveDateTime(ctx, tag);

        // Fetch only when the issue day is strictly later. A stored day D with issue day D+1 gives
        // true; both on D gives false. A tag holding an empty string gives null here, and so
        // false.
        return storedDate != null && lastIssuedDate.isAfter(storedDate);
    }

    public boolean hasCardExpired(@NonNull String cardExpiryDate) {
        // Today at midnight, so a card stays valid through its expiry day: expiry day D counts as
        // expired only from D+1 on.
        DateTime currentDate = createDateTime();
        DateTime cardExpirationDate = createDateTime(cardExpiryDate);
        return cardExpirationDate != null && currentDate.isAfter(cardExpirationDate);
    }

    private boolean isDateTimeStored(@NonNull Context ctx, @NonNull String tag) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        return preferences.contains(tag);
    }

    private DateTime createDateTime() {
        // Printing now as a date and parsing it back drops the time of day.
        DateTime now = DateTime.now(DateTimeZone.getDefault());
        DateTimeFormatter pattern = DateTimeFormat.forPattern("yyyy-MM-dd");
        String date = pattern.print(now);
        return pattern.parseDateTime(date);
    }

    private DateTime createDateTime(@NonNull String date) {
        DateTimeZone dateTimeZone = DateTimeZone.getDefault();
        DateTimeFormatter pattern = DateTimeFormat.forPattern("yyyy-MM-dd").withZone(dateTimeZone);
        // Parses to midnight of that day in the default zone; text not in yyyy-MM-dd form makes
        // parseDateTime throw IllegalArgumentException.
        return pattern.parseDateTime(date);
    }

    private DateTime retrieveDateTime(@NonNull Context ctx, @NonNull String tag) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        String date = preferences.getString(tag, "");

        if (!date.isEmpty()) {
            return createDateTime(date);
        }
        return null;
    }

    public void storeDateTime(@NonNull Context ctx, @NonNull String tag, @NonNull String date) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(tag, date);
        // apply writes to disk in the background, but the value is visible to later reads of these
        // preferences at once.
        edit.apply();
    }
}
