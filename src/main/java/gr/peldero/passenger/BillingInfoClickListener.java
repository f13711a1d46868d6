/*
 * Forwards a click on the billing-info form to PaymentUtils.handleEnterBillingInfo. It captures
 * the country spinner, the four address fields, the dialog and the cancel image when it is built,
 * and passes them along with the clicked view.
 */
package gr.peldero.passenger;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

public final class BillingInfoClickListener implements View.OnClickListener {
    public final PaymentUtils paymentUtils;
    public final Spinner billCountryCodeSpinner;
    public final EditText billAddress;
    public final EditText billCity;
    public final EditText billPostalCode;
    public final EditText billState;
    public final AlertDialog dialog;
    public final ImageView cancel;

    public BillingInfoClickListener(PaymentUtils paymentUtils, Spinner billCountryCodeSpinner, EditText billAddress, EditText billCity, EditText billPostalCode, EditText billState, AlertDialog dialog, ImageView cancel) {
        this.paymentUtils = paymentUtils;
        this.billCountryCodeSpinner = billCountryCodeSpinner;
        this.billAddress = billAddress;
        this.billCity = billCity;
        this.billPostalCode = billPostalCode;
        this.billState = billState;
        this.dialog = dialog;
        this.cancel = cancel;
    }

    @Override
    public final void onClick(View view) {
        // All billing handling happens in handleEnterBillingInfo. This class only forwards the
        // views it was built with, so every click passes the same field instances.
        this.paymentUtils.handleEnterBillingInfo(this.billCountryCodeSpinner, this.billAddress, this.billCity, this.billPostalCode,
                this.billState, this.dialog, this.cancel, view);
    }
}
