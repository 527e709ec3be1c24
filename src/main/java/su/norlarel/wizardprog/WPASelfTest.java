/*
 * Runs a hardware self-test screen. doTest checks that the programmer is configured, then starts a
 * SelfTestThread. That thread sends command packets, reads the replies and reports results per
 * page and per case. The worker never touches views: it posts messages to UiHandler, which appends
 * coloured lines, advances the progress bar and toggles the buttons on the main thread. The static
 * running flag, set through those messages, tells onBackPressed whether a test is in progress.
 * Output layout depends on charsPerLine, which is measured from the output view just after
 * creation and read when Messages is first initialised.
 */
package su.norlarel.wizardprog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.wizardprog.mobile.R;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Locale;

import unnamed.Command;
import unnamed.ProgrammerManager;
import android.support.v4.content.ContextCompat;
import unnamed.Dialogs;
import unnamed.HexFormat;
import unnamed.LogManager;
import unnamed.PacketFactory;
import unnamed.ScreenSize;
import unnamed.SoundEffects;
import unnamed.ToastHelper;
import unnamed.FontSpan;
import unnamed.UsbWriteRequest;

public final class WPASelfTest extends Activity
{
	private static final String EMPTY = "";
	private static final ProgrammerManager configManager = ProgrammerManager.getInstance();
	/**
	 * True while the screen is idle with buttons enabled, false while a test runs; being static,
	 * it is shared by every instance of this activity.
	 */
	private static boolean running;
	/**
	 * Value fed to the progress bar; it is reset by doTest and advanced only by UiHandler on the
	 * main thread.
	 */
	private static int progressCount;
	/**
	 * Output line width in characters as measured in initViews; Messages copies what it needs from
	 * it once, at its first use.
	 */
	private static int charsPerLine;
	private UiHandler handler;
	private Button btnTest;
	private Button btnCancel;
	private TextView txtOutput;
	private ScrollView scrollOutput;
	private ProgressBar progressBar;
	private LogManager logger;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The handler is created first, on the main thread, so every message the worker sends is
		// handled on that thread.
		handler = new UiHandler(this);
		running = true;
		logger = WPA9n.getLogger();
		// The theme is applied before super.onCreate so that it takes effect for the window being
		// created.
		ScreenSize.applyTheme(this, R.style.Fullscreen320Theme);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.al03_self_test);
		setupWindow();
		this.setTitle(buildTitle(R.string.a03_title));
		initViews();
		startBlinkAnimation();
	}

	private void initViews()
	{
		btnTest = (Button) findViewById(R.id.v03_btn_test);
		btnCancel = (Button) findViewById(R.id.v03_btn_cancel);
		final String probe = String.format("", " ");
		txtOutput = (TextView)findViewById(R.id.v03_txt_test_output);
		txtOutput.setText(probe);
		// measure how many characters fit on one line of the output view
		txtOutput.postDelayed(new Runnable() {
			@Override
			public void run() {
				txtOutput.invalidate();
				final float width = txtOutput.getWidth();
				// breakText, measuring forwards, returns how many leading characters of probe fit
				// in the view's current width; the text is then cleared so output starts empty.
				charsPerLine = txtOutput.getPaint().breakText(probe, 0, probe.length(), true, width, null);
				txtOutput.setText(EMPTY);
			}
		}, 1L);
		scrollOutput = (ScrollView) findViewById(R.id.v03_scrollv_test);
		progressBar = (ProgressBar) findViewById(R.id.v03_pgb_test_progress);
		// The bar's maximum is fixed at 138, while each valid command step of the test adds one
		// increment.
		progressBar.setMax(138);
	}

	private void startBlinkAnimation()
	{
		TextView startBlinker = (TextView) findViewById(R.id.st0300);
		startBlinker.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.blink));
	}

	private void setupWindow()
	{
		// The window is resized only when ScreenSize.isNotSw320dp() holds; otherwise the theme's
		// layout stays.
		if (!ScreenSize.isNotSw320dp())
			return;
		int metricsHeight = ScreenSize.getHeight(this);
		TextView titleView = (TextView) getWindow().getDecorView().findViewById(android.R.id.title);
		titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// The height comes from a percentage resource: for example, 80 on an 800 px tall screen
		// gives 0.8 × 800 = 640 px.
		float actualHeightCoefficient = getResources().getInteger(R.integer.selftest_window_height_percent) / 100F;
		getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, (int)(metricsHeight * actualHeightCoefficient));
		// Touching outside the window no longer finishes the activity, so a running test can't be
		// dismissed that way.
		setFinishOnTouchOutside(false);
	}

	private CharSequence buildTitle(int titleResId)
	{
		// The title is drawn in main_blue on screens where isNotSw320dp holds, and in white
		// otherwise.
		return new FontSpan(this, EMPTY, getResources().getInteger(R.integer.dialog_themed_window_title_size))
		.setColor(
				ContextCompat.getColor(this,
						ScreenSize.isNotSw320dp() ? R.color.main_blue : android.R.color.white)).toSpannable(
						getString(titleResId));
	}

	@Override
	public void onBackPressed()
	{
		// running is true when idle, so Back closes the screen then; during a test only a warning
		// toast is shown and the activity stays.
		if(running)
			doCancel(null);
		else {
			ToastHelper.showWarning(this, R.string.toast_a03_on_progress, Toast.LENGTH_SHORT);
		}
	}

	public void doTest(View v)
	{
		// The test starts only in the CONFIGURED state; otherwise the request and its failure are
		// logged and an error dialog is shown.
		if(configManager.isState(ProgrammerManager.State.CONFIGURED))
		{
			// Resetting the counter here makes the first progress message set the bar to 0.
			progressCount = 0;
			String s = Messages.startMessage + '\n';
			txtOutput.setText(s);
			// This is the first use of Messages, so its dash lines are built from whatever
			// charsPerLine holds at this moment.
			appendOutput(Messages.dashes);
			logger.logPlain(HexFormat.joinLabels(R.string.log_a03_self_test, R.string.log_label_started) + EMPTY);
			new SelfTestThread().start();
		} else {
			logger.logPlain(HexFormat.joinLabels(R.string.log_a03_self_test, R.string.log_label_requested) + EMPTY);
			logger.logPlain(getString(R.string.logf_execute_op_failed, HexFormat.getString(R.string.log_a03_self_test)));
			Dialogs.showError(this, getString(R.string.dlg_self_test_warn_title), getString(R.string.dlg_self_test_warn_message));
		}
	}

	public void doCancel(View v)
	{
		finish();
	}

	public void sendLogMessage(CharSequence message)
	{
		// The text travels in obj and is appended on the handler's thread, which is why the worker
		// thread can call this.
		Message msg = Message.obtain(handler, UiHandler.MESSAGE_APPEND);
		msg.obj = message;
		handler.sendMessage(msg);
	}

	private void appendOutput(CharSequence message)
	{
		txtOutput.append(message);
		txtOutput.append("\n");
		scrollToBottom();
	}

	public void enableButtons()
	{
		Message msg = Message.obtain(handler, UiHandler.MESSAGE_ENABLE);
		handler.sendMessage(msg);
	}

	public void disableButtons()
	{
		Message msg = Message.obtain(handler, UiHandler.MESSAGE_DISABLE);
		handler.sendMessage(msg);
	}

	private void scrollToBottom()
	{
		// Scrolling is posted so that it runs after the appended text is laid out and getBottom
		// reflects it.
		scrollOutput.post(new Runnable() {
			@Override
			public void run()
			{
				scrollOutput.smoothScrollTo(0, txtOutput.getBottom());
			}
		});
	}

	private void incrementProgress()
	{
		Message msg = Message.obtain(handler, UiHandler.MESSAGE_INCREMENT_PROGRESS);
		handler.sendMessage(msg);
	}

	/**
	 * Holds the activity only through a weak reference, so queued messages don't keep a finished
	 * activity alive.
	 */
	final static class UiHandler extends Handler
	{
		static final int MESSAGE_APPEND = 1;
		static final int MESSAGE_DISABLE = 2;
		static final int MESSAGE_ENABLE = 3;
		static final int MESSAGE_INCREMENT_PROGRESS = 4;
		private final WeakReference<WPASelfTest> activityRef;

		UiHandler(WPASelfTest activity)
		{
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MESSAGE_APPEND:
				activityRef.get().appendOutput((CharSequence)msg.obj);
				break;
			case MESSAGE_ENABLE:
				// Enabling resets the bar to 0 but leaves progressCount as it is; only doTest
				// resets the counter.
				activityRef.get().progressBar.setProgress(0);
				activityRef.get().btnTest.setEnabled(true);
				activityRef.get().btnCancel.setEnabled(true);
				running = true;
				break;
			case MESSAGE_DISABLE:
				activityRef.get().btnTest.setEnabled(false);
				activityRef.get().btnCancel.setEnabled(false);
				running = false;
				break;
			case MESSAGE_INCREMENT_PROGRESS:
				// Post-increment means the bar shows the old value: after doTest the first message
				// sets 0, the second sets 1, and so on.
				activityRef.get().progressBar.setProgress(progressCount++);
				break;
			default:
				break;
			}
		}
	}

	class SelfTestThread extends Thread 
	{
		private final PacketFactory packetFactory = PacketFactory.getInstance();
		private final String[] labels = { EMPTY, EMPTY, EMPTY };
		/**
		 * The colours are resolved once, when the thread object is built on the calling thread.
		 */
		private final int colorFail = ContextCompat.getColor(WPASelfTest.this, android.R.color.holo_red_dark);
		private final int colorOk = ContextCompat.getColor(WPASelfTest.this, android.R.color.holo_green_dark);
		/**
		 * Failure flag for the current case; it is cleared at the start of each case of both
		 * loops.
		 */
		private boolean hasFailure;

		private SelfTestThread()
		{
		}

		/**
		 * Writes a separator and an outcome line, green on success or red on failure (failure also
		 * plays the click sound), then logs the finished verdict.
		 */
		private void finishTest(boolean success)
		{
			sendLogMessage(Messages.dashes);
			sendLogMessage(Messages.outcomeLabel);
			StringBuilder logBuilder = new StringBuilder(WPASelfTest.this.getString(R.string.log_label_finished)).append(' ');
			SpannableString result;
			if(success)
			{
				result = new SpannableString(Messages.passedLine);
				result.setSpan(new ForegroundColorSpan(colorOk), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sendLogMessage(result);
				logBuilder.append(LogLabels.passedLower);
			} else {
				result = new SpannableString(Messages.errorOutcome);
				result.setSpan(new ForegroundColorSpan(colorFail), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sendLogMessage(result);
				logBuilder.append(LogLabels.failedLower);
				SoundEffects.play(SoundEffects.CLICK);
			}
			logger.logPlain(HexFormat.labeled(LogLabels.selfTestLabel, logBuilder.toString()));
		}

		@Override
		public void run()
		{
			// Buttons are disabled first, so running becomes false and Back warns instead of
			// closing.
			disableButtons();
			boolean isSuccess = false;
			// A failure in any case, not only the last one, fails the whole test.
			boolean hasMainFail = false, hasPostFail = false;
			try {
				// The main loop covers cases c = 0..2, each a command from createCommand(c)
				// followed by up to 40 pages.
				for(int c = 0; c < 3; c++)
				{
					sendLogMessage(String.format(Messages.testStartedLabel, labels[c]));
					sendLogMessage(Messages.dashHalf);
					hasFailure = false;
					Command mainCmd = packetFactory.createCommand(c);
					// If the case command is invalid, its pages are skipped; the case is then
					// reported as passed, because hasFailure stays false.
					if(mainCmd.isValid())
					{
						incrementProgress();
						for(int p = 0; p < 40; p++)
						{
							Command pageCmd = packetFactory.createPageRequest(p, c);
							// A page whose page request is null or invalid is skipped with no
							// output line and no failure.
							if(pageCmd == null || !pageCmd.isValid())
								continue;
							incrementProgress();
							Command testCmd = packetFactory.createReadRequest(p, c);
							if(testCmd.isValid())
							{
								incrementProgress();
								ByteBuffer res = testCmd.toBuffer();
								String pageStr = String.format(Locale.US, "", p + 1);
								// a value of 1 in byte 1 aborts the whole test
								if(res.get(1) == 1)
								{
									final SpannableString errorInfo = new SpannableString(String.format(Messages.errorLine, labels[c], pageStr));
									errorInfo.setSpan(new ForegroundColorSpan(colorFail), 0, errorInfo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
									sendLogMessage(errorInfo);
									logger.logPlainFormatted(LogLabels.errorDetail, labels[c], pageStr);
									// Before leaving, an empty-payload write request is built,
									// checked with isValid and reset. enableButtons is called here
									// because the return skips the call at the end of run.
									Command reset = new UsbWriteRequest(new byte[] {});
									reset.isValid();
									reset.reset();
									// isSuccess is still false at this point, so an abort always
									// reports failure.
									finishTest(isSuccess);
									enableButtons();
									return;
								}
								String testStr = EMPTY;
								int isFailure = 0;
								// expected value of the page's status byte: 0 for the third case, 1 otherwise
								int byteVal = c == 2 ? 0 : 1;
								// The status byte for page p sits at index p + 7: page 0 reads
								// byte 7 and page 39 reads byte 46.
								if(res.get(p + 7) != byteVal)
								{
									if(!hasFailure)
										hasFailure = true;
									testStr = Messages.errorLabel;
									isFailure = 1;
								}
								String testStatus = String.format(Messages.lowerTestLabel, labels[c], pageStr);
								// The line is the status text followed by testStr formatted with a
								// width taken from charsPerLine minus the status length; any
								// spaces in the formatted part become dots.
								SpannableString testParagraph = new SpannableString(testStatus + String.format(EMPTY + (charsPerLine - testStatus.length()) + EMPTY, testStr).replace(' ', '.'));
								testParagraph.setSpan(new ForegroundColorSpan(isFailure != 0 ? colorFail : colorOk), 0, testParagraph.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								sendLogMessage(testParagraph);
								// Pauses 20 ms, then resets the read command before moving to the
								// next page.
								Thread.sleep(20);
								testCmd.reset();
							}
						} // for main loop by pages
					}
					String resultStr = hasFailure ? Messages.failedLabel : Messages.passedLabel;
					String mainTestStatus = String.format(Messages.testHeader, labels[c]);
					SpannableString resultPara = new SpannableString(mainTestStatus + 
							String.format(EMPTY + (charsPerLine - mainTestStatus.length()) + EMPTY, resultStr).replace(' ', '.'));
					resultPara.setSpan(new ForegroundColorSpan(hasFailure ? colorFail : colorOk), 0, resultPara.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					sendLogMessage(resultPara);
					sendLogMessage(EMPTY);
					logger.logPlainFormatted(EMPTY, labels[c], LogLabels.testLabelPlain,
							hasFailure ? LogLabels.failedLower : LogLabels.passedLower);
					// OR-ing the flag into hasMainFail keeps an earlier case's failure after
					// hasFailure is cleared for the next case.
					hasMainFail |= hasFailure;
				} // main test loop
				// The second loop covers cases m = 0 and 1, each needing three valid commands in
				// turn; here any reply byte 1 other than 1 counts as a failure.
				for(int m = 0; m < 2; m++)
				{
					hasFailure = false;
					Command mainCmd = packetFactory.createCommand(m);
					if(mainCmd.isValid())
					{
						incrementProgress();
						Command rectifierCmd = packetFactory.createSecondaryCommand(m);
						if(rectifierCmd.isValid())
						{
							incrementProgress();
							Command readPage = packetFactory.createReadPageRequest(m);
							if(readPage.isValid())
							{
								incrementProgress();
								ByteBuffer res = readPage.toBuffer();
								if(res.get(1) != 1)
								{
									if(!hasFailure)
										hasFailure = true;
								}
								Thread.sleep(20);
								readPage.reset();
							}
						}
					}
					// The empty-payload write request is checked and reset after every case,
					// whether or not that case's commands were valid.
					Command reset = new UsbWriteRequest(new byte[] {});
					reset.isValid();
					reset.reset();
					String resultStr = hasFailure ? Messages.failedLabel : Messages.passedLabel;
					String postTestStatus = String.format(Messages.caseLabelPrefix, labels[m]);
					SpannableString postPara = new SpannableString(postTestStatus + 
							String.format(EMPTY + (charsPerLine - postTestStatus.length()) + EMPTY, resultStr).replace(' ', '.'));
					postPara.setSpan(new ForegroundColorSpan(hasFailure ? colorFail : colorOk), 0, postPara.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					sendLogMessage(postPara);
					sendLogMessage(EMPTY);
					logger.logPlainFormatted(EMPTY, labels[m], LogLabels.finishLabel, hasFailure ? LogLabels.failedLower : LogLabels.passedLower);
					hasPostFail |= hasFailure;
				}
				// Passes only if neither loop recorded a failure; otherwise it passes isSuccess,
				// which is still false.
				finishTest(!hasPostFail && !hasMainFail ? true : isSuccess);
			} catch (InterruptedException e) {
				// On interruption the crash handler is called, and the buttons are still
				// re-enabled below.
				WPA9n.handleCrash(e);
			}
			enableButtons();
		}
	}

	/**
	 * Static texts are resolved when the class is first used, so dashes and dashHalf keep the
	 * charsPerLine value of that moment even if it is measured again later.
	 */
	static class Messages
	{
		static final String startMessage = HexFormat.joinLabels(R.string.log_a03_self_test, R.string.log_label_started) + EMPTY;
		static final String testLabel = HexFormat.getString(R.string.label_test);
		static final String passedLabel = HexFormat.getString(R.string.label_successful).toUpperCase(Locale.getDefault());
		static final String failedLabel = HexFormat.getString(R.string.label_failed).toUpperCase(Locale.getDefault());
		static final String caseLabelPrefix = EMPTY + HexFormat.joinLabels(R.string.log_a03_case_ovc, R.string.label_test) + ' ';
		static final String outcomeLabel = HexFormat.getString(R.string.tlog_test_outcome);
		static final String testStartedLabel = EMPTY + HexFormat.joinLabels(R.string.label_test, R.string.log_label_started) + EMPTY;
		static final String errorLine = EMPTY + HexFormat.getString(R.string.label_error) + EMPTY + 
				HexFormat.getString(R.string.log_a03_test_ovc_error) + '\n';
		static final String lowerTestLabel = EMPTY + testLabel.toLowerCase(Locale.getDefault()) + ' ';
		static final String testHeader = EMPTY + testLabel + ' ';
		static final String passedLine = EMPTY + passedLabel + EMPTY;
		static final String errorOutcome = EMPTY + HexFormat.getString(R.string.tlog_outcome_error) + EMPTY;
		static final String errorLabel = HexFormat.getString(R.string.label_error);
		static final String dashes = String.format(EMPTY + charsPerLine + EMPTY, 0).replace('0', '-');
		/**
		 * Takes the first charsPerLine / 2 characters, for example 20 for a width of 40, so dashes
		 * must be at least that long.
		 */
		static final String dashHalf = dashes.substring(0, charsPerLine / 2);
	}

	/**
	 * Uncoloured texts for the log file, with the verdict words lower-cased.
	 */
	static class LogLabels
	{
		static final String selfTestLabel = HexFormat.getString(R.string.log_a03_self_test);
		static final String caseLabel = HexFormat.getString(R.string.log_a03_case_ovc);
		static final String errorDetail = EMPTY + 
				HexFormat.getString(R.string.label_error).toLowerCase(Locale.getDefault()) + 
				EMPTY + HexFormat.getString(R.string.log_a03_test_ovc_error);
		static final String testLabelPlain = HexFormat.getString(R.string.label_test);
		static final String finishLabel = HexFormat.labeled(caseLabel, testLabelPlain);
		static final String failedLower = HexFormat.getString(R.string.label_failed).toLowerCase(Locale.getDefault()) + EMPTY;
		static final String passedLower = HexFormat.getString(R.string.label_successful).toLowerCase(Locale.getDefault());
	}
}
