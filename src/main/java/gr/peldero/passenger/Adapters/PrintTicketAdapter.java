package gr.peldero.passenger.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.widget.RelativeLayout;

import gr.peldero.passenger.POJOS.ThePrintedPassbook;
import gr.peldero.passenger.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Prints one page per passbook. Each page is drawn from a snapshot of the on-screen ticket layout.
 */
public class PrintTicketAdapter extends PrintDocumentAdapter {

    private Context context;
    private int pageHeight;
    private int pageWidth;
    private RelativeLayout relativeLayout;
    private PdfDocument pdfDocument;
    private ArrayList<ThePrintedPassbook> thePrintedPassbooks;

    public PrintTicketAdapter(Context context, ArrayList<ThePrintedPassbook> thePrintedPassbooks, RelativeLayout relativeLayout) {
        this.context = context;
        this.thePrintedPassbooks = thePrintedPassbooks;
        this.relativeLayout = relativeLayout;
    }

    /**
     * Page size is converted from mils to points (times 72, divided by 1000), so 8268 mils becomes
     * 595 points. The PdfDocument made here is the one onWrite fills, so onLayout must run before
     * onWrite.
     */
    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback,
                         Bundle metadata) {

        // Create a new PdfDocument with the requested page attributes
        pdfDocument = new PrintedPdfDocument(context, newAttributes);

        // Get the pageheight updated
        pageHeight =
                newAttributes.getMediaSize().getHeightMils() * 72 / 1000;

        // Get the pagewidth updated
        pageWidth =
                newAttributes.getMediaSize().getWidthMils() * 72 / 1000;


        // Respond to cancellation request
        if (cancellationSignal.isCanceled() ) {
            callback.onLayoutCancelled();
            return;
        }


        // Compute the expected number of printed pages
        int pages = thePrintedPassbooks.size();

        // An empty list fails the layout. The file name uses only the first passbook.
        if (pages > 0) {
            ThePrintedPassbook thePrintedPassbook = thePrintedPassbooks.get(0);
            DateTimeFormatter dtf2 = DateTimeFormat.forPattern("yyyyMMdd");
            DateTimeFormatter dtf3 = DateTimeFormat.forPattern("dd MMMM yyyy");
            // The departure date must read as an 8-digit yyyyMMdd value, or parsing throws.
            LocalDate date = dtf2.parseLocalDate(String.valueOf(thePrintedPassbook.getDepartuteDate()));
            String webTicketId = thePrintedPassbook.getWebTicketId();
            String train = thePrintedPassbook.getTrain();
            String filename = context.getString(R.string.app_name_cap)
                    + " "
                    + webTicketId
                    + " "
                    + dtf3.print(date)
                    + " "
                    + train
                    + ".pdf";
            // Page count equals the number of passbooks.
            PrintDocumentInfo info = new PrintDocumentInfo
                    .Builder(filename)
                    .setContentType(PrintDocumentInfo
                            .CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pages)
                    .build();

            // Content layout reflow is complete
            callback.onLayoutFinished(info, true);
        } else {
            // Otherwise report an error to the print framework
            callback.onLayoutFailed("Nothing to print.");
        }
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {


        // Start a page for each selected printed passbook
        int size = thePrintedPassbooks.size();

        for (int i = 0; i < size; i++) {

            // Page numbers are 0-based, like PageRange, and page i is passbook i.
            if (pagesInRange(pageRanges, i)) {
                // Create the page
                PdfDocument.PageInfo pageInfo
                        = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i).create();
                // The page is started before the cancel check, so on cancel the document is closed
                // with a page open. The IllegalStateException that can raise is ignored.
                PdfDocument.Page page = pdfDocument.startPage(pageInfo);

                // Respond to cancellation request
                if (cancellationSignal.isCanceled()) {
                    try {
                        callback.onWriteCancelled();
                        pdfDocument.close();
                        pdfDocument = null;
                    } catch (IllegalStateException e) {
                        // ignore
                    }
                    return;
                }

                drawPage(page, i);
                // Rendering is complete, so page can be finalized.
                pdfDocument.finishPage(page);
            }
        }

        // Write PDF document to file
        try (FileOutputStream stream = new FileOutputStream(destination.getFileDescriptor())) {
            // Writes every page finished above.
            pdfDocument.writeTo(stream);
        } catch (IOException e) {
            callback.onWriteFailed(e.toString());
            return;
        }

        // Reports the requested ranges as written.
        callback.onWriteFinished(pageRanges);
    }

    /**
     * Checks if page is in range of pages to print
     */

    private boolean pagesInRange(PageRange[] pageRanges, int page) {

        for (PageRange pageRange : pageRanges) {
            // Both ends of a range are inclusive.
            if ((page >= pageRange.getStart()) &&
                    (page <= pageRange.getEnd()))
                return true;
        }
        return false;
    }

    /**
     * Draws a single printed passbook in a pdf document page
     * The printed passbook is taken from the relativeLayout in gui that contains the ticket view (that is why it starts at 0,0)
     */
    private void drawPage(PdfDocument.Page page, int i)
    {
        // The layout must already be measured. A zero width or height makes createBitmap throw.
        int w = relativeLayout.getWidth(); //width of full printed passbook view in gui
        int h = relativeLayout.getHeight(); //height of full printed passbook view in gui
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); //bitmap holding the printed passbook
        Canvas canvas = new Canvas(bm); //canvas that draws the view into the bitmap
        relativeLayout.draw(canvas);

        // Scale is 0.2 unless that leaves the image under 216 points wide. A 1080 px view gives
        // 216 and keeps 0.2, while a 720 px view gives 144 and switches to 0.3, which gives 216.
        float scale_factor = 0.2f;
        if(w * scale_factor < 216)
            scale_factor = 0.3f;

        // Scaled image height plus a 32-point gap. A 1600 px tall view at 0.2 gives 352, so the
        // two text lines sit at 368 and 384.
        int height = (int) (bm.getHeight() * scale_factor) + 32;
        Matrix m = new Matrix();
        m.preScale(scale_factor, scale_factor);

        Paint paint = new Paint();
        // Filtering smooths the downscaled bitmap.
        paint.setFilterBitmap(true);

        Canvas pageCanvas = page.getCanvas();
        pageCanvas.drawBitmap(bm, m, paint);

        paint.setColor(Color.BLACK);
        paint.setTextSize(8f);


        // 8-point text, 32 points from the left edge.
        pageCanvas.drawText(context.getString(R.string.printed_ticket_thank_you),  32, height+16, paint);
        pageCanvas.drawText(context.getString(R.string.printed_ticket_enjoy_the_ride),  32, height+32, paint);
    }

    /**
     * Starts a print job named from the app name and "ticket", with default print attributes.
     */
    public void printTicket() {
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        printManager.print(context.getString(R.string.app_name_cap)
                + " "
                + context.getString(R.string.ticket), this, null);
    }
}
