package gr.peldero.passenger;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

public final class BillingInfoClickListener implements View.OnClickListener {
    public final PaymentUtils paymentUtils;
    public final Spinner spinner;
    public final EditText editText;
    public final EditText editTextTwo;
    public final EditText editTextThree;
    public final EditText editTextFour;
    public final AlertDialog dialog;
    public final ImageView imageView;

    public BillingInfoClickListener(PaymentUtils paymentUtils, Spinner spinner, EditText editText, EditText editTextTwo, EditText editTextThree, EditText editTextFour, AlertDialog dialog, ImageView imageView) {
        this.paymentUtils = paymentUtils;
        this.spinner = spinner;
        this.editText = editText;
        this.editTextTwo = editTextTwo;
        this.editTextThree = editTextThree;
        this.editTextFour = editTextFour;
        this.dialog = dialog;
        this.imageView = imageView;
    }

    @Override
    public final void onClick(View view) {
        this.paymentUtils.handleEnterBillingInfo(this.spinner, this.editText, this.editTextTwo, this.editTextThree,
                this.editTextFour, this.dialog, this.imageView, view);
    }
}
