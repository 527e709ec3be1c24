package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.nio.ByteBuffer;

/**
 * Static state lets the static control methods pause, resume or abort whichever instance is
 * running.
 */
public final class VerifyThread extends HandlerThread implements Handler.Callback {
  private static final String TAG = "hh";

  // Lock signaled upon loop preparation
  private static final Object preparedLock = new Object();
  // Lock signaled upon change of external-facing state
  private static final Object stateLock = new Object();

  // Message of the "operation aborted" exception used to notify waiting parties
  private static final String interruptedMessage = ExceptionFormatter.INSTANCE.formatCode(4308);

  // State of thread looper exists
  private volatile boolean looperReady;

  private static volatile boolean ready;
  private static volatile boolean busy;
  private static volatile boolean aborted;
  /**
   * Set by resumeVerify; from then on every read command resets its parser before parsing. It
   * stays set until a new VerifyThread is constructed.
   */
  private static volatile boolean flushPending;

  // Result code of the last handled message
  private int lastResultCode;
  /**
   * Static and replaced by each constructor, so the static control methods post to the handler of
   * the most recently constructed thread.
   */
  private static Handler replyHandler;

  private Handler commandHandler;
  private ProgrammerOperation programmer;
  private ObjectPool<UsbWriteRequest> writePool;
  private ObjectPool<UsbReadRequest> readPool;

  private boolean firstRun;
  // Set to flag thread loop in 'handleMessage' that it must discard all input
  private boolean cancelled;

  // Set once the end message has been handled
  private boolean finished;

  // Job mode, e.g. VERIFY or WRITE
  private CheckLevels.OperationType mode;
  private Handler resultHandler;

  // Creates thread to perform verification and sets parameters to default.
  VerifyThread(ProgrammerOperation progr, CheckLevels.OperationType jobMode, Handler commonHandler) {
    super(TAG, 1);

    // Handler to send messages on job state to
    replyHandler = commonHandler;
    mode = jobMode;
    programmer = progr;
    // Handler to which handled results will be sent
    resultHandler = null;
    looperReady = false;
    busy = false;
    ready = true;
    aborted = false;
    flushPending = false;
    firstRun = true;
  }

  // Sets new handler to which handled results will be sent
  public void setResultHandler(Handler reactor) {
    resultHandler = reactor;
  }

  private void setBusy(boolean newState) {
    synchronized(stateLock) {
      busy = newState;
    }
  }

  /**
   * Posts PURE_MEMORY_VERIFY_TILL_END before releasing the paused thread, and sets flushPending so
   * that later reads start with a reset parser. A VerifyThread must have been constructed first.
   */
  public static void resumeVerify() {
    CommandPacket packet = new CommandPacket(CheckResult.PURE_MEMORY_VERIFY_TILL_END.ordinal(), new byte[] { 0 });
    Message msg = Message.obtain(replyHandler, packet.getCode());
    msg.obj = packet.getData();
    replyHandler.sendMessage(msg);

    synchronized(stateLock) {
      SoundEffects.startLoop();
      busy = false;
      ready = true;
      aborted = false;
      flushPending = true;
      stateLock.notifyAll();
    }
  }

  /**
   * Releases the paused thread; it then sees aborted, reports PURE_MEMORY_VERIFY_SKIP and resets
   * the programmer.
   */
  public static void abort() {
    synchronized(stateLock) {
      busy = false;
      ready = true;
      aborted = true;
      stateLock.notifyAll();
    }
  }

  /**
   * Like resumeVerify, but it sends no message and leaves flushPending unchanged.
   */
  public static void unpause() {
    synchronized(stateLock) {
      SoundEffects.startLoop();
      busy = false;
      ready = true;
      aborted = false;
      stateLock.notifyAll();
    }
  }

  // Sets references to listening queues.
  public void setPools(ObjectPool<UsbWriteRequest> commandBuffer, ObjectPool<UsbReadRequest> resultBuffer) {
    writePool = commandBuffer;
    readPool = resultBuffer;
  }

  @Override
  protected void onLooperPrepared() {
    commandHandler = new Handler(getLooper(), this);
    cancelled = false;
    finished = false;

    synchronized (preparedLock) {
      looperReady = true;
      preparedLock.notify();
    } // synchronized
  }

  // Called for each message queued to this thread
  @Override
  public boolean handleMessage(Message msg) {
    // Start the loop on the first message
    if (firstRun) {
      SoundEffects.startLoop();
      firstRun = false;
    }

    // Ignore all messages once cancelled
    if (cancelled) {
      // Returning true marks the message as handled, so it is dropped silently.
      return true;
    }

    // dummy value if incoming message is unknown
    CheckResult code = CheckResult.ERROR;

    // In verify mode, wait while verification is paused and handle an abort request
    if (mode.equals(CheckLevels.OperationType.VERIFY)) {
      // Wait until 'busy' turns false
      synchronized(stateLock) {
        // A loop rather than an if, so busy is checked again after every wakeup. While waiting,
        // ready is false, which blocks producers in awaitReady.
        while (busy) {
          try {
            ready = false;
            SoundEffects.stopLoop();
            // Suspend current thread until it is awaken from another
            stateLock.wait();
          } catch (InterruptedException e) {
            // handleMessage cannot throw a checked exception, so interruption is rethrown as an
            // unchecked CodedException.
            throw new CodedException(4304, e.toString());
          }
        }
      } // synchronized

      // The current message still reaches the switch below after this reset; only later messages
      // are dropped, because cancelMessages has set cancelled.
      if (aborted) {
        // Verification was aborted - report the skip and reset the programmer
        code = CheckResult.PURE_MEMORY_VERIFY_SKIP;
        sendResults(new CommandPacket(code.ordinal(), new byte[] { 0 }));
        resetProgrammer();
      }
    } // timing of verification

    switch (msg.what) {
      case 1: // command
        Command cmd = (Command)msg.obj;
        // First, must determine if command can be executed
        if (cmd.isValid()) {
          code = CheckResult.OK;
        } else {
          code = CheckResult.TIMEOUT_ERROR;
          sendResults(new CommandPacket(code.ordinal(), new byte[] { 0 }));
          resetProgrammer();
          break;
        } // invalid command

        if (cmd.isReadCommand()) {
          // Read command - must also parse the response
          ByteBuffer rb = cmd.toBuffer();
          ResponseParser response = cmd.getResponse();

          // After verification was resumed till the end, reset the parser
          if (flushPending) {
            response.reset();
          }

          // Try to parse
          code = response.parse(rb);

          // Send to queue
          sendResults(new CommandPacket(code.ordinal(), response.getResponse()));

          // PURE_MEMORY_VERIFY_ERROR pauses instead of ending the job: the next message waits in
          // the busy loop until resumeVerify, unpause or abort. The listed failures end the job,
          // and any other failed code is only reported.
          if (code.isFailed()) {
            switch (code) {
              case PURE_MEMORY_VERIFY_ERROR:
                // busy is only waited on in VERIFY mode, so in other modes this flag does not stop
                // handling.
                setBusy(true);
                break;
              case BLANK_TEST_ERROR:
              case VERIFY_MEMORY_WRITE_ERROR:
              case MFC_ID_WRONG:
              case PIC_ID_WRONG:
              case MFC_ID_UNAVAILABLE:
              case ZIF_OVC_STATE:
              case INTERNAL_VERIFY_ERR:
              case CFG_VERIFY_ERROR:
              case LOCK_VERIFY_ERROR:
              case USERID_VERIFY_ERROR:
              case ADAPTER_WRONG:
                resetProgrammer();
                break;
              default:
                break;
            }
          } // verification error
          // Release read command
          readPool.release(cmd);
        } else {
          // Write command - release it
          writePool.release(cmd);

          if ("expert".equals("mobile") && (!AppPrefs.isStateZero())) {
            // Pause after certain commands
            byte prog = cmd.data[0];
            if ((prog == 20) || (prog == 32) || (prog == 49)) {
              int deviceIndex = cmd.data[1] & 0xff;
              try {
                Thread.sleep(CheckLevels.MOBILE_TIMEOUTS[deviceIndex]);
              } catch (InterruptedException e) {
                throw new CodedException(4304, e.toString());
              }
            } // case
          } // mobile operation
        } // write command
        break;
      case 2: // timing mark
        ResponseHolder holder = (ResponseHolder)msg.obj;

        // Send back a marker carrying the current timestamp
        sendResults(new CommandPacket(new MarkMessage(holder.getRequest()).setLongValue(System.nanoTime())));
        // Release the holder itself
        holder.reset();
        break;
      case 3: // end
        // finished must be set before notifyDone so that it reports -1 and, in WRITE mode,
        // increments the primary counter.
        finished = true;
        cancelMessages();
        notifyDone();
        break;
      case 4: // progress
        // Forward code to some external reactor, if set
        if (resultHandler != null) {
          // Reply codes on the result and reply handlers are negative: -1 finished, -2 reset or
          // interrupted, -3 marker, -4 progress with the percentage in arg1.
          Message progressMessage = resultHandler.obtainMessage(-4, msg.arg1, 0);
          resultHandler.sendMessage(progressMessage);
        }
        break;
      default:
        break;
    } // switch

    lastResultCode = code.ordinal();
    return true;
  }

  // Sends given packet to "replyHandler".
  private void sendResults(CommandPacket... packets) {
    Message msg;
    CommandPacket packet = packets[0];
    if (packet.isMarker()) {
      msg = Message.obtain(replyHandler, -3);
      msg.obj = packet.getCounter();
    } else {
      msg = Message.obtain(replyHandler, packet.getCode());
      msg.obj = packet.getData();
    }

    replyHandler.sendMessage(msg);
  }

  /**
   * The order matters: stop the programmer, drop queued messages and ignore later ones, send the
   * reset command, then report. Unless the end message was already handled, this reports -2.
   */
  private void resetProgrammer() {
    // Handle interrupted job...
    programmer.cancel();
    // Try to cancel everything
    cancelMessages();
    // ...then send the programmer reset command...
    new UsbWriteRequest(ProgramCommand.CMD_RESET_PROGRAMMER.buildPacket()).isValid();
    // ...and notify the parent object
    notifyDone();
  }

  private void notifyDone() {
    // Disable all future handling...
    SoundEffects.stopLoop();
    // ...and then send signal via 'replyHandler':
    // -1 when the thread finished, -2 otherwise.
    int code = -2;
    if (isFinished()) {
      code = -1;
    }

    // Increment SysCounter if current job was WRITE
    if (mode.equals(CheckLevels.OperationType.WRITE)) {
      if (code == -1) {
        SysCounter.incrementPrimary();
      } else {
        SysCounter.incrementSecondary();
      }
    }

    Message msg = Message.obtain(replyHandler, code, mode);
    replyHandler.sendMessage(msg);
  }

  private void cancelMessages() {
    // A null token removes every pending callback and message for this handler.
    commandHandler.removeCallbacksAndMessages(null);
    cancelled = true;
  }

  public boolean isFinished() {
    return finished;
  }

  // Queue a command for execution
  public void submitTask(Command cmd) throws InterruptedException {
    // Blocks while paused. Throws InterruptedException if the looper is not prepared yet or
    // sendMessage fails, for example because the looper is quitting.
    awaitReady();

    if (commandHandler == null) {
      throw new InterruptedException(interruptedMessage);
    }

    Message msg = commandHandler.obtainMessage(1, cmd);
    if (!commandHandler.sendMessage(msg)) {
      throw new InterruptedException(interruptedMessage);
    }
  }

  // Sends "timestamp calc" request
  public void submitTiming(Command holder) throws InterruptedException {
    awaitReady();
    if (commandHandler == null) {
      throw new InterruptedException(interruptedMessage);
    }
    Message msg = commandHandler.obtainMessage(2, holder);
    if (!commandHandler.sendMessage(msg)) {
      throw new InterruptedException(interruptedMessage);
    }
  }

  // Stop processing and return it back to idle mode
  public void submitEnd() throws InterruptedException {
    awaitReady();
    if (commandHandler == null) {
      throw new InterruptedException(interruptedMessage);
    }
    Message msg = commandHandler.obtainMessage(3);
    if (!commandHandler.sendMessage(msg)) {
      throw new InterruptedException(interruptedMessage);
    }
  }

  public void submitProgress(int progress) throws InterruptedException {
    awaitReady();
    if (commandHandler == null) {
      throw new InterruptedException(interruptedMessage);
    }
    Message msg = commandHandler.obtainMessage(4, progress, 0);
    if (!commandHandler.sendMessage(msg)) {
      throw new InterruptedException(interruptedMessage);
    }
  }

  private void awaitReady() throws InterruptedException {
    synchronized (stateLock) {
      while (!ready) {
        try {
          stateLock.wait();
        } catch (InterruptedException e) {
          throw new InterruptedException(interruptedMessage);
        }
      } // while
    } // synchronized
  }

  /**
   * Call after start() and before any submit method, since commandHandler is only created in
   * onLooperPrepared.
   */
  public void awaitLooper() throws InterruptedException {
    synchronized (preparedLock) {
      while (!looperReady) {
        try {
          preparedLock.wait();
        } catch (InterruptedException e) {
          throw new InterruptedException(interruptedMessage);
        }
      } // while
    } // synchronized
  }

} // class
