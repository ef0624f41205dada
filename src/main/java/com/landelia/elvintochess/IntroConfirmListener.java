/*
 * Reuses CreateTableListener.post, so a join takes the same queued path as table creation, and the
 * screen's handler tells the two apart by 2 versus 1.
 */
package com.landelia.elvintochess;

import android.content.DialogInterface;

/** The dialog's positive button: posts "sender" 2, which joins the selected table, to the screen's handler. */
public final class IntroConfirmListener implements DialogInterface.OnClickListener {
    public final OpenGamesActivity activity;

    public IntroConfirmListener(OpenGamesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CreateTableListener.post(activity, 2);
    }
}
