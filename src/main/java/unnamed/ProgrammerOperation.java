/*
 * Runs one chip-programmer operation on Android, from building USB command packets to showing
 * progress. The constructor prepares the progress UI on the UI thread, creates the request pools
 * and starts the VerifyThread. start() then launches a worker that picks command sequences for the
 * operation type, expands them and passes them to runCommands. runCommands patches each packet and
 * submits it to the comm thread as a pooled write request or as a read request with a response
 * parser, along with progress and start/end marks. Progress and abort messages come back through
 * handleMessage. Stage builders set shared fields (stageActive, hole bounds, last-block sizes)
 * that runCommands reads, so these must be in place before the commands are built.
 */
package unnamed;

import static unnamed.ProgramCommand.*;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import com.wizardprog.mobile.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import su.norlarel.wizardprog.WPA9n;
import su.norlarel.wizardprog.WPAOperation.ChipOption;
import su.norlarel.wp.struct.ltu;
import su.norlarel.wp.struct.ztc;
import unnamed.CheckLevels.ConfigBit;
import unnamed.CheckLevels.Kind;
import unnamed.CheckLevels.ConnectMode;
import unnamed.CheckLevels.Mark;
import unnamed.CheckLevels.OperationType;
import unnamed.CheckLevels.ControlBinder;

/**
 * Serves as the callback of its own Handler, so messages posted to that handler run handleMessage
 * on the looper of the thread that built this object.
 */
public class ProgrammerOperation implements Handler.Callback {
   /**
    * Fixed named sequences of programmer commands. Each operation stage is assembled from these,
    * and expandSteps repeats some single-command entries to match memory size.
    */
   public enum CspStep {
      CSP_PROLOGUE(CMD_OPEN_DEVICE, CMD_TEST_STATUS),
      CSP_EPILOGUE(CMD_RESET_PROGRAMMER),

      /**
       * Closes a stage with a status test and a reset, then reopens the device. It sits between
       * the base-memory reads and the next memory area of the same stage.
       */
      CSP_STAGE_DIVIDER(CMD_TEST_STATUS, CMD_RESET_PROGRAMMER, CMD_OPEN_DEVICE, CMD_TEST_STATUS),
      /**
       * Closes a stage without reopening the device.
       */
      CSP_FINAL_DIVIDER(CMD_TEST_STATUS, CMD_RESET_PROGRAMMER),

      CSP_SINGLE_READ_ID(CMD_GET_ID),
      CSP_SERIES_READ_ID(CMD_GET_ID, CMD_TEST_STATUS, CMD_RESET_PROGRAMMER),

      CSP_SINGLE_ERASE(CMD_ERASE),
      CSP_SERIES_ERASE(CMD_ERASE, CMD_TEST_STATUS, CMD_RESET_PROGRAMMER),

      CSP_GET_CALIBRATION(CMD_READ_AVR_CALIBR, CMD_TEST_STATUS, CMD_RESET_PROGRAMMER),
      CSP_GET_CNF8F_SECREG(CMD_READ_SECREG, CMD_TEST_STATUS, CMD_RESET_PROGRAMMER),

      CSP_WRITE_LOCK_CNF02(CMD_WRITE_LOCK_ROM_02, CMD_READ_LOCK_ROM_02),
      CSP_READ_LOCK_CNF02(CMD_READ_LOCK_ROM_02),
      /**
       * The unlock sequences reset and reopen the device before they read the lock state back.
       */
      CSP_UNLOCK_CNF02(CMD_UNLOCK_ROM_02, CMD_TEST_STATUS, CMD_RESET_PROGRAMMER, 
            CMD_OPEN_DEVICE, CMD_TEST_STATUS, CMD_READ_LOCK_ROM_02),
      CSP_WRITE_LOCK_CNF03(CMD_WRITE_LOCK_ROM_03, CMD_READ_LOCK_ROM_03),
      CSP_READ_LOCK_CNF03(CMD_READ_LOCK_ROM_03),
      CSP_UNLOCK_CNF03(CMD_UNLOCK_ROM_03, CMD_TEST_STATUS, CMD_RESET_PROGRAMMER,
            CMD_OPEN_DEVICE, CMD_TEST_STATUS, CMD_READ_LOCK_ROM_03),
      CSP_WRITE_LOCK_CNF04(CMD_WRITE_LOCK_ROM_04, CMD_READ_LOCK_ROM_04),
      CSP_READ_LOCK_CNF04(CMD_READ_LOCK_ROM_04),
      CSP_UNLOCK_CNF04(CMD_UNLOCK_ROM_04, CMD_TEST_STATUS, CMD_RESET_PROGRAMMER,
            CMD_OPEN_DEVICE, CMD_TEST_STATUS, CMD_READ_LOCK_ROM_04),
      CSP_WRITE_LOCK_CNF05(CMD_WRITE_LOCK_ROM_05, CMD_READ_LOCK_ROM_05),
      CSP_READ_LOCK_CNF05(CMD_READ_LOCK_ROM_05),

      CSP_CONFIG_REQUEST(CMD_GET_CONFIG),
      CSP_CONFIG_UPDATE(CMD_SET_CONFIG),
      CSP_LOCK_REQUEST(CMD_GET_LOCK),
      CSP_LOCK_UPDATE(CMD_SET_LOCK),

      CSP_UNLOCK_DEVICE(CMD_UNLOCK_DEVICE),

      CSP_READ_USERID(CMD_GET_USERID),
      CSP_WRITE_USERID(CMD_SET_USERID),

      CSP_READ_AVR_CALIBR(CMD_READ_AVR_CALIBR),
      CSP_READ_EXTRA(CMD_READ_EXTRA),
      CSP_WRITE_EXTRA(CMD_WRITE_EXTRA),
      CSP_READ_DATA(CMD_READ_DATA), 
      CSP_WRITE_DATA(CMD_WRITE_DATA),
      CSP_TEST_ADAPTER(CMD_TEST_ADAPTER);

      /**
       * getSteps hands out this array itself, so callers must treat it as read-only. runCommands
       * only iterates it.
       */
      private ProgramCommand[] steps;

      private CspStep(ProgramCommand... steps) {
         this.steps = steps;
      }

      /**
       * Returns null for an index outside the sequence. expandSteps only ever asks for index 0.
       */
      public ProgramCommand stepAt(int index) {
         return index < 0 || index >= steps.length ? null : steps[index];
      }

      public ProgramCommand[] getSteps() {
         return steps;
      }
   }

   /**
    * The constructor wraps this in a CodedException with code 4125 when no operation type is
    * given.
    */
   class OperationAbortException extends IOException {
      OperationAbortException() {
         super(sTag);
      }
   }

   /**
    * Also used as the worker thread's name.
    */
   private static final String sTag = "hg";

   private static LogManager sLogger = WPA9n.getLogger();

   /**
    * Pools with capacities 250 and 500. They are shared with the comm thread, and runCommands
    * acquires one request from them per submitted command.
    */
   private ObjectPool<UsbWriteRequest> writeQueue;
   private ObjectPool<UsbReadRequest> readQueue;

   private Context context;

   /**
    * Created in the constructor with this object as callback. stop removes its pending messages
    * and then drops it.
    */
   private Handler handler;

   /**
    * Only one of these is used. The dialog is created only when no ProgressBar was passed in.
    */
   private ProgressBar progressBar;
   private ProgressDialog dialog;

   private OperationType operation;

   private List<View> controls;

   /**
    * commThread executes the submitted requests. worker runs OperationTask, which builds and
    * submits them.
    */
   private VerifyThread commThread;
   private Thread worker;

   /**
    * Holds the last progress value received, not the highest one. runCommands resets it to 0 after
    * each sequence that reports progress.
    */
   private int lastProgress;

   private ProgressUpdater progressTask = new ProgressUpdater();

   /**
    * Posted to the UI thread by stop. It dismisses the dialog or empties the bar, then ends the
    * progress notification.
    */
   private Runnable finishProgress = new Runnable() {
      @Override
      public void run() {
         if(progressBar == null)
            dialog.dismiss();
         else
            progressBar.setProgress(0);

         ServiceNotification.OPERATION_PROGRESS.finish();
      }
   };

   private Runnable resetProgress = new Runnable() {
      @Override
      public void run() {
         if(progressBar != null)
            progressBar.setProgress(0);

         ServiceNotification.OPERATION_PROGRESS.setProgress(0);
      }
   };

   /**
    * True only while runWithMarks runs with testBlank set. runCommands reads it to choose
    * blank-fill comparison values, and the start/end marks carry it.
    */
   private boolean stageActive;
   /**
    * The range being written. setProgressInfo fills it, and WRITE uses its count as the
    * base-memory size.
    */
   private AddressRange progressInfo;
   private int rangeStart;

   /**
    * Index of the one shorter trailing write block, or -1 when every block is full size.
    * lastBlockSize is that block's length.
    */
   private int lastBlock;
   private int lastBlockSize;

   /**
    * Stage code, set by beginStage and before each stage divider. OperationTask zeroes it at the
    * start of a run.
    */
   private int operationCode;

   /**
    * Holds 0, 8193 or 24577. buildReadSteps and the WRITE stage set it, and runCommands,
    * checkMemoryHole and findNextBlock test or clear it.
    */
   private int memoryHoleState;
   /**
    * Inclusive address bounds of a memory hole recorded for the CNF08 and CNF8E configurations. A
    * hole from start to end covers end + 1 - start addresses.
    */
   private int holeStart;
   private int holeEnd;
   private int lastReadLength;

   /**
    * The context must be an Activity, because it is cast to run UI work. The comm thread is
    * already running when the constructor returns, and start() must be called afterwards to run
    * the operation.
    */
   public ProgrammerOperation(Context context, OperationType operation, ConnectMode loader, Handler handler,
                              ProgressBar progress) {
      if(operation == null)
         throw new CodedException(4125, new OperationAbortException());

      this.context = context;
      this.operation = operation;
      // Both calls change global state before any commands are built for this operation.
      ConnectMode.select(loader);
      AppPrefs.resetState();
      this.handler = new Handler(this);
      this.progressBar = progress;
      stageActive = false;

      ((Activity) this.context).runOnUiThread(new ProgressSetup());

      lastProgress = 0;

      memoryHoleState = 0;
      lastReadLength = 0;
      holeStart = 0;
      holeEnd = 0;

      rangeStart = 0;

      controls = new ArrayList<>();

      WriteRequestAllocator writeAllocator = new WriteRequestAllocator();
      ReadRequestAllocator readAllocator = new ReadRequestAllocator();

      writeQueue = new ObjectPool<>(250, writeAllocator);
      readQueue = new ObjectPool<>(500, readAllocator);

      // The caller's handler goes to the thread's constructor, while results are routed to this
      // object's own handler.
      commThread = new VerifyThread(this, this.operation, handler);
      commThread.setResultHandler(this.handler);
      commThread.setPools(writeQueue, readQueue);
      commThread.start();
   }

   /**
    * Re-enables the registered controls. While the comm thread is still busy, CONSOLE-kind
    * operations enable each view in turn, and the loop stops right after the first view tagged
    * BTN_EXIT, leaving later views unchanged. Once the thread has finished, every view is enabled.
    */
   public void stop() {
      if(!controls.isEmpty()) {
         if(!commThread.isFinished()) {
            for(View view : controls) {
               if(operation.getKind().equals(Kind.CONSOLE))
                  view.setEnabled(true);

               if(view.getTag() != null && view.getTag().equals(ConfigBit.BTN_EXIT)) {
                  view.setEnabled(true);
                  break;
               }
            }
         } else {
            for(View view : controls) {
               view.setEnabled(true);
            }
         }
      }

      ((Activity) context).runOnUiThread(finishProgress);

      // The comm thread is quit and dropped, and pending handler messages are removed, so queued
      // progress or abort messages are not delivered after stop.
      commThread.quit();
      commThread = null;

      handler.removeCallbacksAndMessages(null);
      handler = null;
   }

   /**
    * This must be called before start() when base memory is written, because progressInfo is read
    * without a null check. rangeStart takes the range start.
    */
   public void setProgressInfo(AddressRange ranges) {
      progressInfo = ranges;
      rangeStart = ranges.getStart();
   }

   /**
    * The controls are only re-enabled by stop, never disabled here.
    */
   public void addControls(View... views) {
      controls.addAll(Arrays.asList(views));
   }

   /**
    * Posts to the UI only when the value rose since the previous message. Example: messages 10, 5
    * and 7 post 10, skip 5 and post 7, because 7 is compared with 5.
    */
   private void updateProgress(int progress) {
      if(progress > lastProgress) {
         progressTask.progress = progress;
         ((Activity) context).runOnUiThread(progressTask);
      }

      lastProgress = progress;
   }

   /**
    * Call once after construction. The worker thread runs OperationTask while this thread returns
    * at once.
    */
   public void start() {
      String message = context.getString(R.string.logf_op_started) + "...";
      sLogger.logPlainFormatted(message, operation.getTitle());

      System.gc();
      worker = new Thread(new OperationTask());
      worker.setName(sTag);
      worker.start();
   }

   /**
    * Sets the worker's interrupt flag. runCommands checks it before each submission and throws
    * InterruptedException, which ends OperationTask without the closing sequence.
    */
   public void cancel() {
      worker.interrupt();
   }

   /**
    * One shared instance. Its progress field is overwritten before each post to the UI thread.
    */
   class ProgressUpdater implements Runnable {
      public int progress;

      private ProgressUpdater() {}

      @Override
      public void run() {
         if(progressBar != null)
            progressBar.setProgress(progress);
         else
            dialog.setProgress(progress);

         ServiceNotification.OPERATION_PROGRESS.setProgress(progress);
      }
   }

   /**
    * Runs on the UI thread. Both widgets get a maximum of 100, matching the percentages computed
    * in runCommands.
    */
   class ProgressSetup implements Runnable {
      private ProgressSetup() {}

      @Override
      public void run() {
         if(progressBar == null) {
            dialog = new ProgressDialog(context);
            dialog.setMessage(operation.getTitle() + " ...");
            dialog.setIndeterminate(false);
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(100);
            dialog.show();
         } else {
            progressBar.setMax(100);
            progressBar.setIndeterminate(false);
         }

         ServiceNotification.OPERATION_PROGRESS.setTitle(HexFormat.format(operation.getTitle(),
                                                                      ByteReader.getChipName()));
      }
   }

   /**
    * Builds the full command plan for the operation, stage by stage, on the worker thread.
    */
   class OperationTask implements Runnable {
      private OperationTask() {}

      @Override
      public void run() {
         ProgramCommand[] steps;

         try {
            // Waits until the comm thread is ready to accept tasks, before anything is submitted.
            commThread.awaitLooper();

            lastReadLength = 0;
            operationCode = 0;

            // For first config byte 0x52, every operation other than READ_ID begins with an
            // adapter test that uses a freshly randomized pattern.
            if(ByteReader.getFirstConfigByte() == 0x52 && !operation.equals(OperationType.READ_ID)) {
               randomize();
               runSteps(CspStep.CSP_TEST_ADAPTER.getSteps());
            }

            // Ordinary operations get an extra leading stage that reads the chip ID when DEVICE_ID
            // is set. The series read ID ends with a status test and a reset, which closes that
            // stage.
            if(ControlBinder.DEVICE_ID.isSet() && operation.getKind().equals(Kind.ORDINAL) &&
                  !operation.equals(OperationType.READ_ID)) {
               beginStage(OperationType.READ_ID.ordinal());
               runStep(CspStep.CSP_SERIES_READ_ID, CMD_GET_ID, false);
            }

            switch(operation) {
            case ERASE: {
               beginStage(OperationType.ERASE.ordinal());
               runStep(CspStep.CSP_SINGLE_ERASE, CMD_ERASE, false);

               break;
            }

            case VERIFY: {
               beginStage(OperationType.VERIFY.ordinal());

               // buildReadSteps(true) leaves out the trailing status test and reset, so the stage
               // divider closes the base read and reopens the device for the other areas.
               if(ChipOption.BASE_MEM.isActive()) {
                  steps = buildReadSteps(true);
                  runWithMarks(steps, CMD_READ_BASE, false);

                  operationCode = OperationType.VERIFY.ordinal();
                  runSteps(CspStep.CSP_STAGE_DIVIDER.getSteps());
               }

               if(ChipOption.DATA_MEM.isActive())
                  runStep(CspStep.CSP_READ_DATA, CMD_READ_DATA, false);

               if(ChipOption.EXTRA_MEM.isActive())
                  runStep(CspStep.CSP_READ_EXTRA, CMD_READ_EXTRA, false);

               if(ChipOption.CFG_BITS.isActive())
                  runStep(CspStep.CSP_CONFIG_REQUEST, CMD_GET_CONFIG, false);

               if(ChipOption.LOCK_BITS.isActive())
                  runStep(CspStep.CSP_LOCK_REQUEST, CMD_GET_LOCK, false);

               if(ChipOption.USER_ID.isActive())
                  runStep(CspStep.CSP_READ_USERID, CMD_GET_USERID, false);

               break;
            }

            // Passing true to the run methods sets stageActive, so reads are parsed against blank
            // fill values instead of image contents.
            case BLANK_TEST: {
               beginStage(OperationType.BLANK_TEST.ordinal());

               if(ChipOption.BASE_MEM.isActive()) {
                  steps = buildReadSteps(true);
                  runWithMarks(steps, CMD_READ_BASE, true);

                  operationCode = OperationType.BLANK_TEST.ordinal();
                  runSteps(CspStep.CSP_STAGE_DIVIDER.getSteps());
               }

               if(ChipOption.DATA_MEM.isActive())
                  runStep(CspStep.CSP_READ_DATA, CMD_READ_DATA, true);

               if(ChipOption.EXTRA_MEM.isActive())
                  runStep(CspStep.CSP_READ_EXTRA, CMD_READ_EXTRA, true);

               if(ChipOption.USER_ID.isActive())
                  runStep(CspStep.CSP_READ_USERID, CMD_GET_USERID, true);

               break;
            }

            // Stages run in this order: optional calibration read, optional erase, optional blank
            // test, then base write with verify, then the other memory areas.
            case WRITE: {
               ImageBuffers.rewindAll();

               if(ChipOption.EXT_CAL.isActive()) {
                  beginStage(OperationType.READ_AVR_CALIBR.ordinal());

                  // First config byte 0x04 reads the security register instead of the calibration
                  // data.
                  if(ByteReader.getFirstConfigByte() != 0x04)
                     runSteps(CspStep.CSP_GET_CALIBRATION.getSteps());
                  else
                     runSteps(CspStep.CSP_GET_CNF8F_SECREG.getSteps());
               }

               if(ControlBinder.INIT_ERASE.isSet()) {
                  beginStage(OperationType.ERASE.ordinal());
                  runStep(CspStep.CSP_SERIES_ERASE, CMD_ERASE, false);
               }

               // The base blank test runs whether or not BASE_MEM is active. Data and extra reads
               // each get their own divider, and the final divider closes the stage.
               if(ControlBinder.TEST_BLANK.isSet()) {
                  beginStage(OperationType.BLANK_TEST.ordinal());

                  steps = buildReadSteps(true);
                  runWithMarks(steps, CMD_READ_BASE, true);

                  if(ChipOption.DATA_MEM.isActive()) {
                     operationCode = OperationType.BLANK_TEST.ordinal();
                     runSteps(CspStep.CSP_STAGE_DIVIDER.getSteps());
                     runStep(CspStep.CSP_READ_DATA, CMD_READ_DATA, true);
                  }

                  // Extra memory is left out of the blank test when ztc.b(22) is true.
                  if(ChipOption.EXTRA_MEM.isActive() && 
                        !ztc.b(22)) {
                     operationCode = OperationType.BLANK_TEST.ordinal();
                     runSteps(CspStep.CSP_STAGE_DIVIDER.getSteps());
                     runStep(CspStep.CSP_READ_EXTRA, CMD_READ_EXTRA, true);
                  }

                  if(ChipOption.USER_ID.isActive())
                     runStep(CspStep.CSP_READ_USERID, CMD_GET_USERID, true);

                  addFinalDivider();
               }

               // Keeps the unlock to at most once, since both write stages check UNLOCK_BEFORE.
               boolean unlockExecuted = false;

               if(ChipOption.BASE_MEM.isActive()) {
                  int writeBlockSize = ByteReader.getWriteBlockSize();

                  // For CNF08 and CNF8E the hole bounds are recorded before the write runs, so
                  // checkMemoryHole can skip blocks inside the hole.
                  if(ztc.b(16)) {
                     ChipConfig config = ChipConfig.findByCurrentId();

                     switch(config) {
                     case CNF08:
                     case CNF8E: {
                        config.setChipValue(PicFamily.MEMORY_HOLE, ByteReader.getAppIdValue());

                        int start = (Integer) PicFamily.MEMORY_HOLE.readCommand(
                              ChipCommand.GET_MEMORY_HOLE_VALUE.withArguments(
                                    ImageBuffers.BankPhase.START));
                        int end = (Integer) PicFamily.MEMORY_HOLE.readCommand(
                              ChipCommand.GET_MEMORY_HOLE_VALUE.withArguments(
                                    ImageBuffers.BankPhase.END));
                        setHoleRange(start, end);

                        // the hole does not end on a 16-byte boundary
                        if((end + 1) % 16 != 0)
                           memoryHoleState = 8193;

                        break;
                     }

                     default:
                        break;
                     }
                  }

                  // The size is doubled when ztc.b(31) is true, matching the doubled buffer
                  // position used below.
                  int size = progressInfo.getCount();

                  if(ztc.b(31))
                     size *= 2;

                  // Example: size 1000 with write block 64 gives 15 full blocks and remainder 40.
                  // That makes 16 writes, lastBlock 15 and lastBlockSize 40.
                  int writeCount = size / writeBlockSize;
                  int rem = size % writeBlockSize;

                  if(rem != 0)
                     writeCount++;

                  // The two extra slots hold the trailing status test and reset.
                  steps = new ProgramCommand[writeCount + 2];

                  lastBlock = -1;
                  lastBlockSize = writeBlockSize;

                  if(rem != 0) {
                     lastBlockSize = rem;
                     lastBlock = writeCount - 1;
                  }

                  int i = 0;

                  if(writeCount > 1) {
                     for(i = 0; i < writeCount; i++)
                        steps[i] = CMD_WRITE_BASE;
                  } else {
                     steps[0] = CMD_WRITE_BASE;
                     i = 1;
                  }

                  steps[i++] = CMD_TEST_STATUS;
                  steps[i++] = CMD_RESET_PROGRAMMER;

                  beginStage(OperationType.WRITE.ordinal());

                  if(ControlBinder.UNLOCK_BEFORE.isSet()) {
                     runStep(CspStep.CSP_UNLOCK_DEVICE, CMD_UNLOCK_DEVICE, false);
                     unlockExecuted = true;
                  }

                  // rangeStart holds the range start set by setProgressInfo. Example: a start of
                  // 0x100 with flag 31 gives buffer position 0x200.
                  int pos = rangeStart * (ztc.b(31) ? 2 : 1);
                  // The buffer is set to the range start before the write commands are built, and
                  // rewound after them.
                  ImageBuffers.buffers[0].position(pos);

                  runWithMarks(steps, CMD_WRITE_BASE, false);

                  ImageBuffers.buffers[0].rewind();

                  // The verify stage is opened even when FINAL_VERIFY is clear. In that case the
                  // final divider just closes it.
                  beginStage(OperationType.VERIFY.ordinal());

                  if(ControlBinder.FINAL_VERIFY.isSet()) {
                     // buildReadSteps(false) includes the status test and reset, so no divider is
                     // needed after the base read.
                     steps = buildReadSteps(false);
                     runWithMarks(steps, CMD_READ_BASE, false);
                  } else
                     addFinalDivider();
               }

               // A second write stage holds the remaining memory areas.
               beginStage(OperationType.WRITE.ordinal());

               if(ControlBinder.UNLOCK_BEFORE.isSet())
                  if(!unlockExecuted)
                     runStep(CspStep.CSP_UNLOCK_DEVICE, CMD_UNLOCK_DEVICE, false);

               if(ChipOption.DATA_MEM.isActive()) {
                  runStep(CspStep.CSP_WRITE_DATA, CMD_WRITE_DATA, false);

                  // Each area is read back right after it is written, but only when FINAL_VERIFY
                  // is set. The data read-back gets its own divider first.
                  if(ControlBinder.FINAL_VERIFY.isSet()) {
                     operationCode = OperationType.VERIFY.ordinal();
                     runSteps(CspStep.CSP_STAGE_DIVIDER.getSteps());
                     runStep(CspStep.CSP_READ_DATA, CMD_READ_DATA, false);
                  }
               }

               if("expert".equals("mobile"))
                  beginStage(OperationType.WRITE.ordinal());

               if(ChipOption.EXTRA_MEM.isActive()) {
                  runStep(CspStep.CSP_WRITE_EXTRA, CMD_WRITE_EXTRA, false);

                  // Read-backs are skipped for extra memory when ztc.b(22) is true, for
                  // configuration when ztc.b(23) is true, and for lock bits when ztc.b(21) is
                  // true.
                  if(ControlBinder.FINAL_VERIFY.isSet() && 
                        !ztc.b(22))
                     runStep(CspStep.CSP_READ_EXTRA, CMD_READ_EXTRA, false);
               }

               if(ChipOption.USER_ID.isActive()) {
                  runStep(CspStep.CSP_WRITE_USERID, CMD_SET_USERID, false);

                  if(ControlBinder.FINAL_VERIFY.isSet())
                     runStep(CspStep.CSP_READ_USERID, CMD_GET_USERID, false);
               }

               if(ChipOption.CFG_BITS.isActive()) {
                  runStep(CspStep.CSP_CONFIG_UPDATE, CMD_SET_CONFIG, false);

                  if(ControlBinder.FINAL_VERIFY.isSet() && 
                        !ztc.b(23))
                     runStep(CspStep.CSP_CONFIG_REQUEST, CMD_GET_CONFIG, false);
               }

               if(ChipOption.LOCK_BITS.isActive()) {
                  runStep(CspStep.CSP_LOCK_UPDATE, CMD_SET_LOCK, false);

                  if(ControlBinder.FINAL_VERIFY.isSet() && 
                        !ztc.b(21))
                     runStep(CspStep.CSP_LOCK_REQUEST, CMD_GET_LOCK, false);
               }

               break;
            }

            // The base read has its own stage. A second stage then reads each other active area.
            case READ: {
               ImageBuffers.rewindAll();
               ImageBuffers.openBanks();

               if(ChipOption.BASE_MEM.isActive()) {
                  steps = buildReadSteps(false);

                  beginStage(OperationType.READ.ordinal());
                  runWithMarks(steps, CMD_READ_BASE, false);
               }

               beginStage(OperationType.READ.ordinal());

               if(ChipOption.DATA_MEM.isActive())
                  runStep(CspStep.CSP_READ_DATA, CMD_READ_DATA, false);

               if(ChipOption.CFG_BITS.isActive())
                  runStep(CspStep.CSP_CONFIG_REQUEST, CMD_GET_CONFIG, false);

               if(ChipOption.LOCK_BITS.isActive())
                  runStep(CspStep.CSP_LOCK_REQUEST, CMD_GET_LOCK, false);

               if(ChipOption.EXTRA_MEM.isActive())
                  runStep(CspStep.CSP_READ_EXTRA, CMD_READ_EXTRA, false);

               if(ChipOption.USER_ID.isActive())
                  runStep(CspStep.CSP_READ_USERID, CMD_GET_USERID, false);

               break;
            }

            // Any other operation runs the CspStep supplied by its type under stage code 0. When
            // there is none, only the closing sequence runs.
            default: {
               CspStep step = operation.getStep(); 

               if(step != null) {
                  beginStage(0);
                  runSteps(step.getSteps());
               }

               break;
            }
            }

            // Reached only when nothing was interrupted. An interrupt jumps to the empty catch, so
            // neither the epilogue nor submitEnd is sent.
            finishOperation();
         } catch(InterruptedException error) {}
      }

      /**
       * Returns one read command per block of base memory, minus any hole, plus a status test and
       * a reset when verify is false. Example: base 4096 with read block 256 gives 16 reads and 18
       * commands in all.
       */
      private ProgramCommand[] buildReadSteps(boolean verify) {
         ProgramCommand[] commands;

         int progSize;
         int blocks;

         // Example: base 0x2000 with a hole from 0x1000 to 0x11FF gives a hole size of 0x200 and a
         // progSize of 0x1E00. Other configurations under ztc.b(16) get progSize 0 and no counted
         // blocks.
         if(ztc.b(16)) {
            ChipConfig config = ChipConfig.findByCurrentId();

            switch(config) {
            case CNF08:
            case CNF8E: {
               config.setChipValue(PicFamily.MEMORY_HOLE, ByteReader.getAppIdValue());

               int start = (Integer) PicFamily.MEMORY_HOLE.readCommand(
                     ChipCommand.GET_MEMORY_HOLE_VALUE.withArguments(
                           ImageBuffers.BankPhase.START));
               int end = (Integer) PicFamily.MEMORY_HOLE.readCommand(
                     ChipCommand.GET_MEMORY_HOLE_VALUE.withArguments(
                           ImageBuffers.BankPhase.END));

               int size = end + 1 - start;
               progSize = DeviceMode.BASE.getSize() - size;

               setHoleRange(start, end);
               break;
            }

            default:
               progSize = 0;
               break;
            }
         } else
            progSize = DeviceMode.BASE.getSize();

         blocks = progSize / ByteReader.getReadBlockSize();

         // Rounds up when the size minus the hole is not a whole number of blocks, and records
         // state 8193.
         if(ztc.b(16))
            if(progSize % ByteReader.getReadBlockSize() != 0) {
               memoryHoleState = 8193;
               blocks++;
            }

         // a shorter trailing block is read separately
         if(DeviceMode.BASE.getSize() % 16 != 0) {
            // Example: base 1000 and bank 64 give 15 full blocks and a lastReadLength of 40 for the
            // sixteenth. Only a base size that is not a multiple of 16 takes this path.
            lastReadLength = DeviceMode.BASE.getSize() - ByteReader.getReadBlockSize() * blocks;
            blocks++;

            // runCommands checks this state in its base-read branch and shortens the final
            // response and count to lastReadLength.
            memoryHoleState = 24577;
         }

         // With verify true the trailing pair is left out, because callers close the stage with a
         // divider.
         commands = new ProgramCommand[blocks + (verify ? 0 : 2)];

         // Starts at 1 so that, with a single block, the status test lands at index 1.
         int i = 1;

         if(blocks > 1) {
            for(i = 0; i < blocks; i++)
               commands[i] = CMD_READ_BASE;
         } else
            commands[0] = CMD_READ_BASE;

         if(!verify) {
            commands[i] = CMD_TEST_STATUS;
            commands[i + 1] = CMD_RESET_PROGRAMMER;
         }

         return commands;
      }
   }

   /**
    * Turns each command into a packet and patches address, length or option bytes per command
    * type. Each is wrapped in a pooled write request (no response) or a read request whose parser
    * gets the partner bytes and value chosen below. Each is submitted to the comm thread in order,
    * with a progress message after each one in counted sequences.
    */
   private void runCommands(ProgramCommand[] steps) throws InterruptedException {
      int writeBlockSize;
      int dataWriteBlockSize;

      // Block sizes are only used when writing. Other operations leave them at 0.
      if(operation.equals(OperationType.WRITE)) {
         writeBlockSize = ByteReader.getWriteBlockSize();
         dataWriteBlockSize = ByteReader.getDataWriteBlockSize();
      } else {
         writeBlockSize = 0;
         dataWriteBlockSize = 0;
      }

      // start address of the data memory
      int dataStart;

      // When ztc.b(11) is false, dataStart stays 0, and data writes keep the address already in
      // their packet.
      if(ztc.b(11))
         dataStart = ByteReader.readWord(3) & 0xFFFF;
      else
         dataStart = 0;

      // service sequences do not report progress
      int totalSteps;

      // Only the first command decides. Example: a stage divider begins with TEST_STATUS and
      // reports nothing, while an 18-command base read reports out of 18.
      switch(steps[0]) {
      case CMD_OPEN_DEVICE:
      case CMD_RESET_PROGRAMMER:
      case CMD_TEST_STATUS:
      case CMD_TEST_ADAPTER:
         totalSteps = 0;
         break;

      default:
         totalSteps = steps.length;
         break;
      }

      ChipConfig deviceValues = ChipConfig.findByCurrentId();

      int writeCount = 0;
      int baseBlock = 0;
      int dataBlock = 0;
      // blocksSincePoll and first set the status-poll rhythm shared by the base write and base
      // read branches.
      int blocksSincePoll = 0;
      // Running byte offset across the data and extra reads of this call. It is sent as the
      // parser's partner bytes.
      int readOffset = 0;
      // partner and magic are declared once per call, so a command whose branch does not set them
      // passes the previous command's values to its parser.
      int magic = 0;
      boolean skip = false;
      int step = 0;
      boolean first = true;
      byte[] partner = null;

      for(ProgramCommand current : steps) {
         // The shared enum constant's length is set before each packet is built: full size, or
         // lastBlockSize at index lastBlock. A lastBlock of -1 never matches.
         if(current.equals(CMD_WRITE_BASE)) {
            if(lastBlock != writeCount)
               current.setDataLength(ByteReader.getWriteBlockSize());
            else
               current.setDataLength(lastBlockSize);

            writeCount++;
         }

         if("expert".equals("mobile") && current.equals(CMD_OPEN_DEVICE)) {
            ltu.activate("123456", operationCode);
            operationCode = 0;
            AppPrefs.setState(ztc.g(ltu.g(), 123456));
         }

         byte[] command = current.buildPacket();

         if("expert".equals("mobile") && current.equals(CMD_OPEN_DEVICE))
            ztc.rc();

         Command task;

         // Commands that expect no response go out as write requests. All others become read
         // requests with a parser.
         if(current.isNoResponse()) {
            switch(current) {
            case CMD_WRITE_BASE: {
               // Example: block 3 with write block 64 gives offset 192. The address is rangeStart
               // + 96 when ztc.b(10) is true, and the buffer position is rangeStart * 2 + 192 when
               // ztc.b(31) is true.
               int offset = baseBlock * writeBlockSize;
               baseBlock++;

               int address = rangeStart + offset / (ztc.b(10) ? 2 : 1);
               int bufferPos = rangeStart * (ztc.b(31) ? 2 : 1) + offset;

               boolean shouldWrite = ztc.b(16) ? !checkMemoryHole(address) : true;

               setAddress(address, command);

               // A skipped block lowers totalSteps instead of raising step, so the last submitted
               // block still reports 100.
               if(!shouldWrite) {
                  totalSteps--;
                  continue;
               }

               // A block made up only of 0xFF bytes is not sent when SKIP_FF is set.
               if(ControlBinder.SKIP_FF.isSet()) {
                  byte[] source = ImageBuffers.buffers[0].array();
                  source = Arrays.copyOfRange(source, bufferPos, current.getDataLength() + bufferPos);
                  skip = isAllFF(source);

                  if(skip) {
                     totalSteps--;
                     continue;
                  }
               }

               // poll the programmer status once early and then periodically
               boolean statusCheck;

               // Trace: the status test goes out before the 2nd block, then before the 22nd, 42nd
               // and every 20th block after that, because the counter must climb from 0 to 19
               // again.
               if(blocksSincePoll == 1) {
                  statusCheck = first;
                  first = false;
               } else
                  statusCheck = blocksSincePoll == 19;

               if(statusCheck) {
                  ProgramCommand status = CMD_TEST_STATUS;
                  byte[] statusPacket = status.buildPacket();
                  int checkSize = status.getResponseLength();
                  UsbReadRequest request = new UsbReadRequest(statusPacket, checkSize);
                  request.setParser(status.parseResponse(null, 0));

                  if(Thread.currentThread().isInterrupted())
                     throw new InterruptedException();

                  if(!skip)
                     commThread.submitTask(request);

                  blocksSincePoll = 0;
               } else
                  blocksSincePoll++;

               break;
            }

            // Data writes advance by the data write block size from dataStart.
            case CMD_WRITE_DATA: {
               if(dataStart != 0) {
                  setAddress(dataBlock * dataWriteBlockSize + dataStart, command);
                  dataBlock++;
               }

               break;
            }

            // For CNF84 and CNF83, byte 2 of the packet is overwritten when the programming-state
            // flag is false.
            case CMD_SET_CONFIG: {
               switch(deviceValues) {
               case CNF84: {
                  boolean programmingFlag = (boolean) deviceValues.readCommand(
                        ChipCommand.GET_PIC_RESET_PROGRAMMING_STATE);

                  if(!programmingFlag)
                     command[2] = 1;
                  break;
               }

               case CNF83: {
                  boolean programmingFlag = (boolean) deviceValues.readCommand(
                        ChipCommand.GET_PIC_RESET_PROGRAMMING_STATE);

                  if(!programmingFlag)
                     command[2] = (byte) deviceValues.getUnitCount(ConfigKey.DISPLAY_UNITS);
                  break;
               }

               default:
                  break;
               }

               break;
            }

            default:
               break;
            }

            // The pooled request is reused, and only its payload is replaced.
            task = writeQueue.acquire();
            ((UsbWriteRequest) task).setPayload(command);
         } else {
            switch(current) {
            // During a blank-test stage the user IDs are compared with an 8-byte fill. Otherwise
            // they are compared with the stored IDs. For VERIFY, bit 0x1000000 is then set in the
            // value.
            case CMD_GET_USERID: {
               switch(operation) {
               case VERIFY:
               case BLANK_TEST:
               case WRITE:
                  if(stageActive) {
                     partner = createFill(8, 8);
                     magic = 251;
                     break;
                  }

                  partner = (byte[]) deviceValues.readCommand(ChipCommand.GET_PIC_ALL_USERID);
                  magic = 150;
                  break;

               default:
                  break;
               }

               if(operation.equals(OperationType.VERIFY))
                  magic |= 0x1000000;

               break;
            }

            // Configuration and lock reads compare against stored chip values only for VERIFY and
            // WRITE. Byte 2 is patched for CNF83 and CNF84 when the value matches.
            case CMD_GET_CONFIG: {
               switch(operation) {
               case VERIFY:
               case WRITE:
                  partner = deviceValues.getData();
                  magic = deviceValues.getConfigMagic();

                  switch(deviceValues) {
                  case CNF83:
                     if(magic == 33686)
                        command[2] = (byte) deviceValues.getUnitCount(ConfigKey.DISPLAY_UNITS);
                     break;

                  case CNF84:
                     if(magic == 33942)
                        command[2] = 1;
                     break;

                  default:
                     break;
                  }

                  break;

               default:
                  break;
               }

               if(operation.equals(OperationType.VERIFY))
                  magic |= 0x1000000;

               break;
            }

            case CMD_GET_LOCK: {
               switch(operation) {
               case VERIFY:
               case WRITE:
                  partner = new byte[]{deviceValues.getFlags()};
                  magic = deviceValues.getLockMagic();
                  break;

               default:
                  break;
               }

               if(operation.equals(OperationType.VERIFY))
                  magic |= 0x1000000;

               break;
            }

            // The value depends on a base size of 32 or 256. Any other size keeps the previous
            // value.
            case CMD_READ_LOCK_ROM_05: {
               int baseSize = DeviceMode.BASE.getSize();

               if(baseSize == 32)
                  magic = 15;
               else if(baseSize == 256)
                  magic = 127;

               break;
            }

            // The read ID is checked against the stored chip ID. The value is 96 when the high
            // nibble of the first config byte is 0x6, and 1535 when no ID is stored.
            case CMD_GET_ID: {
               partner = ByteReader.getChipId();

               if((ByteReader.getFirstConfigByte() & 0xF0) == 0x60) {
                  magic = 96;
                  break;
               }

               if(ByteReader.getChipId().length == 0)
                  magic = 1535;

               break;
            }

            // Example: block size 32 with dataStart 0x2100 puts the third block (dataBlock 2) at
            // 0x2140.
            case CMD_READ_DATA: {
               int blockSize = ByteReader.getDataReadBlockSize();

               current.setResponseLength(blockSize);

               setAddress(dataBlock * blockSize + dataStart, command);
               dataBlock++;

               switch(operation) {
               case VERIFY:
               case BLANK_TEST:
               case WRITE:
                  partner = ByteUtils.intToBytes(readOffset);
                  readOffset += blockSize;

                  if(operation.equals(OperationType.VERIFY))
                     magic = 150;
                  else if(stageActive)
                     magic = getCnfCode(DeviceMode.DATA.ordinal());
                  else
                     magic = 65686;

                  break;

               default:
                  break;
               }

               break;
            }

            case CMD_READ_BASE: {
               int readBlockSize = ByteReader.getReadBlockSize();
               int codeAddress;

               // Polling here applies only to modes declared before BLANK_TEST in OperationType, so
               // reordering OperationType changes which modes poll. The cadence is the same as on the write
               // path.
               if(operation.compareTo(OperationType.BLANK_TEST) < 0) {
                  boolean statusCheck;

                  if(blocksSincePoll == 1) {
                     statusCheck = first;
                     first = false;
                  } else
                     statusCheck = blocksSincePoll == 19;

                  if(statusCheck) {
                     ProgramCommand status = CMD_TEST_STATUS;
                     byte[] statusPacket = status.buildPacket();
                     int checkSize = status.getResponseLength();
                     UsbReadRequest request = new UsbReadRequest(statusPacket, checkSize);
                     request.setParser(status.parseResponse(null, 0));

                     if(Thread.currentThread().isInterrupted())
                        throw new InterruptedException();

                     commThread.submitTask(request);
                     blocksSincePoll = 0;
                  } else
                     blocksSincePoll++;
               }

               // Skips blocks that start inside the hole. After a jump, a correction mark carrying
               // the new address goes to the comm thread ahead of the read. When findNextBlock
               // returns -1, the read starts at holeEnd + 1 and baseBlock is left as it was.
               if(ztc.b(16)) {
                  int next = findNextBlock(baseBlock);

                  if(next == -1)
                     codeAddress = holeEnd + 1;
                  else
                     codeAddress = next * readBlockSize;

                  if(next != baseBlock) {
                     if(Thread.currentThread().isInterrupted())
                        throw new InterruptedException();

                     commThread.submitTiming(new ResponseHolder(
                           new MarkMessage(Mark.MEM_CORRECTION_MARK).setIntValue(codeAddress)
                                 .setType(operation).setCommand(CMD_READ_BASE)));
                  }

                  if(next != -1)
                     baseBlock = next;
               } else
                  codeAddress = baseBlock * readBlockSize;

               // The address is halved when ztc.b(10) is true.
               setAddress(codeAddress / (ztc.b(10) ? 2 : 1), command);

               baseBlock++;

               // the last block is shorter than the others
               if(memoryHoleState == 24577 && readBlockSize * baseBlock >= DeviceMode.BASE.getSize()) {
                  current.setResponseLength(lastReadLength);
                  setCount(lastReadLength, command);
               }

               switch(operation) {
               case VERIFY:
               case BLANK_TEST:
               case WRITE:
                  // The parser gets the block's address as partner bytes, to match the response
                  // against the image.
                  partner = ByteUtils.intToBytes(codeAddress);

                  if(operation.equals(OperationType.VERIFY))
                     magic = 150;
                  else if(stageActive)
                     magic = getCnfCode(DeviceMode.BASE.ordinal());
                  else
                     magic = 65686;

                  break;

               default:
                  break;
               }

               break;
            }

            case CMD_READ_EXTRA: {
               switch(operation) {
               case VERIFY:
               case BLANK_TEST:
               case WRITE:
                  int extraSize = DeviceMode.EXTRA.getSize();

                  partner = ByteUtils.intToBytes(readOffset);
                  readOffset += extraSize;

                  if(operation.equals(OperationType.VERIFY))
                     magic = 150;
                  else if(stageActive)
                     magic = getCnfCode(DeviceMode.EXTRA.ordinal());
                  else
                     magic = 65686;

                  break;

               default:
                  break;
               }

               break;
            }

            default:
               break;
            }

            int responseSize = current.getResponseLength();

            task = readQueue.acquire();
            ((UsbReadRequest) task).configure(command, responseSize, current.parseResponse(partner,
                  magic));
         }

         // The interrupt flag is checked before every submission, so a cancel takes effect between
         // commands.
         if(Thread.currentThread().isInterrupted())
            throw new InterruptedException();

         commThread.submitTask(task);

         if(totalSteps != 0) {
            if(Thread.currentThread().isInterrupted())
               throw new InterruptedException();

            step++;
            // Example: step 1 of 200 gives 0.5, which truncates to 0 and is raised to 1. Step 18
            // of 18 gives 100.
            int progress = (int) ((float) step / totalSteps * 100.0f);

            if(progress == 0)
               progress = 1;

            // Progress is routed through the comm thread instead of updating the UI from here.
            commThread.submitProgress(progress);
         }
      }

      // Resets progress so the next counted sequence's rising values pass the check in
      // updateProgress.
      if(totalSteps != 0) {
         lastProgress = 0;
         ((Activity) context).runOnUiThread(resetProgress);
      }
   }

   /**
    * Returns true, meaning skip, only for addresses inside the hole. In state 8193, when the range
    * goes past the hole and the block reaches its end, a one-byte write of the byte at holeEnd + 1
    * is sent once and the state is cleared.
    */
   private boolean checkMemoryHole(int codeAddress) throws InterruptedException {
      if(codeAddress < holeStart)
         return false;

      if(codeAddress > holeEnd)
         return false;

      // write the byte that follows the hole when the block crosses its end
      if(memoryHoleState == 8193)
         if(progressInfo.getEnd() > holeEnd) {
            int lastAddress = codeAddress + ByteReader.getWriteBlockSize();

            if(lastAddress > holeEnd) {
               ProgramCommand command = CMD_WRITE_BASE;
               // This changes the shared CMD_WRITE_BASE length. runCommands sets it again before
               // building the next write packet.
               command.setDataLength(1);

               UsbWriteRequest request;
               byte[] source = ImageBuffers.buffers[0].array();
               int offset = holeEnd + 1;
               source = Arrays.copyOfRange(source, offset, offset + command.getDataLength());

               boolean flag = isAllFF(source);

               if(!ControlBinder.SKIP_FF.isSet() || !flag) {
                  // The buffer position is saved and restored, so the main write sequence
                  // continues where it was.
                  int oldPos = ImageBuffers.buffers[0].position();
                  ImageBuffers.buffers[0].position(offset);

                  byte[] commandData = command.buildPacket();
                  setAddress(offset, commandData);
                  request = new UsbWriteRequest(commandData);

                  if(Thread.currentThread().isInterrupted())
                     throw new InterruptedException();

                  commThread.submitTask(request);
                  ImageBuffers.buffers[0].position(oldPos);
               }

               memoryHoleState = 0;
            }
         }

      return true;
   }

   /**
    * Callers pass DeviceMode ordinals. Only ordinal 0 with ztc.b(31) true and a config byte of
    * 0x83 or 0x84 gets its own code. Everything else gets 0x00FB.
    */
   private int getCnfCode(int step) {
      if(step == 0 && ztc.b(31))
         switch(ByteReader.getConfigBytes(1)[0]) {
         case (byte) 0x83:
            return 0x83FB;
         case (byte) 0x84:
            return 0x84FB;
         default:
            break;
         }

      return 0x00FB;
   }

   /**
    * Makes a buffer filled with 0xFF. For mode 8, or mode 0 with ztc.b(31) true, each odd byte
    * becomes 0x0F (config 0x84) or 0x3F (config 0x83). Example: createFill(8, 8) with config 0x84
    * gives FF 0F FF 0F FF 0F FF 0F.
    */
   private byte[] createFill(int size, int mode) {
      byte[] result = new byte[size];
      Arrays.fill(result, (byte) 0xFF);

      byte mask;

      if(mode == 0 && ztc.b(31) || mode == 8) {
         byte[] cnfData = ByteReader.getConfigBytes(1);

         if(cnfData[0] == (byte) 0x84)
            mask = 0x0F;
         else {
            if(ByteReader.getConfigBytes(1)[0] == (byte) 0x83)
               mask = 0x3F;
            else
               mask = 0x00;
         }

         if(mask != 0)
            for(int i = 0; i < size; i++)
               if((i & 0x01) != 0)
                  result[i] = (byte) (mask & 0xFF);
      }

      return result;
   }

   /**
    * An empty array counts as all 0xFF.
    */
   private boolean isAllFF(byte[] data) {
      boolean result = true;

      for(int i = 0; i < data.length; i++)
         if(data[i] != (byte) 0xFF) {
            result = false;
            break;
         }

      return result;
   }

   /**
    * Records the stage code and opens the device with a status test, before any commands of the
    * stage.
    */
   private void beginStage(int mode) throws InterruptedException {
      operationCode = mode;
      runSteps(CspStep.CSP_PROLOGUE.getSteps());
   }

   private void addFinalDivider() throws InterruptedException {
      runSteps(CspStep.CSP_FINAL_DIVIDER.getSteps());
   }

   /**
    * Resets the programmer and tells the comm thread that no more tasks follow.
    */
   private void finishOperation() throws InterruptedException {
      runSteps(CspStep.CSP_EPILOGUE.getSteps());

      if(Thread.currentThread().isInterrupted())
         throw new InterruptedException();

      commThread.submitEnd();
   }

   private void runSteps(ProgramCommand[] steps) throws InterruptedException {
      runCommands(steps);
   }

   /**
    * Expands the step to match memory size, then runs it between start and end marks tagged with
    * the given command.
    */
   private void runStep(CspStep step, ProgramCommand marker, boolean testBlank) 
         throws InterruptedException {
      runWithMarks(expandSteps(step), marker, testBlank);
   }

   /**
    * Brackets the commands with START_MARK and END_MARK, which both carry stageActive. A testBlank
    * run sets the flag only until the end mark is sent.
    */
   private void runWithMarks(ProgramCommand[] steps, ProgramCommand marker, boolean testBlank)
         throws InterruptedException {
      if(testBlank)
         stageActive = true;

      if(Thread.currentThread().isInterrupted())
         throw new InterruptedException();

      MarkMessage start = new MarkMessage(Mark.START_MARK).setType(operation).setCommand(marker)
            .setBoolValue(stageActive);
      commThread.submitTiming(new ResponseHolder(start));

      runSteps(steps);

      if(Thread.currentThread().isInterrupted())
         throw new InterruptedException();

      MarkMessage endMark = new MarkMessage(Mark.END_MARK).setType(operation).setCommand(marker)
            .setBoolValue(stageActive);
      commThread.submitTiming(new ResponseHolder(endMark));

      if(testBlank)
         stageActive = false;
   }

   /**
    * Data reads, data writes and extra writes repeat their one command once per block. The
    * division drops any remainder. Example: data 256 with read block 32 gives 8 commands. Other
    * steps use their fixed sequence.
    */
   private ProgramCommand[] expandSteps(CspStep step) {
      ProgramCommand[] result;
      ChipConfig config;

      switch(step) {
      case CSP_READ_DATA: {
         int count = DeviceMode.DATA.getSize() / ByteReader.getDataReadBlockSize();
         result = new ProgramCommand[count];

         for(int i = 0; i < count; i++)
            result[i] = step.stepAt(0);

         break;
      }

      case CSP_WRITE_DATA: {
         int count = DeviceMode.DATA.getSize() / ByteReader.getDataWriteBlockSize();
         result = new ProgramCommand[count];

         for(int i = 0; i < count; i++)
            result[i] = step.stepAt(0);

         break;
      }

      case CSP_WRITE_EXTRA: {
         config = ChipConfig.findByCurrentId();
         int count = DeviceMode.EXTRA.getSize() / config.getUnitCount(ConfigKey.EXTRA_WRITE_PAGE_BYTES);

         result = new ProgramCommand[count];

         for(int i = 0; i < count; i++)
            result[i] = step.stepAt(0);

         break;
      }

      default:
         result = step.getSteps();
         break;
      }

      return result;
   }

   // writes a 24-bit little-endian address into bytes 4..6 of the packet
   private void setAddress(int address, byte[] command) {
      // Packets shorter than 7 bytes are left unchanged. Example: 0x012345 becomes 45 23 01.
      if(command.length < 7)
         return;

      command[4] = (byte) (address & 0xFF);
      command[5] = (byte) ((address >> 8) & 0xFF);
      command[6] = (byte) ((address >> 16) & 0xFF);
   }

   // writes a 16-bit little-endian length into bytes 2..3 of the packet
   private void setCount(int value, byte[] command) {
      // Example: 40 becomes 0x28 0x00. Packets shorter than 4 bytes are left unchanged.
      if(command.length < 4)
         return;

      command[2] = (byte) (value & 0xFF);
      command[3] = (byte) ((value >> 8) & 0xFF);
   }

   /**
    * Only the block's start address is tested. Example: block 64 with a hole from 0x1000 to 0x11FF
    * steps from block 64 to block 72, which starts at 0x1200. In state 8193 the first block past
    * the hole returns -1 once and clears the state.
    */
   private int findNextBlock(int current) {
      int pos = current;

      for(;;) {
         int start = pos * ByteReader.getReadBlockSize();

         if(start < holeStart)
            return pos;

         if(start > holeEnd) {
            if(memoryHoleState == 8193) {
               memoryHoleState = 0;
               return -1;
            }

            return pos;
         }

         pos++;
      }
   }

   private void setHoleRange(int start, int end) {
      holeStart = start;
      holeEnd = end;
   }

   /**
    * Message -4 carries progress in arg1, and -5 interrupts the worker. Every message counts as
    * handled.
    */
   @Override
   public boolean handleMessage(Message message) {
      switch(message.what) {
      case -4:
         updateProgress(message.arg1);
         break;

      case -5:
         worker.interrupt();
         break;

      default:
         break;
      }

      return true;
   }

   /**
    * Fills the adapter test pattern with random bytes seeded from the current time, before the
    * adapter test sequence runs.
    */
   private void randomize() {
      new Random(System.currentTimeMillis()).nextBytes(CheckLevels.adapterTestPattern);

      ztc.c(CheckLevels.adapterTestPattern);
      ztc.verifyResult();
   }
}
