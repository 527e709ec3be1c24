/*
 * Shows a cancelable list dialog whose rows come from the adapter, passing each row tap to the
 * supplied click listener.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

public class ListDialog {
    private Activity activity;

    private String title;

    private ArrayAdapter<String> adapter;

    private DialogInterface.OnClickListener listener;

    public ListDialog(Activity activity, String title, ArrayAdapter<String> adapter
            , DialogInterface.OnClickListener listener) {
        this.activity = activity;
        this.title = title;
        this.adapter = adapter;
        this.listener = listener;
    }

    public void show() {
        DialogBuilder builder = new DialogBuilder(activity, DialogStyle.TITLE_CENTER);
        builder.setTitleString(title).setCancelable(true).setAdapter(adapter, listener);
        // The built dialog is presented and not kept, so this class cannot dismiss it later.
        builder.present(builder.create());
    }
}
