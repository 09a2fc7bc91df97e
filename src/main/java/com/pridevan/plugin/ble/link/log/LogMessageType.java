/*
 * Two severity levels a log line can be tagged with.
 */
package com.pridevan.plugin.ble.link.log;

public enum LogMessageType {
    Info_Message,
    Warning_Message
}
