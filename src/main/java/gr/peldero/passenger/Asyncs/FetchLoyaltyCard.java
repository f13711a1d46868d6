/*
 * Obtains a loyalty card file off the main thread through the StorageManager singleton, keyed by
 * memberId. It either downloads the file from the data argument or copies the given DocumentFile.
 * fetchCard may show a non-cancelable dialog, runs the work on a new single-thread executor, then
 * posts to the main looper to dismiss the dialog. That posted task reports success and, for
 * downloads, the bitmap via iFetchFile, which must be set before the work completes.
 */
package gr.peldero.passenger.Asyncs;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.documentfile.provider.DocumentFile;

import dmax.dialog.SpotsDialog;

import gr.peldero.passenger.enums.FileHandling;
import gr.peldero.passenger.utils.StorageManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FetchLoyaltyCard {

    /**
     * Held weakly so the pending work does not keep the activity alive. get() is dereferenced
     * without a check, so the activity must stay reachable until the callback runs.
     */
    private final WeakReference<Activity> activity;
    private final FileHandling fileHandling;
    private final int theme;
    private final String message;
    private final String memberId;
    public IFetchFile iFetchFile;
    /**
     * Stays null on the copy path. It is written on the worker thread and read on the main thread
     * only after handler.post.
     */
    private Bitmap bitmap;
    private AlertDialog dialog;
    private final boolean show_dialog;
    private final DocumentFile documentFile;

    public FetchLoyaltyCard(Activity activity, FileHandling fileHandling, int theme, DocumentFile documentFile,
                            String message, String memberId, boolean show_dialog) {
        this.activity = new WeakReference<>(activity);
        this.fileHandling = fileHandling;
        this.theme = theme;
        this.documentFile = documentFile;
        this.message = message;
        this.memberId = memberId;
        this.show_dialog = show_dialog;
    }

    public void fetchCard(String data) {

        if (show_dialog && !activity.get().isFinishing()) {
            dialog = new SpotsDialog(activity.get(), message, theme);
            dialog.setCancelable(false);
            dialog.show();
        }

        // Every call makes its own executor, so two fetchCard calls run on separate threads.
        Executor executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean fileHandled;

                // Any FileHandling value other than DOWNLOAD takes the copy path.
                if(fileHandling == FileHandling.DOWNLOAD) {
                    fileHandled = StorageManager.getInstance().downloadFile(activity.get(), data, memberId);
                    // Read straight after downloadFile from the same shared StorageManager
                    // instance that performed the download.
                    bitmap = StorageManager.getInstance().getBitmap();
                }
                else
                    fileHandled = StorageManager.getInstance().copyFile(activity.get(), documentFile, memberId);

                // Posting to the main looper keeps the dialog dismissal and the callback on the UI
                // thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An exception while dismissing is only printed, so the callback below
                        // still runs.
                        try {
                            if (show_dialog && !activity.get().isFinishing() && dialog != null && dialog.isShowing())
                                dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        iFetchFile.fetchFile(fileHandled, bitmap);
                    }
                });
            }
        });
    }

    public interface IFetchFile {
        void fetchFile(boolean fileHandled, Bitmap bitmap);
    }

}
