// Stand-in for the FancyGifDialog library (com.shashank.sony.fancygifdialoglib): a button's callback.
package com.shashank.sony.fancygifdialoglib;

/**
 * Called when a button of a FancyGifDialog is pressed, after the dialog is dismissed.
 */
public interface FancyGifDialogListener {
    void OnClick();
}
