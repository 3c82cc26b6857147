package com.google.tagmanager;

import com.google.analytics.containertag.proto.MutableDebug;

import java.io.IOException;

/**
 * Sends the debug information it receives to the backend that handles debug information.
 */
class DebugEventSender implements DebugEventHandler {

  @com.google.android.gms.common.b.a
  static final String DEBUG_PATH = "/d?"; // Should start with '/' and end with '?'.
  @com.google.android.gms.common.b.a
  static final int FLUSH_THRESHOLD = 1;
  
  private int eventNumber;
  private DebugEndpoint endpoints;
  private Transport transport;
  private MutableDebug.DebugEvents pendingEvents;

  @com.google.android.gms.common.b.a
  DebugEventSender(Transport transport, DebugEndpoint endpoints) {
    this.endpoints = endpoints;
    this.transport = transport;
    pendingEvents = MutableDebug.DebugEvents.b();
  }

  public DebugEventSender(DebugEndpoint endpoints) {
    this(new TransportBuilder().build(), endpoints);
  }

  @Override
  public synchronized void onEvent(MutableDebug.EventInfo eventInfo) {
    pendingEvents.a(eventInfo);

    // With a threshold of 1, every event triggers a send attempt.
    if (pendingEvents.f() >= FLUSH_THRESHOLD) {
    	// Pending events are only cleared after a successful send. On failure they stay queued and
    	// are resent together with the next event.
    	if (flushEvents()) {
    		pendingEvents = pendingEvents.n();
    	}
    }
  }

  private byte[] serializePendingEvents() {
    return pendingEvents.q_();
  }
  
  /**
   * @return true if the events were successfully sent; false if they failed and need to be 
   * sent again.
   */
  private boolean flushEvents() {
    boolean pathSucceeded;
    try {
      // The event number goes up even when the send fails, so numbers in URLs can have gaps.
      transport.send(endpoints.buildUrl(eventNumber++), serializePendingEvents());
      pathSucceeded = true;
    } catch (IOException e) {
      DebugLog.error(
          "CtfeDebugInformationHandler: Error sending information to server "
              + "that handles debug information: "
              + e.getMessage());
      pathSucceeded = false;
    }
    return pathSucceeded;
  }
}
