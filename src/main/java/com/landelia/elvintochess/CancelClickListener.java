/*
 * Cancels the dialog whose button was pressed, which also fires any cancel listener set on it.
 */
package com.landelia.elvintochess;

import android.content.DialogInterface;

/** The dialog's negative button: cancels the dialog. */
public final class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
