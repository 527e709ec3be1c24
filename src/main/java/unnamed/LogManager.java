/*
 * Keeps one app-wide text log. It writes to a staged file in internal storage when external write
 * permission is missing, otherwise to log_mobile.txt in the logs directory. getInstance creates
 * the single instance, and setLogDirectory sets logFile before start(), restoreLog() or
 * openReader() use it. Public log methods build a prefixed line, stamp bracketed prefixes with the
 * time, and pass it to writeLine or writeRaw. Those drop output while disabled and, in USB mode,
 * rotate the file once it passes the size limit. restoreLog() moves staged output to logFile, and
 * stop() writes a closing report and closes the writers.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.wizardprog.mobile.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import su.norlarel.wizardprog.WPA9n;
import su.norlarel.wizardprog.WPAPrefs;

public final class LogManager {

    private static final String TAG = "jx";

    /**
     * Built when the class loads; it starts with '[', so appendFormatted stamps it.
     */
    private static final String usbPrefix = "[] USB> " + HexFormat.getString(R.string.label_error) + ": ";

    /**
     * Lazy singleton created by the first getInstance call.
     */
    private static LogManager instance;

    /**
     * Filled from resources by the constructor; modeLabels is indexed by log mode minus 1,
     * chatterLabels by filter level.
     */
    public static class LogLabels {

        public static String[] chatterLabels;

        public static String[] modeLabels;
    }

    /**
     * Internal log used when external write permission is missing; start() sets its path.
     */
    private File staged;

    /**
     * External log; null until setLogDirectory runs, and moved to the work dir when the external
     * log rotates.
     */
    private File logFile;

    private File rotated;

    /**
     * Writer in use; it equals internalWriter while the staged file is written, which
     * rotateCircular tests.
     */
    private PrintWriter writer = null;

    private PrintWriter internalWriter;

    private PrintWriter externalWriter;

    private LineNumberReader reader = null;

    /**
     * A weak reference, so the singleton does not keep the context reachable.
     */
    private WeakReference<Context> contextRef;

    private SimpleDateFormat stampFormat;

    private SimpleDateFormat msFormat;

    private boolean enabled;

    private boolean usbMode;

    /**
     * Set by markNewline: the next formatted line gets a leading newline, and any write clears the
     * flag.
     */
    private boolean pendingNewline;

    /**
     * Size in bytes past which the log rotates in USB mode; setMode reads it from preferences.
     */
    private int circularLimit;

    /**
     * Level 0 suppresses the USB, plain, debug and resource output; logSystem and logLevel ignore
     * it.
     */
    private int filterLevel;

    private LogManager(Context srcAppContext) {

        contextRef = new WeakReference<>(srcAppContext);
        stampFormat = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy", Locale.getDefault());
        msFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
        stampFormat.setTimeZone(TimeZone.getDefault());
        msFormat.setTimeZone(TimeZone.getDefault());
        enabled = false;
        usbMode = false;
        pendingNewline = false;
        circularLimit = 0;
        LogLabels.chatterLabels = srcAppContext.getResources().getStringArray(R.array.prfa_log_chatter_list);
        LogLabels.modeLabels = srcAppContext.getResources().getStringArray(R.array.prfa_log_mode_list);
    }

    public static LogManager getInstance(Context srcAppContext) {

        // Uses the application context; the first caller's context serves for the singleton's
        // lifetime.
        if(instance == null)
            instance = new LogManager(srcAppContext.getApplicationContext());

        return instance;
    }

    private String timestamp() {
        return "[" + stampFormat.format(new Date(System.currentTimeMillis())) + "] ";
    }

    /**
     * Keeps at most one older file in USB mode. Once the log passes circularLimit bytes, it is
     * renamed to log_mobile.001 and a fresh log_mobile.txt is started in the work dir, or in the
     * internal dir while the staged file is written.
     */
    private void rotateCircular() {

        // The file written: the staged one until restoreLog() moves the log to logFile.
        final boolean inStaged = writer == internalWriter;
        final File current = inStaged ? staged : logFile;

        // length() counts only bytes on disk. println autoflushes, but a print() from writeRaw may
        // only be counted on a later call.
        if(current.length() > circularLimit) {

            final Context context = contextRef.get();

            final StringBuilder sb = new StringBuilder()
                    .append("### ")
                    .append(context.getString(R.string.log_sys_circular, context.getString(R.string.log_label_continued)))
                    .append(' ')
                    .append("log_mobile.txt")
                    .append("...");

            // The closing note goes into the old file before it is renamed.
            writer.println();
            writer.println(sb);

            writer.flush();
            writer.close();

            rotated = new File(inStaged ? WPA9n.getStorage().getInternalDir() : WPA9n.getStorage().getWorkDir(), "log_mobile.001");

            // A failed rename throws with the old writer already closed.
            if(!current.renameTo(rotated))
                throw new CodedException(8100);

            // After the first rotation the external log lives in the work dir, even if
            // setLogDirectory pointed elsewhere.
            if(!inStaged) logFile = new File(WPA9n.getStorage().getWorkDir(), "log_mobile.txt");

            try {

                // Reopens the same path truncated, so the new file starts empty.
                writer = new PrintWriter(new FileOutputStream(inStaged ? staged : logFile, false), true);
                // Keeps internalWriter equal to writer, so later calls still see inStaged.
                if(inStaged) internalWriter = writer;

            } catch (IOException ioe) {

                throw new CodedException(7102, ioe);
            }

            ToastHelper.showInfo(context,
                    context.getString(R.string.toast_next_circular_log, rotated.getName()),
                    Toast.LENGTH_LONG);

            // Keeps '### ' and reuses the builder for the opening note of the new file, e.g. '###
            // ... <text> log_mobile.001'.
            sb.setLength(4);

            sb.append("... ")
                    .append(context.getString(R.string.log_sys_circular, context.getString(R.string.log_label_beginning)))
                    .append(' ')
                    .append(rotated.getName());

            writer.println(sb);
            writer.println();
        }
    }

    private void writeRaw(String log) {

        // Every write passes through here or writeLine, so nothing is written before start() or
        // after stop().
        if(!enabled) return;

        writer.print(log);

        if(usbMode) rotateCircular();

        pendingNewline = false;
    }

    private void writeLine(String log) {

        if(!enabled) return;

        writer.println(log);

        if(usbMode) rotateCircular();

        pendingNewline = false;
    }

    private <T> void appendFormatted(StringBuilder sb, T token, Object... args) {

        final Context context = contextRef.get();

        if(!enabled) return;

        // Inserts the time after '[', so '[] USB> ' becomes '[12:00:00.123] USB> '; lines starting
        // with '*** ' get no stamp.
        if(sb.charAt(0) == '[') sb.insert(1, msFormat.format(new Date(System.currentTimeMillis())));

        // Integer tokens are string resource ids, and Strings are treated as format patterns only
        // when args are given. Characters are appended as is; any other type adds an error marker.
        if(token instanceof Integer)
            sb.append(args.length == 0 ? context.getString((Integer)token) : context.getString((Integer)token, args));
        else if(token instanceof String)
            sb.append(args.length == 0 ? token : String.format((String)token, args));
        else if(token instanceof Character)
            sb.append(token);
        else
            sb.append("### Argument type error ###");

        // The newline goes before the stamped prefix.
        if(pendingNewline) sb.insert(0, '\n');
    }

    public void setLogDirectory(final File logsDir) {
        // The directory is not created or checked here.
        logFile = new File(logsDir, "log_mobile.txt");
    }

    @SuppressLint("NewApi")
    public boolean start() {
        boolean userPermissionValue = false;

        final Context context = contextRef.get();

        // The staged path is set on every start, so restoreLog() can check it later.
        staged = new File(WPA9n.getStorage().getInternalDir(), "log_mobile.txt");

        // Runs while enabled is false, so it logs nothing; the mode line is written after the
        // header below.
        setMode(Integer.parseInt(WPAPrefs.getLogMode(context)));

        // On Android 6 and later without the external write permission, the log starts in internal
        // storage and restoreLog() moves it later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            try {

                internalWriter = new PrintWriter(new FileOutputStream(staged, false), true);

            } catch (IOException ioe) {
                throw new RuntimeException("Can not open INTERNAL file to write!", ioe);
            }
            writer = internalWriter;
        } else {

            if(!WPA9n.getStorage().hasWorkDirStructure())
                throw new RuntimeException("Work dir structure is absent!");

            // true tells the caller the external log is in use.
            userPermissionValue = true;

            try {

                externalWriter = new PrintWriter(new FileOutputStream(logFile, false), true);

            } catch (IOException ioe) {
                throw new RuntimeException("Can not open file to write at EXTERNAL SD", ioe);
            }

            writer = externalWriter;
        }

        // Must come before the header writes, which writeRaw and writeLine drop while disabled.
        enabled = true;

        writeRaw("### ");
        writeLine(context.getString(R.string.logf_sys_log_init, HexFormat.APP_TITLE));
        writeLine(timestamp());

        // usbMode maps to label 1, matching modeLabels[logMode - 1] for mode 2.
        logSystem(context.getString(R.string.log_sys_mode_status, LogLabels.modeLabels[usbMode ? 1 : 0]));
        setFilter(Integer.parseInt(WPAPrefs.getLogFiltering(context)));
        logSystem(context.getString(R.string.log_sys_counter_status,
                WPAPrefs.isDevCounterOn(context) ?
                        context.getString(R.string.label_enabled) : context.getString(R.string.label_disabled)));

        flushLog();

        return userPermissionValue;
    }

    public void setFilter(int filterMode) {

        // Stored first; the status line goes through logSystem, which no filter level suppresses.
        filterLevel = filterMode;

        final Context context = contextRef.get();

        logSystem(context.getString(R.string.log_sys_filtering_status, LogLabels.chatterLabels[filterLevel]));
    }

    public int getFilter() {
        return filterLevel;
    }

    public void setMode(int logMode) {

        final Context context = contextRef.get();

        // Only mode 2 is USB mode. The limit is read only then, so other modes keep the earlier
        // value.
        usbMode = (logMode == 2);

        if(usbMode) circularLimit = Integer.parseInt(WPAPrefs.getLogLimit(context));

        if(enabled) logSystem(context.getString(R.string.log_sys_mode_status, LogLabels.modeLabels[logMode - 1]));
    }

    public <T> void logSystem(T logMessage) {
        final StringBuilder sb = new StringBuilder("*** ");

        appendFormatted(sb, logMessage);
        writeLine(sb.toString());
    }

    public <T> void logLevel(T tokenName) {
        final StringBuilder sb = new StringBuilder("[] LVL> ");

        appendFormatted(sb, tokenName);
        writeLine(sb.toString());
    }

    public <T> void logUsb(T logMessage) {
        // Level 0 drops this line, as it does for every method below that checks filterLevel.
        if(filterLevel == 0) return;

        final StringBuilder sb = new StringBuilder("[] USB> ");

        appendFormatted(sb, logMessage);
        writeLine(sb.toString());
    }

    public <T> void logDemo(T logMessage) {
        if(filterLevel == 0) return;

        // Starts with '[', so it is stamped; the demo status text is appended after the message.
        final StringBuilder sb = new StringBuilder(usbPrefix);

        appendFormatted(sb, logMessage);

        final Context context = contextRef.get();

        writeLine(sb.append(' ').append(context.getString(R.string.log_prog_status_demo)).toString());
    }

    public <T> void logFormatted(T fmtString, Object... args) {
        if(filterLevel == 0) return;

        final StringBuilder sb = new StringBuilder("[] USB> ");

        appendFormatted(sb, fmtString, args);
        writeLine(sb.toString());
    }

    public <T> void logPlain(T logMessage) {
        if(filterLevel == 0) return;

        final StringBuilder sb = new StringBuilder("[] ");

        appendFormatted(sb, logMessage);
        writeLine(sb.toString());
    }

    public <T> void logPlainFormatted(T fmtString, Object... args) {
        if(filterLevel == 0) return;

        final StringBuilder sb = new StringBuilder("[] ");

        appendFormatted(sb, fmtString, args);
        writeLine(sb.toString());
    }

    public void logDebug(String debugMessage) {
        if(filterLevel == 0) return;

        final StringBuilder sb = new StringBuilder("[] ");

        appendFormatted(sb, debugMessage);
        // No line end is written, so the next write continues the same line.
        writeRaw(sb.toString());
    }

    public <T> void logUsbResource(T rString) {
        if(filterLevel == 0) return;

        // Raw output with no prefix, stamp or pending newline, though writeLine still clears the
        // flag; other token types are ignored.
        if(rString instanceof Integer)
            writeLine(contextRef.get().getString((Integer)rString));
        else if(rString instanceof String)
            writeLine((String)rString);
        else if(rString instanceof Character)
            writeLine(rString.toString());
    }

    public <T> void logLevelResource(T rString) {
        if(filterLevel == 0) return;

        if(rString instanceof Integer)
            writeRaw(contextRef.get().getString((Integer)rString));
        else if(rString instanceof String)
            writeRaw((String)rString);
        else if(rString instanceof Character)
            writeRaw(rString.toString());
    }

    public <T> void logUsbFormatted(T fmtString, Object... args) {
        if(filterLevel == 0) return;

        if(fmtString instanceof Integer)
            writeLine(contextRef.get().getString((Integer)fmtString, args));
        else
            if(fmtString instanceof String) writeLine(String.format((String)fmtString, args));
    }

    public String readLogLine() {
        String logRecord;

        try {

            // Needs openReader() first; returns null at the end of the file.
            if((logRecord = reader.readLine()) != null) return logRecord;

        } catch (IOException ioe) {

            throw new CodedException(7103, "log_mobile.txt", ioe);
        }

        return null;
    }

    public void flushLog() {
        if(!enabled) return;

        writer.flush();
    }

    public void openReader() {
        if(!enabled) return;

        // Flushes so the reader sees lines still buffered in the writer.
        flushLog();

        try {

            // Reads logFile only, not the staged internal file.
            reader = new LineNumberReader(new InputStreamReader(new FileInputStream(logFile)));

        } catch (FileNotFoundException fnfe) {

            throw new CodedException(7104, "log_mobile.txt", fnfe);
        }
    }

    public void closeReader() {
        if(!enabled) return;

        if(reader != null)
            try {

                reader.close();

            } catch (IOException ioe) {

                throw new CodedException(7114, "log_mobile.txt", ioe);
            }
    }

    public void stop() {
        if(!enabled) return;

        closeReader();

        if(writer != null) {

            final Context context = contextRef.get();

            // The counters are read once before the report and fill the final line.
            final int logicalTotal = SysCounter.getTotalCount();
            final int logicalPrimary = SysCounter.getPrimaryCount();
            final int logicalSecondary = SysCounter.getSecondaryCount();

            logSystem(context.getString(R.string.log_sys_final_report));

            writeLine(context.getString(R.string.logf_sys_final_written, logicalPrimary, logicalSecondary, logicalTotal));

            writeLine(timestamp());

            writeRaw("### ");

            writeLine(context.getString(R.string.logf_sys_log_done, HexFormat.APP_TITLE));

            // PrintWriter.checkError flushes and reports whether an error occurred; the explicit
            // flush runs only when none did.
            if(!writer.checkError())
                writer.flush();

            writer.close();

            writer = null;
        }

        // externalWriter or internalWriter may be the same object as writer, which is already
        // closed; PrintWriter.close on a closed writer does nothing.
        if(externalWriter != null) {

            if(!externalWriter.checkError())
                externalWriter.flush();

            externalWriter.close();
        }

        if(internalWriter != null) {

            if(!internalWriter.checkError())
                internalWriter.flush();

            internalWriter.close();
        }

        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void markNewline() {
        pendingNewline = true;
    }

    public boolean restoreLog() {
        boolean logMigrated = false;

        // Acts only when a staged file exists; otherwise writer stays as it was.
        if(staged.exists()) {

            try {

                // A failed copy leaves logMigrated false, but the external log is still opened.
                copyStagingToLog();

                logMigrated = true;

            } catch (IOException ioe) { }

            try {

                // Appends so the copied lines stay ahead of new output. writer no longer equals
                // internalWriter, so rotation now targets logFile.
                externalWriter = new PrintWriter(new FileOutputStream(logFile, true), true);

            } catch (IOException ioe) {
                throw new RuntimeException("Can not open file to write", ioe);
            }

            writer = externalWriter;
        }

        return logMigrated;
    }

    /**
     * Overwrites logFile with the staged bytes in 1 KB chunks, then deletes the staged file only
     * if both streams closed without an exception.
     */
    private void copyStagingToLog() throws IOException {
        try (final InputStream inputStream = new FileInputStream(staged);
             final OutputStream outputStream = new FileOutputStream(logFile)) {

            byte[] buffer = new byte[1024];
            int count;

            while((count = inputStream.read(buffer)) > 0) outputStream.write(buffer, 0, count);

            outputStream.flush();
        }

        staged.delete();
    }
}
