/*
 * The click only queues a Message on the open-games screen's messageHandler, so the table work
 * runs when that handler processes it, not inside the click. post is shared with
 * IntroConfirmListener, the "sender" int being the only difference, and messageHandler must be set
 * before any press because post dereferences it.
 */
package com.landelia.elvintochess;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;

/** The dialog's positive button: posts "sender" 1, which creates or claims a table, to the screen's handler. */
public final class CreateTableListener implements DialogInterface.OnClickListener {
    public final OpenGamesActivity activity;

    public CreateTableListener(OpenGamesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        post(activity, 1);
    }

    /** Posts a message with that "sender" value to the screen's handler. */
    static void post(OpenGamesActivity activity, int sender) {
        Bundle data = new Bundle();
        data.putInt("sender", sender);
        Message msg = activity.messageHandler.obtainMessage();
        msg.setData(data);
        activity.messageHandler.sendMessage(msg);
    }
}
