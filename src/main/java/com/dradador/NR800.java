/*
 * Turns reader configuration requests into asynchronous command exchanges and routes each outcome
 * back to the owner's callback. Every public method wraps a parameter object bound to the shared
 * `memory` in a command: ReadEepromCommand for reads, WriteEepromCommand for writes, BuzzerCommand
 * for buzzer control, plus SetActiveModeCommand when changing active mode. It attaches listeners
 * and hands the command to the inherited `send` or `sendCommandList`. Results arrive only through
 * those listeners. They pass a decoded value to `callback`, or report success or failure under a
 * Command name. Multi-command writes put a failure listener on every command but a success
 * listener only on the last, so a completed sequence produces one success report.
 */
package com.dradador;

import protocol.BuzzerMode;
import protocol.ErrorCode;
import app.reader.command.BuzzerCommand;
import app.reader.command.ReadEepromCommand;
import app.reader.command.SetActiveModeCommand;
import app.reader.command.WriteEepromCommand;
import app.device.param.ActiveModeSetting;
import app.device.param.LegacyBuzzerSetting;
import app.device.param.PrefixParam;
import app.device.param.RepeatCountParam;
import app.device.param.ScanModeParameter;
import app.device.param.SuffixParameter;
import app.device.param.TagEventIntervalParameter;
import app.device.param.TagEventSetting;
import app.device.param.TidDelimiterSetting;
import app.device.param.VibrationSetting;
import app.transport.ResponseHandler;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.dradador.parameters.ActiveMode;
import com.dradador.parameters.BuzzerAction;
import com.dradador.parameters.ScanMode;
import com.dradador.parameters.State;
import com.dradador.parameters.event.BaseTagEvent;
import com.dradador.parameters.old.BuzzerOperationMode;
import com.util.exceptions.ErrorParameterException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;

public class NR800 extends UHFDevice {
  /**
   * Static and shared by every instance, and passed to each SetActiveModeCommand alongside the
   * requested mode, so it must not be mutated.
   */
  private static final EnumSet<ActiveMode> defaultActiveModes = EnumSet.of(ActiveMode.READ, ActiveMode.COMMAND);
  /**
   * Given to TagEventSetting both in getEventType and setEventType, so reads and writes of the
   * event type work against the same two event kinds.
   */
  private static final EnumSet<BaseTagEvent.EventType> tagEventTypes = EnumSet.of(BaseTagEvent.EventType.TAG_PRESENTED_EVENT, BaseTagEvent.EventType.TEXT_TAG_EVENT);

  /**
   * Package-private, so instances can only be created from inside com.dradador.
   */
  NR800(Context context, UsbDevice usbDevice) {
    super(context, usbDevice);
  }

  //---------------------------------------------------------Public API----------------------------------------------------------

  public void controlBuzzer(BuzzerAction buzzerAction) {
    // The BuzzerCommand success payload is Void, which is why onControlBuzzerDone takes a Void and
    // reports only the command name.
    BuzzerCommand packet = new BuzzerCommand((byte) 0, BuzzerMode.BUZZER, buzzerAction);
    packet.addSuccessListener(this::onControlBuzzerDone);
    packet.addFailureListener(this::reportControlBuzzerError);
    send(packet);
  }

  public void getBuzzerOperationMode(boolean readFromRam) {
    // The setting built from `memory` alone is the decode target. The read flag is passed through
    // unchanged, and the decoded setting reaches notifyBuzzerOperationMode through the success
    // listener.
    ReadEepromCommand<LegacyBuzzerSetting> packet = new ReadEepromCommand<>((byte) 0, readFromRam, new LegacyBuzzerSetting(memory));
    packet.addSuccessListener((LegacyBuzzerSetting setting) -> notifyBuzzerOperationMode(setting));
    packet.addFailureListener(this::reportGetBuzzerOperationModeError);
    send(packet);
  }

  public void getEventType(boolean readFromRam) {
    ReadEepromCommand<TagEventSetting> packet = new ReadEepromCommand<>((byte) 0, readFromRam, new TagEventSetting(memory, tagEventTypes, false));
    packet.addSuccessListener((TagEventSetting setting) -> notifyEventType(setting));
    packet.addFailureListener(this::reportGetEventTypeError);
    send(packet);
  }

  public void getInventoryActiveMode(boolean readFromRam) {
    ReadEepromCommand<ActiveModeSetting> packet = new ReadEepromCommand<>((byte) 0, readFromRam, new ActiveModeSetting(memory));
    packet.addSuccessListener((ActiveModeSetting setting) -> notifyInventoryActiveMode(setting));
    packet.addFailureListener(this::reportGetInventoryActiveModeError);
    send(packet);
  }

  public void getPrefix() {
    // Prefix, suffix and TID delimiter reads always pass false as the RAM flag, so callers of
    // these three getters cannot choose the source.
    ReadEepromCommand<PrefixParam> packet = new ReadEepromCommand<>((byte) 0, false, new PrefixParam(memory));
    packet.addSuccessListener((PrefixParam setting) -> notifyPrefix(setting));
    packet.addFailureListener(this::reportGetPrefixError);
    send(packet);
  }

  public void getScanMode(boolean readFromRam) {
    ReadEepromCommand<ScanModeParameter> packet = new ReadEepromCommand<>((byte) 0, readFromRam, new ScanModeParameter(memory));
    packet.addSuccessListener((ScanModeParameter setting) -> notifyScanMode(setting));
    packet.addFailureListener(this::reportGetScanModeError);
    send(packet);
  }

  public void getSuffix() {
    ReadEepromCommand<SuffixParameter> packet = new ReadEepromCommand<>((byte) 0, false, new SuffixParameter(memory));
    packet.addSuccessListener((SuffixParameter setting) -> notifySuffix(setting));
    packet.addFailureListener(this::reportGetSuffixError);
    send(packet);
  }

  public void getTagEventInterval(boolean readFromRam) {
    ReadEepromCommand<TagEventIntervalParameter> packet = new ReadEepromCommand<>((byte) 0, readFromRam, new TagEventIntervalParameter(memory));
    packet.addSuccessListener((TagEventIntervalParameter setting) -> notifyTagEventInterval(setting));
    packet.addFailureListener(this::reportGetTagEventIntervalError);
    send(packet);
  }

  public void getTagPresentedRepeatInterval(boolean readFromRam) {
    ReadEepromCommand<RepeatCountParam> packet = new ReadEepromCommand<>((byte) 0, readFromRam, new RepeatCountParam(memory));
    packet.addSuccessListener((RepeatCountParam setting) -> notifyTagPresentedRepeatInterval(setting));
    // Failures here go through the inherited forwardErrors under the
    // GET_TAG_PRESENTED_REPEAT_INTERVAL name instead of a private report method like the other
    // getters use.
    forwardErrors(Command.GET_TAG_PRESENTED_REPEAT_INTERVAL.name(), packet);
    send(packet);
  }

  public void getTidDelimiter() {
    ReadEepromCommand<TidDelimiterSetting> packet = new ReadEepromCommand<>((byte) 0, false, new TidDelimiterSetting(memory));
    packet.addSuccessListener((TidDelimiterSetting setting) -> notifyTidDelimiter(setting));
    packet.addFailureListener(this::reportGetTidDelimiterError);
    send(packet);
  }

  public void getVibratorState(boolean readFromRam) {
    ReadEepromCommand<VibrationSetting> packet = new ReadEepromCommand<>((byte) 0, readFromRam, new VibrationSetting(memory));
    packet.addSuccessListener((VibrationSetting setting) -> notifyVibratorState(setting));
    packet.addFailureListener(this::reportGetVibratorStateError);
    send(packet);
  }

  public void setBuzzerOperationMode(boolean saveToRam, BuzzerOperationMode mode) {
    // buildCommands returns a deque whose length can depend on saveToRam. Every step gets the
    // failure listener so a failure at any point is reported. Calling getLast on an empty deque
    // would throw NoSuchElementException, so this relies on buildCommands returning at least one
    // command.
    Deque<WriteEepromCommand<LegacyBuzzerSetting>> commands = WriteEepromCommand.buildCommands((byte) 0, saveToRam, new LegacyBuzzerSetting(memory, mode));
    for (WriteEepromCommand<LegacyBuzzerSetting> packet : commands) {
      packet.addFailureListener((object, string) -> forwardSetBuzzerOperationModeError(object, string));
    }
    // Success is attached only to the last command, so the caller hears a single
    // SET_BUZZER_OPERATION_MODE success after the whole sequence instead of one per write.
    commands.getLast().addSuccessListener(object -> onSetBuzzerOperationModeDone(object));
    sendCommandList(commands);
  }

  public <EventType extends BaseTagEvent> void setEventType (boolean saveToRam, EventType eventType) {
    try {
      // If the TagEventSetting constructor or buildCommands throws ErrorParameterException,
      // nothing is sent. Only the catch below reports the problem.
      Deque<WriteEepromCommand<TagEventSetting>> commands = WriteEepromCommand.buildCommands((byte) 0, saveToRam, new TagEventSetting(memory, tagEventTypes, eventType, false));
      for (WriteEepromCommand<TagEventSetting> packet : commands) {
        packet.addFailureListener((object, string) -> forwardSetEventTypeError(object, string));
      }
      commands.getLast().addSuccessListener(object -> onSetEventTypeDone(object));
      sendCommandList(commands);
    } catch (ErrorParameterException e) {
      e.printStackTrace();
      // The exception's own message is discarded, and the caller always receives the generic
      // ERR_PARAM message for SET_EVENT_TYPE.
      callback.didGeneralError(Command.SET_EVENT_TYPE.name(), ErrorCode.ERR_PARAM.getMessage());
    }
  }

  public void setInventoryActiveMode(boolean saveToRam, ActiveMode mode) {
    try {
      // The deque is typed as ResponseHandler so it can hold both a WriteEepromCommand and a
      // SetActiveModeCommand in send order.
      Deque<ResponseHandler> commands = new ArrayDeque<>();
      // Example: saveToRam false gives [WriteEepromCommand with RAM flag false,
      // SetActiveModeCommand]. saveToRam true gives only [SetActiveModeCommand], so no EEPROM
      // write is queued.
      if(!saveToRam){
        commands.add(new WriteEepromCommand<>((byte) 0, false, new ActiveModeSetting(memory, mode)));
      }
      commands.add(new SetActiveModeCommand((byte) 0, defaultActiveModes, mode));
      for (ResponseHandler command : commands) {
        command.addFailureListener((object, string) -> forwardSetInventoryActiveModeError(object, string));
      }
      // The last element is always the SetActiveModeCommand added just above, so the deque is
      // never empty here. Success is reported only after the mode command itself succeeds.
      commands.getLast().addSuccessListener((Object object) -> onSetInventoryActiveModeDone(object));
      sendCommandList(commands);
    } catch (ErrorParameterException e) {
      // Unlike setEventType, the exception's message is forwarded, through onGeneralError rather
      // than callback directly.
      onGeneralError(Command.SET_INVENTORY_ACTIVE_MODE.name(), e.getMessage());
    }
  }

  public void setPrefix(byte[] selectPrefix) {
    try {
      // A single command is built directly instead of through buildCommands, and the write flag is
      // fixed at true whatever the caller wants.
      WriteEepromCommand<PrefixParam> packet = new WriteEepromCommand<>((byte) 0, true, new PrefixParam(memory, selectPrefix));
      packet.addSuccessListener((PrefixParam setting) -> acknowledgePrefix(setting));
      packet.addFailureListener(this::reportSetPrefixError);
      send(packet);
    } catch (ErrorParameterException e) {
      onGeneralError(Command.SET_PREFIX.name(), e.getMessage());
    }
  }

  public void setScanMode(boolean saveToRam, ScanMode mode) {
    // There is no try block because neither ScanModeParameter nor buildCommands declares
    // ErrorParameterException on this path.
    Deque<WriteEepromCommand<ScanModeParameter>> commands = WriteEepromCommand.buildCommands((byte) 0, saveToRam, new ScanModeParameter(memory, mode));
    for (WriteEepromCommand<ScanModeParameter> packet : commands) {
      packet.addFailureListener((object, string) -> forwardSetScanModeError(object, string));
    }
    commands.getLast().addSuccessListener(object -> onSetScanModeDone(object));
    sendCommandList(commands);
  }

  public void setSuffix(byte[] suffix) {
    try {
      // Same pattern as setPrefix: one write with the flag fixed at true. The constructor may
      // reject the suffix bytes with ErrorParameterException.
      WriteEepromCommand<SuffixParameter> packet = new WriteEepromCommand<>((byte) 0, true, new SuffixParameter(memory, suffix));
      packet.addSuccessListener((SuffixParameter setting) -> acknowledgeSuffix(setting));
      packet.addFailureListener(this::reportSetSuffixError);
      send(packet);
    } catch (ErrorParameterException e) {
      // Prints the stack trace and also forwards the exception message under SET_SUFFIX.
      e.printStackTrace();
      onGeneralError(Command.SET_SUFFIX.name(), e.getMessage());
    }
  }

  public void setTagEventInterval(boolean saveToRam, int value) {
    try {
      Deque<WriteEepromCommand<TagEventIntervalParameter>> commands = WriteEepromCommand.buildCommands((byte) 0, saveToRam, new TagEventIntervalParameter(memory, value));
      for (WriteEepromCommand<TagEventIntervalParameter> packet : commands) {
        packet.addFailureListener((object, string) -> forwardSetTagEventIntervalError(object, string));
      }
      commands.getLast().addSuccessListener(object -> onSetTagEventIntervalDone(object));
      sendCommandList(commands);
    } catch (ErrorParameterException e) {
      // Reports straight to callback.didGeneralError with the exception's message, skipping
      // onGeneralError.
      callback.didGeneralError(Command.SET_TAG_EVENT_INTERVAL.name(), e.getMessage());
    }
  }

  public void setTagPresentedRepeatInterval(boolean saveToRam, int sensitivity) {
    try {
      // The sensitivity value goes into RepeatCountParam unchanged. A rejected value surfaces as
      // ErrorParameterException and is reported with the generic ERR_PARAM message.
      Deque<WriteEepromCommand<RepeatCountParam>> commands = WriteEepromCommand.buildCommands((byte) 0, saveToRam, new RepeatCountParam(memory, sensitivity));
      for (WriteEepromCommand<RepeatCountParam> packet : commands) {
        packet.addFailureListener((object, string) -> forwardSetTagPresentedRepeatIntervalError(object, string));
      }
      commands.getLast().addSuccessListener(object -> onSetTagPresentedRepeatIntervalDone(object));
      sendCommandList(commands);
    } catch (ErrorParameterException e) {
      e.printStackTrace();
      callback.didGeneralError(Command.SET_TAG_PRESENTED_REPEAT_INTERVAL.name(), ErrorCode.ERR_PARAM.getMessage());
    }
  }

  public void setTidDelimiter(Byte vendor){
    try{
      // The vendor byte is boxed and written with the flag fixed at false. Rejection by
      // TidDelimiterSetting is reported under SET_TID_DELIMITER.
      WriteEepromCommand<TidDelimiterSetting> packet = new WriteEepromCommand<>((byte) 0, false, new TidDelimiterSetting(memory, vendor));
      packet.addSuccessListener((TidDelimiterSetting setting) -> acknowledgeTidDelimiter(setting));
      packet.addFailureListener(this::reportSetTidDelimiterError);
      send(packet);
    } catch (ErrorParameterException e) {
      onGeneralError(Command.SET_TID_DELIMITER.name(), e.getMessage());
    }
  }

  public void setVibratorState(boolean saveToRam, State value) {
    Deque<WriteEepromCommand<VibrationSetting>> commands = WriteEepromCommand.buildCommands((byte) 0, saveToRam, new VibrationSetting(memory, value));
    // The success listener goes on the last command before forwardErrors wires failure handling
    // across the whole deque, so the getLast precondition from buildCommands applies here too.
    commands.getLast().addSuccessListener(object -> onSetVibratorStateDone(object));
    forwardErrors(Command.SET_VIBRATOR_STATE.name(), commands);
    sendCommandList(commands);
  }

  //---------------------------------------------------------Response , success common----------------------------------------------------------
  private void forwardSetInventoryActiveModeError(Object object, String msg) {
    // The failed command object is ignored. Only the command name and message reach
    // onGeneralError.
    onGeneralError(Command.SET_INVENTORY_ACTIVE_MODE.name(), msg);
  }

  private void forwardSetTagEventIntervalError(Object object, String msg) {
    onGeneralError(Command.SET_TAG_EVENT_INTERVAL.name(), msg);
  }

  private void acknowledgePrefix(PrefixParam setting){
    // The written setting is not inspected. Any success of the single write counts as SET_PREFIX
    // done.
    onGeneralSuccess(Command.SET_PREFIX.name());
  }

  private void onSetInventoryActiveModeDone(Object object) {
    onGeneralSuccess(Command.SET_INVENTORY_ACTIVE_MODE.name());
  }

  private void forwardSetScanModeError(Object object, String msg) {
    onGeneralError(Command.SET_SCAN_MODE.name(), msg);
  }

  private void onSetTagEventIntervalDone(Object object) {
    onGeneralSuccess(Command.SET_TAG_EVENT_INTERVAL.name());
  }

  private void forwardSetTagPresentedRepeatIntervalError(Object object, String msg) {
    onGeneralError(Command.SET_TAG_PRESENTED_REPEAT_INTERVAL.name(), msg);
  }

  private void reportGetSuffixError(ErrorCode errorCode, String msg) {
    // The ErrorCode is dropped, and only the message text is forwarded with the GET_SUFFIX name.
    onGeneralError(Command.GET_SUFFIX.name(), msg);
  }

  private void notifyTagEventInterval(TagEventIntervalParameter parameter) {
    // With no callback registered the decoded interval is discarded, so a read that completes
    // before a callback is set leaves no trace.
    if (callback != null ) {
      callback.didGetTagEventInterval(parameter.getInterval());
    }
  }

  private void acknowledgeSuffix(SuffixParameter setting) {
    onGeneralSuccess(Command.SET_SUFFIX.name());
  }

  private void reportGetEventTypeError(ErrorCode errorCode, String msg) {
    onGeneralError(Command.GET_EVENT_TYPE.name(), msg);
  }

  private void onSetScanModeDone(Object object) {
    onGeneralSuccess(Command.SET_SCAN_MODE.name());
  }

  private void reportGetPrefixError(ErrorCode errorCode, String msg) {
    onGeneralError(Command.GET_PREFIX.name(), msg);
  }

  private void onSetTagPresentedRepeatIntervalDone(Object object) {
    onGeneralSuccess(Command.SET_TAG_PRESENTED_REPEAT_INTERVAL.name());
  }

  private void acknowledgeTidDelimiter(TidDelimiterSetting setting) {
    onGeneralSuccess(Command.SET_TID_DELIMITER.name());
  }

  private void notifyBuzzerOperationMode(LegacyBuzzerSetting setting){
    // Only the decoded mode is handed on. The rest of LegacyBuzzerSetting stays inside this class.
    if(callback != null){
      callback.didGetBuzzerOperationMode(setting.getMode());
    }
  }

  private void forwardSetEventTypeError(Object object, String msg) {
    onGeneralError(Command.SET_EVENT_TYPE.name(), msg);
  }

  private void onSetEventTypeDone(Object object) {
    onGeneralSuccess(Command.SET_EVENT_TYPE.name());
  }

  private void forwardSetBuzzerOperationModeError(Object object, String msg) {
    onGeneralError(Command.SET_BUZZER_OPERATION_MODE.name(), msg);
  }

  private void onSetBuzzerOperationModeDone(Object object) {
    onGeneralSuccess(Command.SET_BUZZER_OPERATION_MODE.name());
  }

  private void onControlBuzzerDone(Void v) {
    // Reached once per successful BuzzerCommand, since controlBuzzer sends a single packet.
    onGeneralSuccess(Command.CONTROL_BUZZER.name());
  }

  private void reportControlBuzzerError(ErrorCode errorCode, String msg) {
    onGeneralError(Command.CONTROL_BUZZER.name(), msg);
  }

  private void notifyVibratorState(VibrationSetting setting) {
    // The null check makes a successful vibrator read a no-op when no callback is registered.
    if (callback != null) {
      callback.didGetVibratorState(setting.getState());
    }
  }

  private void notifyPrefix(PrefixParam setting) {
    if (callback != null) {
      callback.didGetPrefix(setting.getPrefix());
    }
  }

  private void notifySuffix(SuffixParameter setting) {
    if (callback != null) {
      callback.didGetSuffix(setting.getSuffix());
    }
  }

  private void onSetVibratorStateDone(Object object) {
    onGeneralSuccess(Command.SET_VIBRATOR_STATE.name());
  }

  private void notifyTagPresentedRepeatInterval(RepeatCountParam setting) {
    if (callback != null) {
      callback.didGetTagPresentedRepeatInterval(setting.getCount());
    }
  }

  private void notifyTidDelimiter(TidDelimiterSetting setting){
    // Passes the raw value from getValue to the callback with no conversion here.
    if(callback != null) {
      callback.didGetTidDelimiter(setting.getValue());
    }
  }

  private void reportGetTagEventIntervalError(ErrorCode errorCode, String msg) {
    onGeneralError(Command.GET_TAG_EVENT_INTERVAL.name(), msg);
  }

  private void reportGetTidDelimiterError(ErrorCode errorCode, String msg) {
    onGeneralError(Command.GET_TID_DELIMITER.name(), msg);
  }

  private void reportGetScanModeError(ErrorCode errorCode, String msg) {
    onGeneralError(Command.GET_SCAN_MODE.name(), msg);
  }

  private void reportGetVibratorStateError(ErrorCode errorCode, String msg) {
    onGeneralError(Command.GET_VIBRATOR_STATE.name(), msg);
  }

  private void reportSetPrefixError(ErrorCode errorCode, String msg) {
    onGeneralError(Command.SET_PREFIX.name(), msg);
  }

  private void reportSetSuffixError(ErrorCode errorCode, String msg) {
    onGeneralError(Command.SET_SUFFIX.name(), msg);
  }

  private void reportSetTidDelimiterError(ErrorCode errorCode, String msg) {
    onGeneralError(Command.SET_TID_DELIMITER.name(), msg);
  }

  private void reportGetBuzzerOperationModeError(ErrorCode errorCode, String msg) {
    // Error handlers for reads and single writes take an ErrorCode first, while multi-command
    // write handlers take Object. The two handler families are not interchangeable as listeners.
    onGeneralError(Command.GET_BUZZER_OPERATION_MODE.name(), msg);
  }

  private void notifyInventoryActiveMode(ActiveModeSetting setting) {
    if (callback != null) {
      callback.didGetInventoryActiveMode(setting.getMode());
    }
  }

  private void notifyScanMode(ScanModeParameter setting) {
    if (callback != null) {
      callback.didGetScanMode(setting.getScanMode());
    }
  }

  private void notifyEventType(TagEventSetting setting) {
    // The event returned by getEvent is delivered as decoded, against the tagEventTypes set
    // supplied when the read was built.
    if(callback != null) {
      callback.didGetEventType(setting.getEvent());
    }
  }

  private void reportGetInventoryActiveModeError(ErrorCode errorCode, String msg) {
    // Covers the read path only. Failures of setInventoryActiveMode go through
    // forwardSetInventoryActiveModeError under a different command name.
    onGeneralError(Command.GET_INVENTORY_ACTIVE_MODE.name(), msg);
  }
}
