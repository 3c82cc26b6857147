package com.google.tagmanager;

import com.google.analytics.containertag.proto.MutableDebug;

/**
 * Handler for debug events.
 */
interface DebugEventHandler {

  /**
   * Registers a debug event.
   *
   * @param eventInfo EventInfo describing an event detected by the SDK that may be useful for
   *            debugging / tracing.
   */
  void onEvent(MutableDebug.EventInfo eventInfo);

}
