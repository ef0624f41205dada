/*
 * Subclasses add the views of their own dialog beside these two public fields.
 */
package com.landelia.elvintochess;

import android.app.AlertDialog;

/** A dialog with the builder that made it. */
public class DialogHolderBase {
    public AlertDialog.Builder builder;
    public AlertDialog dialog;
}
