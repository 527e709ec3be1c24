/*
 * Shows a critical dialog about a crash, built from the launching intent's "ecode" and "einfo"
 * string extras, and ends the process with exit status 10 when its button is pressed. The dialog
 * is built in onResume, so it is shown again each time the activity resumes.
 */
package su.norlarel.wizardprog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.wizardprog.mobile.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import unnamed.Dialogs;

public class ErrorActivity extends Activity {

	private static final String TAG = "ErrorActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String threadInfo = "[???]";
		String classInfo = "WTF!?";
		Throwable excpt = null;
		Intent crash_info = getIntent();
		if(crash_info.getExtras() != null) {
			threadInfo = crash_info.getStringExtra("ecode");
			classInfo = crash_info.getStringExtra("einfo");
			excpt = (Throwable) crash_info.getSerializableExtra("excpt");
		}
		if(excpt != null) {
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			excpt.printStackTrace(printWriter);
			result.toString();
			printWriter.close();
		}
		StringBuilder sb = new StringBuilder(threadInfo);
		// Example: "[main] boom" becomes "[main]<br> boom"; text with no ']' is left as is.
		int sp = threadInfo.indexOf(']');
		if(sp >= 0) {
			sb.insert(sp+1, "<br>");
		}
		// Keeps the simple class name: "java.io.IOException" gives "IOException", and a name
		// without a dot stays whole.
		classInfo = classInfo.substring(classInfo.lastIndexOf('.')+1);
		String msg = getString(R.string.dlg_exception_msg, sb.toString(), classInfo, "crash_mobile.log");
		Dialogs.showCritical(ErrorActivity.this,
				getString(R.string.dlg_exception_title), msg,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						ErrorActivity.this.finish();
						System.exit(10);
					}
				});
	}

}
