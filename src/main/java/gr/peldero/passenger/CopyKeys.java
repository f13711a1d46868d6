package gr.peldero.passenger;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the database bundled in the assets (client.db: tables bo_stathmoi and thena_stathmeyseis, read by
 * DatabaseClient) into the app's databases folder, when it is not there yet.
 */
public class CopyKeys {

    private static final String DB_NAME = "client.db";

    private final Context context;

    public CopyKeys(Context context) {
        this.context = context;
    }

    /**
     * @return true when the database is in place (copied now or before)
     */
    public boolean copyDataBase() {
        File dbFile = context.getDatabasePath(DB_NAME);
        // An existing file is kept as it is, even if the asset has changed.
        if (dbFile.exists())
            return true;

        File dir = dbFile.getParentFile();
        // FileOutputStream cannot create a missing databases folder, which is the case on a fresh
        // install.
        if (dir != null && !dir.exists())
            dir.mkdirs();

        try (InputStream in = context.getAssets().open(DB_NAME);
             OutputStream out = new FileOutputStream(dbFile)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0)
                out.write(buffer, 0, length);
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Drops a partly written file, so the next call does not take it for a complete
            // database.
            dbFile.delete();
            return false;
        }
    }
}
