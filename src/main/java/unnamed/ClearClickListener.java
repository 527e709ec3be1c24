/*
 * Handles a click on a clear button. When the backing list is not empty, it asks a yes/no
 * question; on yes, it empties the list and then notifies the optional update listener. Title and
 * message start as "#" until setTitleAndMessage replaces them, and both setters return this so
 * they can be chained.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class ClearClickListener implements View.OnClickListener {
    private Context context;
    private RecentList list;
    private UpdateListener listener;
    private String message;
    private String title;

    public ClearClickListener(Context c, RecentList list) {
        this.context  = c;
        this.list     = list;
        this.title    = "#";
        this.message  = this.title;
        this.listener = null;
    }

    public ClearClickListener setTitleAndMessage(String title, String message) {
        this.title   = title;
        this.message = message;
        return this;
    }

    public ClearClickListener setListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // size() returns 0 only when the first slot is free and returns -1 when the list is full,
        // so a full list still gets the question.
        if (list.size() != 0) {
            // The cast needs the constructor's context to be an Activity; any other Context would
            // throw ClassCastException on click.
            Dialogs.showQuestion(
                (Activity)context,
                title,
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The list is cleared before refresh so the listener sees the emptied
                        // list; listener stays null if setListener was never called.
                        list.clear();
                        if (listener != null) {
                            listener.refresh();
                        }
                    }
                }
           );
        }
    }
}
