/*
 * Stand-in for the BottomDialogs library (com.github.javiersantos:BottomDialogs), which no registry
 * serves here. Only the builder calls that Fragments/MapsFR makes: a real dialog at the bottom of the
 * screen with a title, a text and one positive button.
 */
package com.github.javiersantos.bottomdialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomDialog {

    public interface ButtonCallback {
        void onClick(BottomDialog dialog);
    }

    private final Dialog dialog;

    private BottomDialog(Builder builder) {
        Context context = builder.context;
        dialog = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(context);
        title.setText(builder.title);
        title.setTextSize(18);
        TextView content = new TextView(context);
        content.setText(builder.content);
        content.setPadding(0, padding, 0, padding);
        Button positive = new Button(context);
        positive.setText(builder.positiveText);
        if (builder.positiveBackgroundColor != 0) {
            positive.setBackgroundColor(context.getResources().getColor(builder.positiveBackgroundColor));
        }
        if (builder.positiveTextColor != 0) {
            positive.setTextColor(context.getResources().getColor(builder.positiveTextColor));
        }
        positive.setOnClickListener(v -> {
            if (builder.onPositive != null) {
                builder.onPositive.onClick(this);
            }
            // The dialog always closes after the positive callback returns; the library's Builder
            // also has autoDismiss(false) to keep it open, which this stub does not offer.
            dismiss();
        });
        layout.addView(title);
        layout.addView(content);
        layout.addView(positive);
        dialog.setContentView(layout);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Only the positive-button options exist here; the library's Builder also has setNegativeText,
     * onNegative, setIcon and setCancelable.
     */
    public static class Builder {
        private final Context context;
        private CharSequence title, content, positiveText;
        private int positiveBackgroundColor, positiveTextColor;
        private ButtonCallback onPositive;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setContent(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder setPositiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder setPositiveBackgroundColorResource(int color) {
            this.positiveBackgroundColor = color;
            return this;
        }

        public Builder setPositiveTextColorResource(int color) {
            this.positiveTextColor = color;
            return this;
        }

        public Builder onPositive(ButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public BottomDialog show() {
            BottomDialog bottomDialog = new BottomDialog(this);
            bottomDialog.show();
            return bottomDialog;
        }
    }
}
