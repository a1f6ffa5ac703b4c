/*
 * Log record that carries a message cycle length in milliseconds, given at construction, and a
 * call count that ResourceIDFilter stores when it lets the record through; TraceFormatter reads
 * both to print a repeat notice.
 */
package com.sydalia.shared.logger;

public class TimeCycleLogRecord extends PssLogRecord {
  private long defTime;
  private long callTime;

  public long getCallTime() {
    return callTime;
  }
  public void setCallTime(long CallTime) {
    callTime = CallTime;
  }
  public long getMsgCycle() {
    return defTime;
  }
  public void setMsgCycle(long msgCycle) {
    defTime = msgCycle;
  }

  public TimeCycleLogRecord(com.belderex.util.logging.Level level, String message, long msgCycle) {
    super(level, message);
    defTime =msgCycle;
  }

  public TimeCycleLogRecord(com.belderex.util.logging.Level level, LogResource messageConteiner, long msgCycle) {
    super(level, messageConteiner.getMessage());
    messageId = messageConteiner.getID();
    defTime =msgCycle;
  }
}
