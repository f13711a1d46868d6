package gr.peldero.passenger;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.gms.maps.model.LatLng;

import gr.peldero.passenger.POJOS.TheStations;

import java.util.ArrayList;

/**
 * Reads station data from client.db. onCreate and onUpgrade do nothing, so bo_stathmoi and
 * thena_stathmeyseis must already exist in that file.
 */
public class DatabaseClient extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    public DatabaseClient(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The name, factory and version arguments are ignored; the file is always client.db at
        // version 1.
        super(context, "client.db", null, DATABASE_VERSION);
    }

    /**
     * Returns all active station points for a given train between two stop numbers.
     *
     * @param train   the train number
     * @param stno1   the first stop number
     * @param stno2   the last stop number
     * @return all station points for a given train between two stop numbers
     */
    ArrayList<TheStations> getStops(String train, int stno1, int stno2) {
        ArrayList<TheStations> theStationsArrayList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        // Both stop bounds are inclusive, and only active stations are returned. The stop numbers
        // go into the SQL text while the train is bound. With no ORDER BY, rows come in SQLite's
        // own order.
        String sql = "SELECT distinct bo_stathmoi.stat AS station, bo_stathmoi.lat AS lat, bo_stathmoi.lon AS lon FROM bo_stathmoi JOIN thena_stathmeyseis ON bo_stathmoi.stat=thena_stathmeyseis.stat WHERE thena_stathmeyseis.treno=? AND bo_stathmoi.is_active=1 AND thena_stathmeyseis.stno>=" + stno1 + " AND thena_stathmeyseis.stno<=" + stno2;
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(train)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            theStationsArrayList.add(new TheStations(cursor.getString(cursor.getColumnIndex("station")), new LatLng(cursor.getDouble(cursor.getColumnIndex("lat")), cursor.getDouble(cursor.getColumnIndex("lon")))));
            cursor.moveToNext();
        }
        cursor.close();
        // The database is closed after each query, so every call reopens it.
        db.close();
        return theStationsArrayList;
    }

    /**
     * Returns the stop sequence number of a station on a given train.
     *
     * @param train     the train number
     * @param station   the station name
     * @return the stop sequence number of a station on a given train
     */
    int getStno(String train, String station) {
        // Stays 0 when the station is not on that train.
        int stno = 0;
        SQLiteDatabase db = getReadableDatabase();

        String sql = "SELECT stno FROM thena_stathmeyseis WHERE stat=? AND treno=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(station), String.valueOf(train)});
        cursor.moveToFirst();
        // If several rows match, the last row read wins.
        while (!cursor.isAfterLast()) {
            stno = cursor.getInt(cursor.getColumnIndex("stno"));
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return stno;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
