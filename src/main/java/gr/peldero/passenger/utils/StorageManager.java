/*
 * Fetches a card image from the server by form POST and keeps it as a PNG in the app's external
 * files directory, named from the given id. The stored file can later be copied into a user-chosen
 * folder or, before Android M, into a public folder named after the app. downloadFile must run
 * first, so that copyFile and getBitmap(context, id) find the file. Each write passes the path to
 * the media scanner so the image is indexed. The single shared instance keeps the bitmap decoded
 * at the last download for getBitmap(); caught failures come back as false or null.
 */
package gr.peldero.passenger.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import gr.peldero.passenger.MainActivity;
import gr.peldero.passenger.OKHTTP.CookiesInterceptor_Receive;
import gr.peldero.passenger.OKHTTP.CookiesInterceptor_Send;
import gr.peldero.passenger.R;
import gr.peldero.passenger.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

public class StorageManager {

    private static final StorageManager ourInstance = new StorageManager();
    /**
     * Held in a field so the scanner callbacks can reach the connection; each indexImage call
     * replaces it.
     */
    private MediaScannerConnection mediaScannerConnection;
    /**
     * Bitmap decoded by the last postData run that got that far; null until then.
     */
    private Bitmap bitmap;

    public static StorageManager getInstance() {
        return ourInstance;
    }

    private StorageManager() {}

    public boolean downloadFile(@NonNull Context context, @NonNull String args, @NonNull String id) {

        boolean isSaved;
        // Only a Greek default locale gives el; any other language falls back to en.
        String lang = Locale.getDefault().getLanguage().equals("el") ? "el" : "en";

        try {
            // The lang pair is appended to the form body here; postData also appends it to the
            // URL.
            isSaved = postData(context, args + "&lang=" + lang, id);
        } catch (Exception e) {
            // Retry without the language parameter
            try {
                isSaved = postData(context, args, id);
            } catch (Exception e1) {
                isSaved = false;
            }
        }

        return isSaved;
    }

    public boolean copyFile(@NonNull Context context, @Nullable DocumentFile preferencesDir,
                                        @NonNull String id) {

        boolean isSaved = false;
        try {
            // Reads the file postData wrote for this id; if it does not exist, nothing is copied
            // and false is returned.
            File toRead = new File(context.getExternalFilesDir(null), "hellenic_train_card_" + id + ".png");

            if (toRead.exists()) {
                FileInputStream input = new FileInputStream(toRead);
                // Below API 23 the card goes to public external storage; from API 23 on it goes
                // into the given DocumentFile folder. Both store methods close this input stream.
                isSaved = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                        ? storeCardInExternalStorage(context, input, id)
                        : storeCardInFolder(context, preferencesDir, input, id);
            }
        }  catch (NullPointerException | FileNotFoundException | SecurityException ignore) {}

        return isSaved;
    }

    private boolean postData(Context context, String args, String id) {

        boolean isSaved = false;
        String lang = Locale.getDefault().getLanguage().equals("el") ? "el" : "en";
        // The body is sent as raw url-encoded form bytes in UTF-8, so args must already be
        // key=value pairs joined by &.
        byte[] postData = args.getBytes(StandardCharsets.UTF_8);
        URL url;
        OkHttpClient client = new OkHttpClient();
        // A new client for each call, with both timeouts taken from Utils and cookie interceptors
        // on the outgoing and incoming side.
        client.setReadTimeout(Utils.CONN_READ_TIMEOUT_MSECs, TimeUnit.MILLISECONDS);
        client.setConnectTimeout(Utils.CONNECTION_TIMEOUT_MSECs, TimeUnit.MILLISECONDS);
        client.interceptors().add(new CookiesInterceptor_Send());
        client.interceptors().add(new CookiesInterceptor_Receive());

        try {

            url = new URL(MainActivity.MAIN_URL + "&lang=" + lang);
            Response response = client.newCall(new Request.Builder().url(url)
                    .post(RequestBody.create(MediaType
                            .parse("application/x-www-form-urlencoded; charset=UTF-8"), postData)).build()).execute();
            InputStream input = response.body().byteStream();
            File toStore = new File(context.getExternalFilesDir(null), "hellenic_train_card_" + id + ".png");

            // Any earlier card for this id is removed before the new body is written.
            if (toStore.exists()) {
                toStore.delete();
            }

            FileOutputStream output = new FileOutputStream(toStore);
            byte[] buffer = new byte[1024];
            int read;
            // Copies the response body in 1024-byte chunks until read returns -1 at end of stream.
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }

            // The stored file is decoded here and kept in the field that getBitmap() returns.
            bitmap = getBitmap(toStore);

            output.flush();
            output.close();
            input.close();
            indexImage(context, toStore.getPath());

            // The body is written and indexed whatever the status, but only an HTTP 200 makes the
            // result true.
            if (response.code() == 200) {
                isSaved = true;
            }

        }catch(Exception ignore){}

        return isSaved;
    }

    private boolean storeCardInFolder(Context context, @Nullable DocumentFile folder,
                                      InputStream input, String id) {

        boolean isSaved = false;
        OutputStream output = null;

        try {
            DocumentFile cardFile = null;

            // A file is created only in an existing folder. Otherwise cardFile stays null, getUri
            // below throws NullPointerException, and the catch turns that into false.
            if (folder != null && folder.exists()) {
                cardFile = folder.createFile("image/png", "hellenic_train_card_" + id + ".png");
            }

            output = context.getContentResolver().openOutputStream(cardFile.getUri());
            // The source is decoded and re-encoded as PNG, which is lossless, so the quality value
            // 100 has no effect.
            Bitmap image = BitmapFactory.decodeStream(input);
            boolean compress = image.compress(Bitmap.CompressFormat.PNG, 100, output);
            output.flush();
            indexImage(context, cardFile.getUri().getPath());

            if (compress)
                isSaved = true;
        } catch (IOException | NullPointerException ignore) {
        } finally {
            // Both streams are closed whether or not saving worked, including the input stream
            // passed in by copyFile.
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
        }

        return isSaved;
    }

    private boolean storeCardInExternalStorage(Context context, InputStream input, String id) {

        boolean isSaved = false;
        OutputStream output = null;

        try {
            // Stays empty when storage is not mounted or the app folder cannot be made; the root
            // of external storage is then used instead.
            String pathName = "";
            File dirToSave = new File(Environment.getExternalStorageDirectory(),
                    context.getString(R.string.app_name));

            if (isExternalStorageWritable()) {
                if (dirToSave.exists() || dirToSave.mkdirs()) {
                    pathName = dirToSave.getPath();
                }
            }

            if (pathName.isEmpty()) {
                pathName = Environment.getExternalStorageDirectory().getPath();
            }

            File toStore = new File(pathName + IOUtils.DIR_SEPARATOR +
                    "hellenic_train_card_" + id + ".png");

            output = new FileOutputStream(toStore);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }

            output.flush();
            indexImage(context, toStore.getPath());
            // Reaching this line means every byte was copied, so the result is true without
            // checking the content.
            isSaved = true;
        } catch (NullPointerException | SecurityException | IOException ignore) {}
        finally {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
        }

        return isSaved;
    }

    /**
     * True only for the MEDIA_MOUNTED state, so read-only storage counts as not writable.
     */
    private boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * After connect, the connected callback scans the path as image/png, and the connection is
     * closed once that scan completes.
     */
    private void indexImage(Context context, String path) {
        mediaScannerConnection =
                new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                        mediaScannerConnection.scanFile(path, "image/png");
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        mediaScannerConnection.disconnect();
                    }
                });
        mediaScannerConnection.connect();
    }

    private Bitmap getBitmap(File file) {

        InputStream bis = null;
        Bitmap bitmap = null;

        try {
            if (file.exists()) {
                bis = new FileInputStream(file);
                bitmap = BitmapFactory.decodeStream(bis);
            }

            // When the file does not exist, bis is still null here; the NullPointerException is
            // caught and null is returned.
            bis.close();
        }
        catch (NullPointerException | SecurityException | IOException ignore) {
            IOUtils.closeQuietly(bis);
        }

        return bitmap;
    }

    /**
     * Decodes the stored card for this id from disk on each call, unlike getBitmap(), which
     * returns the bitmap kept from the last download.
     */
    public Bitmap getBitmap(@NonNull Context context, @NonNull String id) {

        try {
            File toRead = new File(context.getExternalFilesDir(null), "hellenic_train_card_" + id + ".png");

            if (toRead.exists()) {
                return getBitmap(toRead);
            }

        } catch (NullPointerException ignore) {}

        return null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
