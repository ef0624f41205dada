/*
 * Adds the text, two banner images and Yes/No views to the dialog holder; commandCode stays 0
 * until the screen sets it for a question.
 */
package com.landelia.elvintochess;

import android.widget.ImageView;
import android.widget.TextView;

/** The question dialog of the game screen; commandCode says what its Yes does. */
public final class YesNoDialog extends DialogHolderBase {
    public TextView comment;
    public ImageView upBanner;
    public ImageView downBanner;
    public TextView yesButton;
    public TextView noButton;
    public int commandCode = 0;
}
