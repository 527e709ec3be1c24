/*
 * Turns result messages posted by a programming operation into UI events, dialogs and log lines.
 * handleMessage clears the shared events map and then routes each Message by its what code. Code
 * -3 carries mini-log marks, -1 and -2 end an operation, and any other code becomes a CheckResult
 * whose evaluate call dispatches back into one of the RuleSet callbacks here. Those callbacks fill
 * events and the dialog title, text and kind; handleMessage then shows a dialog when evaluate
 * returns true and calls each registered listener's handleEvents. The failed, aborted and
 * completed flags carry state across the messages of one operation until its end message reads
 * them.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;

import com.wizardprog.mobile.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.TooManyListenersException;

import su.norlarel.wizardprog.WPA9n;
import su.norlarel.wizardprog.WPAOperation;
import su.norlarel.wp.struct.ztc;

public final class OperationHandler implements Handler.Callback, RuleSet
{
  /**
   * Shared by all instances and read by listeners during handleEvents. It is cleared at the start
   * of every handleMessage call, so listeners only see what the current message added. A value may
   * be null, as for EVENT_CHECKSUM_UPDATE.
   */
  public static EnumMap<Event, Object> events;
  private static final String errorLabel;

  static
  {
    // Resolved once when the class loads, and used as the prefix of error log lines through
    // HexFormat.labeled.
    errorLabel = HexFormat.getString(R.string.label_error);
    events = new EnumMap<>(Event.class);
  }

  private static final String logTag = "hj";
  /**
   * Result decoded from the latest message that is neither a mark nor an end code; most callbacks
   * return its isFailed value instead of using their lastResult argument.
   */
  private CheckResult result;

  /**
   * Static, so the limit of two listeners in addListener counts listeners across all instances.
   */
  private static List<Validatable> listeners = new ArrayList<>();
  /**
   * Timestamp of the last start mark; the next non-start mark subtracts it to get an elapsed time
   * and resets it to zero.
   */
  private long startTime;
  /**
   * Set by the callbacks, but shown only when evaluate returns true.
   */
  private String dialogTitle, dialogMessage;
  /**
   * When true an error dialog is shown, otherwise a warning dialog.
   */
  private boolean showErrorDialog;
  private Context context;
  /**
   * Message being handled; the callbacks read its obj payload, whose type depends on the result
   * code (byte array, MarkMessage or OperationType).
   */
  private Message message;
  private LogManager log;
  /**
   * failed builds up over one operation and is cleared at its end; aborted and completed are set
   * by pure-verify results and choose the wording of the failure line in logResult.
   */
  private boolean failed, aborted, completed;

  /**
   * The context is cast to Activity whenever a dialog is shown, so it must be an Activity on those
   * paths.
   */
  public OperationHandler(Context context)
  {
    this.context = context;
    log = WPA9n.getLogger();
    failed = false;
    aborted = false;
    completed = false;
  }

  @Override
  public boolean handleMessage(Message message)
  {
    // Clearing first means events from the previous message never reach listeners, even when this
    // message adds none.
    events.clear();
    this.message = message;

    /*
     * Codes -1 and -2 mark the end of an operation
     */
    if(this.message.what != -1 && this.message.what != -2)
    {
      /*
       * Process mini-log messages
       */
      if(this.message.what == -3)
      {
        // Builds a new MarkMessage from the posted one; the elapsed time below is set on this new
        // object.
        MarkMessage msg = new MarkMessage((MarkMessage) this.message.obj);

        // A memory-correction mark moves the position of the first mapped buffer during a READ, so
        // the next onMemoryRead put writes at that address; it returns without notifying
        // listeners.
        if(msg.isMemCorrectionMark())
        {
          int address = msg.getIntValue();
          if(msg.getType().equals(CheckLevels.OperationType.READ))
          {
            ((Buffer) ImageBuffers.mappedBuffers[0]).position(address);
          }
          return true;
        }

        // A start mark stores its timestamp and the next non-start mark turns its own timestamp
        // into a duration. Example: start at 1000 and end at 1450 give 450, and startTime goes
        // back to 0.
        if(msg.isStartMark())
        {
          events.put(Event.EVENT_PROCESS_STATUS, new StatusMessage(StatusMessage.MessageKind.PROCESS, msg.getCommand().getOperationId(msg)).withExtras(msg.getCommand().getTitleArgs(msg)));
          startTime = msg.getLongValue();
          events.put(Event.EVENT_MINILOG_MESSAGE, msg);
        }
        else
        {
          long elapsed = msg.getLongValue() - startTime;
          startTime = 0;
          msg.setLongValue(elapsed);
          events.put(Event.EVENT_MINILOG_MESSAGE, msg);
        }
        // Both mark branches add a mini-log event, so listeners are always called here.
        notifyListeners();
        return true;
      }

      // Defaults are set before dispatch, so a callback that sets only the dialog text keeps the
      // generic title, and the dialog is a warning unless a callback asks for an error.
      result = CheckResult.fromOrdinal(this.message.what);
      dialogTitle = context.getString(R.string.dlg_cmd_error_title);
      dialogMessage = context.getString(R.string.dlg_cmd_error_msg);
      showErrorDialog = false;

      // ID results are handled before evaluate, so their events and dialog text are ready when the
      // rule decides whether a dialog appears.
      if(result.usesIdCommand())
      {
        handleDeviceIdResult();
      }

      /*
       * Execute the rule according to received result code
       */
      if(result.evaluate(this))
      {
        if(showErrorDialog)
        {
          Dialogs.showError((Activity) context, dialogTitle, dialogMessage);
        }
        else
        {
          Dialogs.showWarning((Activity) context, dialogTitle, dialogMessage);
        }
      }

      // Once any result of the operation has failed, failed stays true until the end message.
      failed = result.isFailed() || failed;

      /*
       * Notify listeners only if some events were collected
       */
      if(!events.isEmpty())
      {
        notifyListeners();
      }

      return true;
    }

    /*
     * Operation finished
     */
    events.put(Event.EVENT_PROCESS_DONE, this.message.what);
    // End messages carry the OperationType in obj rather than a byte array.
    String currentOperation = ((CheckLevels.OperationType) this.message.obj).getTitle();

    if(!failed)
    {
      events.put(Event.EVENT_PROCESS_STATUS, (new StatusMessage(R.string.ops_status_done)).withArgs(currentOperation));
      log.logPlainFormatted(R.string.logf_op_ok, currentOperation);

      // Only a successful READ flushes the banks and asks for a checksum refresh.
      if(((CheckLevels.OperationType) this.message.obj).equals(CheckLevels.OperationType.READ))
      {
        ImageBuffers.flushBanks();
        events.put(Event.EVENT_CHECKSUM_UPDATE, null);
      }
    }
    else
    {
      /*
       * Print completion report and reset flag
       */
      logResult(currentOperation, buildVerifyReport());
    }

    failed = false; // Each new sequence starts from OK state
    // Listeners are called on both outcomes, since EVENT_PROCESS_DONE is always present at this
    // point.
    notifyListeners();

    return true;
  }

  /**
   * Writes the failure line: when aborted or completed is set, the operation name, a label and the
   * verify report are logged; otherwise a generic failure line without the report. The flag used
   * is cleared, and aborted wins when both are set.
   */
  private void logResult(String operation, String report)
  {
    StringBuilder template = new StringBuilder("%1$s . %2$s");
    if(aborted)
    {
      // Index 5 falls just before the dot, so the result reads "%1$s <label>. %2$s".
      template.insert(5, context.getString(R.string.log_label_aborted));
      log.logPlainFormatted(template.toString(), operation, report);
      aborted = false;
    }
    else if(completed)
    {
      template.insert(5, context.getString(R.string.log_label_completed));
      log.logPlainFormatted(template.toString(), operation, report);
      completed = false;
    }
    else
    {
      log.logPlainFormatted(HexFormat.joinLabels(R.string.logf_op_failed, R.string.log_op_error), operation);
    }
  }

  /**
   * Returns an empty string unless the finished operation is VERIFY. Otherwise it sums the set
   * error bits of each active bank among the first three and reports any rest of errorCounter as
   * an extra entry. Example: active banks with 3 and 0 bits and a counter of 5 give "[ <bank>:3
   * <bank>:0 <others>:2 ]".
   */
  private String buildVerifyReport()
  {
    String result = "";
    if(((CheckLevels.OperationType) message.obj).equals(CheckLevels.OperationType.VERIFY))
    {
      StringBuilder rawStats = new StringBuilder("[ ");
      int knownCount = 0;
      for(int bank = 0; bank < 3; bank++)
      {
        if(WPAOperation.ChipOption.isActiveAt(bank))
        {
          int errorCount = ImageBuffers.bitSets[bank].cardinality();
          rawStats.append(WPAOperation.ChipOption.values()[bank].toString()).append(':').append(errorCount).append(' ');
          knownCount += errorCount;
        }
      }

      /*
       * Add counter of unknown errors to keep information
       */
      int unknownCount = ImageBuffers.errorCounter.getCount() - knownCount;
      if(unknownCount != 0)
      {
        rawStats.append(context.getString(R.string.log_label_verify_others)).append(':').append(unknownCount);
      }
      else
      {
        // With no extra entry the trailing space after the last bank is dropped; with no active
        // bank the space after "[" is dropped instead, giving "[ ]".
        rawStats.setLength(rawStats.length() - 1);
      }
      rawStats.append(" ]");
      result = context.getString(R.string.log_op_verify_errors) + rawStats.toString();
    }
    return result;
  }

  /**
   * For MFC_ID_UNAVAILABLE it reports a missing ID with an error dialog. Otherwise it formats the
   * read ID from obj and the expected chip ID, in PIC style or as spaced hex, logs a match or
   * mismatch, and adds EVENT_DEVICE_ID.
   */
  private void handleDeviceIdResult()
  {
    int idColor;
    String currentIdObjectOrg, currentIdObjectDpy;
    // The chip name in bold heads either dialog text built below.
    StringBuilder chipTitle = new StringBuilder(ByteReader.getFullName()).insert(0, "<b>").append("</b>");

    if(result.equals(CheckResult.MFC_ID_UNAVAILABLE))
    {
      events.put(Event.EVENT_PROCESS_STATUS, new StatusMessage(StatusMessage.MessageKind.ERROR, R.string.ops_status_error_id_absent));
      events.put(Event.EVENT_MINILOG_MESSAGE, (new MarkMessage(CheckLevels.Mark.ERROR_MARK)).setError(result).setCommand(ProgramCommand.CMD_GET_ID));
      dialogTitle = context.getString(R.string.dlg_read_id_warn_title);
      dialogMessage = chipTitle.append(context.getString(R.string.dlg_absent_id_msg)).toString();
      log.logPlainFormatted(R.string.logf_cmd_ack_absent_id, ByteReader.getChipName());
      showErrorDialog = true;
    }
    else
    {
      if(result.isPicId())
      {
        currentIdObjectOrg = HexFormat.formatId((byte[]) message.obj, true);
        currentIdObjectDpy = HexFormat.formatId(ByteReader.getChipId(), false);
      }
      else
      {
        // The subscript 16 marks the read ID as hexadecimal in the HTML text.
        currentIdObjectOrg = HexFormat.toHex((byte[]) message.obj, ' ') + "<sub><small><small><small>16</small></small></small></sub>";
        currentIdObjectDpy = HexFormat.toHexString(ByteReader.getChipId());
      }
      if(result.isFailed())
      {
        events.put(Event.EVENT_PROCESS_STATUS, new StatusMessage(StatusMessage.MessageKind.ERROR, R.string.ops_status_error_id_wrong));
        events.put(Event.EVENT_MINILOG_MESSAGE, (new MarkMessage(CheckLevels.Mark.ERROR_MARK)).setCommand(ProgramCommand.CMD_GET_ID));
        idColor = ContextCompat.getColor(context, R.color.android_red);
        dialogTitle = context.getString(R.string.dlg_read_id_warn_title);
        dialogMessage = chipTitle.append(context.getString(R.string.dlg_read_id_warn_msg)).toString();
        // The regex is greedy, so "<.+>" replaces everything from the first "<" to the last ">"
        // before spaces are removed; "0A 1B<sub>…16…</sub>" becomes "0A1B".
        log.logPlainFormatted(R.string.logf_cmd_ack_wrong_id, currentIdObjectOrg.replaceAll("<.+>", " ").replaceAll(" ", ""), ByteReader.getChipName(), currentIdObjectDpy.replaceAll("<.+>", " ").replaceAll(" ", ""));
      }
      else
      {
        // -1 is passed when the IDs match; only a mismatch uses the red color resource.
        idColor = -1;
        log.logPlainFormatted(R.string.logf_cmd_ack_correct_id, currentIdObjectOrg.replaceAll("<.+>", " ").replaceAll(" ", ""), ByteReader.getChipName());
      }
      events.put(Event.EVENT_DEVICE_ID, new DeviceId(idColor, currentIdObjectOrg));
    }
  }

  @Override
  public boolean onLockEvent(CheckResult lastResult)
  {
    // Results with no matching Event add nothing; the payload is stored under the matching one.
    Event current = Event.forResult(lastResult);
    if(current != null)
    {
      events.put(current, message.obj);
    }
    return result.isFailed();
  }

  @Override
  public boolean onMemoryRead(CheckResult lastResult)
  {
    // The buffer index is the distance of lastResult from READ_BASE_OK in the enum, so
    // READ_BASE_OK fills buffer 0; the put advances that buffer's position, which a READ
    // correction mark can reset. It returns false rather than result.isFailed().
    ImageBuffers.mappedBuffers[lastResult.ordinal() - CheckResult.READ_BASE_OK.ordinal()].put((byte[]) message.obj);
    return false;
  }

  @Override
  public boolean onOvercurrent()
  {
    // Logs the over-current state, then asks for an error dialog naming the chip and marks
    // CMD_TEST_STATUS in the mini-log.
    log.logDebug(HexFormat.labeled(errorLabel, context.getString(R.string.log_cmd_ack_error_ovc_state)));
    log.logLevelResource(' ');
    log.logUsbResource(R.string.log_op_terminated);

    dialogTitle = context.getString(R.string.dlg_ovc_warn_title);
    dialogMessage = HexFormat.emphasize(ByteReader.getFullName()) + context.getString(R.string.dlg_ovc_warn_msg);

    events.put(Event.EVENT_PROCESS_STATUS, new StatusMessage(StatusMessage.MessageKind.ERROR, R.string.ops_status_error_ovc));
    events.put(Event.EVENT_MINILOG_MESSAGE, (new MarkMessage(CheckLevels.Mark.ERROR_MARK).setError(CheckResult.ZIF_OVC_STATE).setCommand(ProgramCommand.CMD_TEST_STATUS)));
    showErrorDialog = true;
    return result.isFailed();
  }

  @Override
  public boolean onBlankTestError()
  {
    String memoryType;
    // Bank 8 is the user ID area: its payload has no address, so the position is the error index
    // alone. Other banks read a little-endian int from the first four payload bytes, padded with
    // zeros if shorter. Example: 00 10 00 00 and index 5 give 0x1005.
    int offset = result.getBank(), errorOffset = 0;
    if(offset != 8)
    {
      errorOffset = ByteBuffer.wrap(Arrays.copyOf((byte[]) message.obj, 4), 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    errorOffset += result.getErrorIndex();
    memoryType = (offset == 8) ? MemoryType.USERID.toString().toUpperCase(Locale.US) : DeviceMode.ofIndex(offset).getLabel();

    dialogTitle = context.getString(R.string.dlg_blank_test_warn_title);
    // When ztc.b(31) is true, the address is halved by integer division, so 0x1005 is
    // shown as 0x802.
    errorOffset = errorOffset / (ztc.b(31) ? 2 : 1);
    // Dialog, log and status all show the address after the optional halving.
    dialogMessage = context.getString(R.string.dlg_blank_test_warn_msg, memoryType, errorOffset, result.getReadByte());
    log.logDebug(HexFormat.labeled(errorLabel, context.getString(R.string.log_cmd_ack_error_not_blank)));

    String memoryAddress = "[ " + memoryType + String.format(": addr=0x%1$06X byte=0x%2$02X", errorOffset, result.getReadByte()) + " ]";
    log.logUsbResource(memoryAddress);

    // For bank 8 the user ID bank index replaces the raw 8; the read byte is masked to 0..255.
    events.put(Event.EVENT_PROCESS_STATUS, new StatusMessage(StatusMessage.MessageKind.ERROR, R.string.ops_status_error_blank_test)
            .withExtras(HexFormat.verifyDetails(offset == 8 ? ImageBuffers.BankIndex.userIdBank : offset, errorOffset, (short) (0x00FF & result.getReadByte()), (short) 0xFFFF)));
    ProgramCommand cmd;
    // The bank picks the command named by the mini-log mark: 0 base, 1 data, 8 user ID, anything
    // else extra.
    switch(offset)
    {
      case 0:
        cmd = ProgramCommand.CMD_READ_BASE;
        break;
      case 1:
        cmd = ProgramCommand.CMD_READ_DATA;
        break;
      case 8:
        cmd = ProgramCommand.CMD_GET_USERID;
        break;
      default:
        cmd = ProgramCommand.CMD_READ_EXTRA;
    }
    events.put(Event.EVENT_MINILOG_MESSAGE, (new MarkMessage(CheckLevels.Mark.ERROR_MARK)).setError(result).setCommand(cmd));
    return result.isFailed();
  }

  @Override
  public boolean onTimeout()
  {
    // Unlike the other fatal handlers it keeps the default title and sets no command on the mark.
    log.logDebug(HexFormat.labeled(errorLabel, context.getString(R.string.log_cmd_ack_error_timeout)));
    log.logLevelResource(' ');
    log.logUsbResource(R.string.log_op_terminated);

    dialogMessage = context.getString(R.string.dlg_timeout_msg);
    events.put(Event.EVENT_PROCESS_STATUS, new StatusMessage(StatusMessage.MessageKind.ERROR, R.string.ops_status_error_timeout));
    events.put(Event.EVENT_MINILOG_MESSAGE, (new MarkMessage(CheckLevels.Mark.ERROR_MARK).setError(result)));
    showErrorDialog = true;
    return result.isFailed();
  }

  @Override
  public boolean onAdapterError()
  {
    // Logs the adapter failure, asks for an error dialog and marks CMD_TEST_ADAPTER in the
    // mini-log.
    log.logDebug(HexFormat.labeled(errorLabel, context.getString(R.string.log_cmd_ack_error_adapter)));
    log.logLevelResource(' ');
    log.logUsbResource(R.string.log_op_terminated);

    dialogTitle = context.getString(R.string.dlg_adapter_error_title);
    dialogMessage = context.getString(R.string.dlg_adapter_error_msg);
    events.put(Event.EVENT_PROCESS_STATUS, new StatusMessage(StatusMessage.MessageKind.ERROR, R.string.ops_status_error_adapter));
    events.put(Event.EVENT_MINILOG_MESSAGE, (new MarkMessage(CheckLevels.Mark.ERROR_MARK).setError(result).setCommand(ProgramCommand.CMD_TEST_ADAPTER)));
    showErrorDialog = true;
    return result.isFailed();
  }

  @Override
  public boolean onConfigResult(CheckResult lastResult)
  {
    switch(lastResult)
    {
      case GET_CONFIG_OK:
        /*
         * Properly received configuration,
         * extract data and store it for use by program
         */
        ChipConfig current = ChipConfig.findByCurrentId();
        // Config bytes start at offset 7 of the payload and their count comes from the current
        // chip entry; arraycopy throws if the payload is shorter than 7 plus that count.
        byte[] cfg = new byte[current.getUnitCount(ConfigKey.CONFIG_BYTES)];
        System.arraycopy(message.obj, 7, cfg, 0, cfg.length);

        switch(current)
        {
          case CNF8D:
            // Compared as unsigned, so 0x09 or 0x80 (128) is flagged but 0x08 is not.
            if((0x00FF & cfg[0]) > 0x08)
            {
              events.put(Event.EVENT_CONFIG_INCORRECT, message.obj);
            }
            break;
          case CNF8F:
            // The first byte must equal the expected byte read from the chip entry.
            if(cfg[0] != (Byte) current.readCommand(ChipCommand.GET_AT45DB_POW2_BYTE))
            {
              events.put(Event.EVENT_CONFIG_INCORRECT, message.obj);
            }
            break;
          default:
            break;
        }
        // The data is stored and EVENT_CONFIG_ACCEPTED added even after EVENT_CONFIG_INCORRECT, so
        // listeners may see both.
        current.setData(cfg);

        events.put(Event.EVENT_CONFIG_ACCEPTED, message.obj);
        break;

      case CFG_VERIFY_ERROR:
        dialogTitle = context.getString(R.string.dlg_verify_warn_title);
        log.logPlainFormatted(HexFormat.labeled(errorLabel,
                HexFormat.verifyLogLine(ImageBuffers.BankIndex.configBank,
                        result.getErrorIndex(),
                        (short) (0xFF & result.getReadByte()),
                        (short) (0xFF & result.getExpectedByte()))));
        // The argument order here is index, expected, read, unlike the log line, which puts
        // the read byte first.
        dialogMessage = context.getString(R.string.dlg_cfg_verify_warn_msg,
                result.getErrorIndex(),
                result.getExpectedByte(),
                result.getReadByte(),
                ByteReader.getChipName());

        // The status details use the same read-then-expected order as the log line.
        events.put(Event.EVENT_PROCESS_STATUS, (new StatusMessage(StatusMessage.MessageKind.ERROR, R.string.ops_status_error_verify_fuses)
                .withExtras(HexFormat.verifyDetails(ImageBuffers.BankIndex.configBank,
                        result.getErrorIndex(),
                        (short) (0xFF & result.getReadByte()),
                        (short) (0xFF & result.getExpectedByte())))));

        events.put(Event.EVENT_MINILOG_MESSAGE, (new MarkMessage(CheckLevels.Mark.ERROR_MARK).setError(result).setCommand(ProgramCommand.CMD_GET_CONFIG)));
        break;

      default:
        break;
    }
    // Other results add nothing here.
    return result.isFailed();
  }

  @Override
  public boolean onLockResult(CheckResult lastResult)
  {
    switch(lastResult)
    {
      case GET_LOCK_OK:
        /*
         * Properly received lock byte,
         * extract it and store it for use by program
         */
        byte[] lock = new byte[1];
        // One lock byte is taken from offset 7 and stored as the chip's flags.
        System.arraycopy(message.obj, 7, lock, 0, lock.length);
        ChipConfig.findByCurrentId().setFlags(lock);

        events.put(Event.EVENT_LOCK_ACCEPTED, message.obj);
        break;

      case LOCK_VERIFY_ERROR:
        dialogTitle = context.getString(R.string.dlg_verify_warn_title);
        // Lock errors have no index, so position 0 is logged and lock-specific read and expected
        // bytes are used.
        log.logPlainFormatted(HexFormat.labeled(errorLabel,
                HexFormat.verifyLogLine(ImageBuffers.BankIndex.lockBank,
                        0,
                        (short) (0xFF & result.getLockReadByte()),
                        (short) (0xFF & result.getLockExpectedByte()))));

        dialogMessage = context.getString(R.string.dlg_lock_verify_warn_msg,
                result.getLockExpectedByte(),
                result.getLockReadByte(),
                ByteReader.getChipName());

        events.put(Event.EVENT_PROCESS_STATUS, (new StatusMessage(StatusMessage.MessageKind.ERROR, R.string.ops_status_error_verify_fuses)
                .withExtras(HexFormat.verifyDetails(ImageBuffers.BankIndex.lockBank,
                        0,
                        (short) (0xFF & result.getLockReadByte()),
                        (short) (0xFF & result.getLockExpectedByte())))));

        events.put(Event.EVENT_MINILOG_MESSAGE, (new MarkMessage(CheckLevels.Mark.ERROR_MARK).setError(result).setCommand(ProgramCommand.CMD_GET_LOCK)));
        break;

      default:
        break;
    }
    return result.isFailed();
  }

  @Override
  public boolean onUserIdResult(CheckResult lastResult)
  {
    switch(lastResult)
    {
      case GET_USERID_OK:
        byte[] buffer = new byte[8];
        // Eight user ID bytes from offset 7 are handed to the chip entry with SET_PIC_ALL_USERID.
        System.arraycopy(message.obj, 7, buffer, 0, buffer.length);
        ChipConfig.findByCurrentId().sendCommand(ChipCommand.SET_PIC_ALL_USERID, buffer);

        events.put(Event.EVENT_GRAB_USERID_DONE, message.obj);
        break;

      case USERID_VERIFY_ERROR:
        dialogTitle = context.getString(R.string.dlg_verify_warn_title);
        log.logPlainFormatted(HexFormat.labeled(errorLabel,
                HexFormat.verifyLogLine(ImageBuffers.BankIndex.userIdBank,
                        result.getErrorIndex(),
                        (short) (0xFF & result.getReadByte()),
                        (short) (0xFF & result.getExpectedByte()))));

        dialogMessage = context.getString(R.string.dlg_userid_verify_warn_msg,
                result.getErrorIndex(),
                result.getExpectedByte(),
                result.getReadByte());

        // Uses the generic verify title as the status text, not the fuse verify one.
        events.put(Event.EVENT_PROCESS_STATUS, (new StatusMessage(StatusMessage.MessageKind.ERROR, R.string.ops_title_verify)
                .withExtras(HexFormat.verifyDetails(ImageBuffers.BankIndex.userIdBank,
                        result.getErrorIndex(),
                        (short) (0xFF & result.getReadByte()),
                        (short) (0xFF & result.getExpectedByte())))));

        events.put(Event.EVENT_MINILOG_MESSAGE, (new MarkMessage(CheckLevels.Mark.ERROR_MARK).setError(result).setCommand(ProgramCommand.CMD_GET_USERID)));
        break;

      default:
        break;
    }
    return result.isFailed();
  }

  @Override
  public boolean onWriteVerifyError()
  {
    // The address is the little-endian int from the first four bytes plus the error index.
    // Example: 0x0200 and index 3 give 0x0203.
    int vectorOffset = ByteBuffer.wrap(Arrays.copyOf((byte[]) message.obj, 4), 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();

    /*
     * Find address of checked subject
     */
    int valueOffset = vectorOffset + result.getErrorIndex();
    int bank = result.getBank();

    /*
     * Mark error as found
     */
    ImageBuffers.bitSets[bank].setBit(valueOffset);

    dialogTitle = context.getString(R.string.dlg_verify_warn_title);
    // Halving comes after the bit is set, so 0x0203 is shown as 0x101 while the bit stays at
    // 0x0203.
    valueOffset = valueOffset / (ztc.b(31) ? 2 : 1);
    dialogMessage = context.getString(R.string.dlg_memory_verify_warn_msg,
            DeviceMode.ofIndex(bank).getLabel(),
            valueOffset,
            result.getExpectedByte(),
            result.getReadByte());

    log.logPlainFormatted(HexFormat.labeled(errorLabel,
            HexFormat.verifyLogLine(bank,
                    valueOffset,
                    (short) (0xFF & result.getReadByte()),
                    (short) (0xFF & result.getExpectedByte()))));
    events.put(Event.EVENT_PROCESS_STATUS, (new StatusMessage(StatusMessage.MessageKind.ERROR, R.string.ops_title_verify)
            .withExtras(HexFormat.verifyDetails(bank,
                    valueOffset,
                    (short) (0xFF & result.getReadByte()),
                    (short) (0xFF & result.getExpectedByte())))));

    ProgramCommand cmd;
    // There is no user ID case here; any bank above 1 is reported as CMD_READ_EXTRA.
    switch(bank)
    {
      case 0:
        cmd = ProgramCommand.CMD_READ_BASE;
        break;
      case 1:
        cmd = ProgramCommand.CMD_READ_DATA;
        break;
      default:
        cmd = ProgramCommand.CMD_READ_EXTRA;
    }
    events.put(Event.EVENT_MINILOG_MESSAGE, (new MarkMessage(CheckLevels.Mark.ERROR_MARK).setError(result).setCommand(cmd)));

    return result.isFailed();
  }

  @Override
  public boolean onInternalVerifyError()
  {
    // Little-endian layout: expected short at 0, read data short at 2, int address at 4.
    ByteBuffer payload = ByteBuffer.wrap((byte[]) message.obj).order(ByteOrder.LITTLE_ENDIAN);
    Short expected = payload.getShort(0),
            dataL = payload.getShort(2);

    Integer offset = payload.getInt(4);
    String vectorAsHex = String.format("0x%06X", offset);
    // Four hex digits when ztc.b(31) is true, otherwise the low two; data 0x12AB shows as "12AB"
    // or "AB".
    int digitCount = ztc.b(31) ? 4 : 2;

    String dataH = String.format("%04X", dataL).substring(4 - digitCount),
            expt = String.format("%04X", expected).substring(4 - digitCount);

    dialogTitle = context.getString(R.string.dlg_verify_warn_title);
    dialogMessage = context.getString(R.string.dlg_verify_internal_error_msg,
            vectorAsHex,
            HexFormat.formatDigits(dataH),
            HexFormat.formatDigits(expt),
            ByteReader.getChipName(),
            DeviceMode.ofIndex(0).getLabel());

    // Bank -1 is passed because this error belongs to no image bank.
    log.logPlainFormatted(HexFormat.labeled(errorLabel,
            HexFormat.verifyLogLine(-1, offset, expected, dataL)));
    events.put(Event.EVENT_PROCESS_STATUS, (new StatusMessage(StatusMessage.MessageKind.ERROR, R.string.ops_title_verify))
            .withExtras(HexFormat.verifyDetails(-1, offset, expected, dataL)));

    events.put(Event.EVENT_MINILOG_MESSAGE, (new MarkMessage(CheckLevels.Mark.ERROR_MARK).setError(result).setCommand(ProgramCommand.CMD_TEST_STATUS)));
    showErrorDialog = true;
    return result.isFailed();
  }

  @Override
  public boolean onPureVerifyResult(CheckResult lastResult)
  {
    int lastMemory;
    byte[] sequence;
    int baseAddress;

    /*
     * A sequence received for analysis has two possible forms:
     * a 4-byte address followed by an array of bytes,
     * or the whole array for data lengths 6, 7 and 8
     */
    switch(lastResult)
    {
      case PURE_MEMORY_VERIFY_SKIP:
        events.put(Event.EVENT_MINILOG_MESSAGE, (new MarkMessage(CheckLevels.Mark.ERROR_MARK).setError(result).setCommand(ProgramCommand.CMD_READ_EXTRA)));
        aborted = true;
        return false;

      case PURE_MEMORY_VERIFY_TILL_END:
        events.put(Event.EVENT_MINILOG_MESSAGE, (new MarkMessage(CheckLevels.Mark.ERROR_MARK).setError(result).setCommand(ProgramCommand.CMD_READ_EXTRA)));
        break;

      case PURE_MEMORY_VERIFY_NEXT_PAGE_ERROR:
        events.put(Event.EVENT_MINILOG_MESSAGE, (new MarkMessage(CheckLevels.Mark.ERROR_MARK).setError(result).setCommand(ProgramCommand.CMD_READ_EXTRA)));
        completed = true;
        return false;

      case PURE_MEMORY_VERIFY_ERROR:
        events.put(Event.EVENT_MINILOG_MESSAGE, (new MarkMessage(CheckLevels.Mark.ERROR_MARK).setError(result).setCommand(ProgramCommand.CMD_READ_EXTRA)));

        lastMemory = result.getBank();
        switch(lastMemory)
        {
          // Banks 6 to 8 send the bytes alone with base 0; others put a 4-byte little-endian base
          // first, which is split off. Example: 10 00 00 00 AA BB gives base 0x10 and bytes AA BB.
          case 6:
          case 7:
          case 8:
            baseAddress = 0;
            sequence = (byte[]) message.obj;
            break;

          default:
            baseAddress = ByteBuffer.wrap(Arrays.copyOf((byte[]) message.obj, 4), 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            sequence = Arrays.copyOfRange((byte[]) message.obj, 4, ((byte[]) message.obj).length);
        }

        completed = true;
        // This dialog is opened directly, apart from the title and message path in handleMessage.
        VerifierDialog dialog = new VerifierDialog((Activity) context, sequence, baseAddress, result);
        dialog.show();
        return false;

      default:
        break;
    }

    return result.isFailed();
  }

  @Override
  public boolean onChecksumsReady()
  {
    // Request for software checksum update
    events.put(Event.EVENT_CHECKSUM_UPDATE, null);
    return result.isFailed();
  }

  @Override
  public boolean onCalibrationRead()
  {
    /*
     * Calibration bytes in single array
     */
    events.put(Event.EVENT_READ_AVR_CALIBR_DONE, message.obj);
    return result.isFailed();
  }

  /**
   * Throws CodedException 4255 wrapping TooManyListenersException for a listener already present
   * or for a third one; returns this for chaining.
   */
  public OperationHandler addListener(Validatable listener)
  {
    synchronized(this)
    {
      if(listeners.indexOf(listener) != -1 || listeners.size() >= 2)
      {
        throw new CodedException(4255, new TooManyListenersException());
      }
      listeners.add(listener);
      return this;
    }
  }

  public void removeListener(Validatable listener)
  {
    synchronized(this)
    {
      // Removing a listener that is not registered changes nothing.
      if(!listeners.isEmpty())
        listeners.remove(listener);
    }
  }

  /**
   * Calls handleEvents on each listener in registration order while holding this instance's lock;
   * listeners read the static events map during that call.
   */
  private void notifyListeners()
  {
    synchronized(this)
    {
      if(!listeners.isEmpty())
      {
        for(Validatable listener : listeners)
        {
          // Runs on whatever thread calls handleMessage, and the result of handleEvents is ignored.
          listener.handleEvents();
        }
      }
    }
  }

  /**
   * Constants bound to a CheckResult are the ones onLockEvent can add through forResult; the
   * others use null and are put by name.
   */
  public enum Event
  {
    EVENT_DEVICE_ID(null),
    EVENT_MINILOG_MESSAGE(null),
    EVENT_PROCESS_STATUS(null),
    EVENT_CHECKSUM_UPDATE(null),

    EVENT_UNLOCK_02_REACTION(CheckResult.UNLOCK_02_OK),
    EVENT_UNLOCK_03_REACTION(CheckResult.UNLOCK_03_OK),
    EVENT_UNLOCK_04_REACTION(CheckResult.UNLOCK_04_OK),
    EVENT_READ_LOCK_02_DATA_COMPLETE(CheckResult.READ_LOCK_ROM_02_OK),
    EVENT_READ_LOCK_03_DATA_COMPLETE(CheckResult.READ_LOCK_ROM_03_OK),
    EVENT_READ_LOCK_04_DATA_COMPLETE(CheckResult.READ_LOCK_ROM_04_OK),
    EVENT_READ_LOCK_05_DATA_COMPLETE(CheckResult.READ_LOCK_ROM_05_OK),

    EVENT_CONFIG_ACCEPTED(null),
    EVENT_CONFIG_INCORRECT(null),
    EVENT_LOCK_ACCEPTED(null),

    EVENT_READ_AVR_CALIBR_DONE(null),
    EVENT_GRAB_USERID_DONE(null),
    EVENT_PROCESS_DONE(null);

    private CheckResult result;

    Event(CheckResult code)
    {
      result = code;
    }

    /**
     * Linear search returning the first constant bound to key, or null; key must not be null,
     * since equals is called on it.
     */
    public static Event forResult(CheckResult key)
    {
      for(Event value : values())
      {
        if(key.equals(value.result))
        {
          return value;
        }
      }
      return null;
    }
  }

  /**
   * Payload of EVENT_DEVICE_ID: code is a color int or -1 on a match, text the HTML-formatted read
   * ID.
   */
  public class DeviceId
  {
    public int code;
    public String text;

    DeviceId(int code, String text)
    {
      this.code = code;
      this.text = text;
    }
  }

}
