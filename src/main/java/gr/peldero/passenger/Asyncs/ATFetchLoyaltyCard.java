/*
 * Obtains a loyalty card file for a member through the StorageManager singleton, either by
 * downloading it from a URL or by copying it from a chosen document. An optional non-cancelable
 * progress dialog is shown while this runs. The result flag and, for downloads, the bitmap held by
 * the singleton are handed to the IFetchFile listener on the UI thread.
 */
package gr.peldero.passenger.Asyncs;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.documentfile.provider.DocumentFile;

import dmax.dialog.SpotsDialog;

import gr.peldero.passenger.enums.FileHandling;
import gr.peldero.passenger.utils.StorageManager;

import java.lang.ref.WeakReference;

public class ATFetchLoyaltyCard extends AsyncTask<String, Void, Boolean> {
    /**
     * Held weakly so the task does not keep the activity alive. It is dereferenced in onPreExecute
     * and onPostExecute when show_dialog is true, so the activity must still exist at those
     * points.
     */
    private final WeakReference<Activity> activity;
    private final FileHandling fileHandling;
    private final int theme;
    private final DocumentFile documentFile;
    private final String message;
    private final String memberId;
    private final boolean show_dialog;
    public IFetchFile iFetchFile;
    private AlertDialog dialog;
    private Bitmap bitmap;

    public ATFetchLoyaltyCard(Activity activity, FileHandling fileHandling, int theme, DocumentFile documentFile, String message, String memberId, boolean show_dialog) {
        this.activity = new WeakReference<>(activity);
        this.fileHandling = fileHandling;
        this.theme = theme;
        this.documentFile = documentFile;
        this.message = message;
        this.memberId = memberId;
        this.show_dialog = show_dialog;
    }

    @Override
    protected Boolean doInBackground(String... url) {
        // Any mode other than DOWNLOAD copies documentFile, and url[0] is used only for downloads.
        if (fileHandling == FileHandling.DOWNLOAD) {
            boolean success = StorageManager.getInstance().downloadFile(activity.get(), url[0], memberId);
            // The bitmap is read from the singleton right after the download, so in copy mode it
            // stays null.
            bitmap = StorageManager.getInstance().getBitmap();
            return success;
        } else {
            return StorageManager.getInstance().copyFile(activity.get(), documentFile, memberId);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (show_dialog && !activity.get().isFinishing()) {
            dialog = new SpotsDialog(activity.get(), this.message, theme);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        try {
            if (show_dialog && !activity.get().isFinishing()) {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // iFetchFile must be assigned before execute; it is called even if the dialog dismissal
        // threw.
        iFetchFile.fetchFile(result, bitmap);
    }

    public interface IFetchFile {
        void fetchFile(boolean result, Bitmap bitmap);
    }
}
