// Stand-in for the FancyGifDialog library (com.shashank.sony.fancygifdialoglib): a plain dialog with
// a still image, a title, a message and two coloured buttons.
package com.shashank.sony.fancygifdialoglib;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog built and shown by {@link Builder#build()}. The views are made in code: image, title,
 * message, then the negative and the positive button side by side.
 */
public class FancyGifDialog {

    private FancyGifDialog() {
    }

    public static class Builder {

        private final Activity activity;
        private String title;
        private String message;
        private String positiveBtnText;
        private String negativeBtnText;
        private String positiveBtnBackground;
        private String negativeBtnBackground;
        private int gifResource;
        private boolean cancellable = true;
        private FancyGifDialogListener positiveListener;
        private FancyGifDialogListener negativeListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveBtnText(String positiveBtnText) {
            this.positiveBtnText = positiveBtnText;
            return this;
        }

        public Builder setNegativeBtnText(String negativeBtnText) {
            this.negativeBtnText = negativeBtnText;
            return this;
        }

        /**
         * @param colour "#RRGGBB" or "#AARRGGBB"
         */
        public Builder setPositiveBtnBackground(String colour) {
            this.positiveBtnBackground = colour;
            return this;
        }

        /**
         * @param colour "#RRGGBB" or "#AARRGGBB"
         */
        public Builder setNegativeBtnBackground(String colour) {
            this.negativeBtnBackground = colour;
            return this;
        }

        /**
         * @param gifResource a drawable, shown as a still image
         */
        public Builder setGifResource(int gifResource) {
            this.gifResource = gifResource;
            return this;
        }

        public Builder isCancellable(boolean cancellable) {
            this.cancellable = cancellable;
            return this;
        }

        public Builder OnPositiveClicked(FancyGifDialogListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public Builder OnNegativeClicked(FancyGifDialogListener listener) {
            this.negativeListener = listener;
            return this;
        }

        /**
         * Builds the dialog and shows it.
         */
        public FancyGifDialog build() {
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(cancellable);

            float density = activity.getResources().getDisplayMetrics().density;
            int padding = (int) (16 * density);
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(padding, padding, padding, padding);

            ImageView image = new ImageView(activity);
            image.setImageResource(gifResource);
            layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (160 * density)));

            TextView titleView = new TextView(activity);
            titleView.setText(title);
            titleView.setTextSize(20);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(0, padding, 0, padding / 2);
            layout.addView(titleView);

            TextView messageView = new TextView(activity);
            messageView.setText(message);
            messageView.setGravity(Gravity.CENTER);
            messageView.setPadding(0, 0, 0, padding);
            layout.addView(messageView);

            LinearLayout buttons = new LinearLayout(activity);
            buttons.addView(button(dialog, negativeBtnText, negativeBtnBackground, negativeListener), buttonParams(density));
            buttons.addView(button(dialog, positiveBtnText, positiveBtnBackground, positiveListener), buttonParams(density));
            layout.addView(buttons);

            dialog.setContentView(layout);
            dialog.show();
            return new FancyGifDialog();
        }

        private static LinearLayout.LayoutParams buttonParams(float density) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            params.setMargins((int) (4 * density), 0, (int) (4 * density), 0);
            return params;
        }

        /**
         * A button that dismisses the dialog and then calls the listener, if one was set.
         */
        private Button button(final Dialog dialog, String text, String background, final FancyGifDialogListener listener) {
            Button button = new Button(activity);
            button.setText(text);
            button.setTextColor(Color.WHITE);
            if (background != null) {
                button.setBackgroundColor(Color.parseColor(background));
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.OnClick();
                    }
                }
            });
            return button;
        }
    }
}
