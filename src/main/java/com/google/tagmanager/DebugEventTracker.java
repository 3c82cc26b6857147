/*
 * Collects one debug event record and, on release, hands it to the event handler. The constructor
 * fixes the event type and picks one adapter to match: data layer events get a rule and tag info
 * source, all others a macro evaluation source. The adapters write into the same record that
 * release later sends.
 */
package com.google.tagmanager;

import com.google.analytics.containertag.proto.MutableDebug;

class DebugEventTracker implements ResourceHandle {

  @com.google.android.gms.common.b.a
  MutableDebug.EventInfo eventInfo;
  private DebugEventHandler eventHandler;

  /* One of these two adapters is used to write entities directly into the event proto,
   * depending on the event type.
   */
  private DataLayerEvaluationInfoAdapter dataLayerInfo;
  private MacroEvaluationInfoAdapter macroInfo;

  public DebugEventTracker(MutableDebug.EventInfo.EventType eventType, String containerId,
      String containerVersion, String resourceName, DebugEventHandler eventHandler) {
    eventInfo = MutableDebug.EventInfo.b();
    eventInfo.a(eventType);
    eventInfo.a(containerId);
    eventInfo.b(containerVersion);
    eventInfo.c(resourceName);

    this.eventHandler = eventHandler;

    // Only one adapter is built, so getCallback returns null for macro events and getValue returns
    // null for data layer events.
    if (eventType.equals(MutableDebug.EventInfo.EventType.DATA_LAYER_EVENT)) {
      dataLayerInfo = new DataLayerEvaluationInfoAdapter(eventInfo.M());
    } else {
      macroInfo = new MacroEvaluationInfoAdapter(eventInfo.I());
    }
  }

  @Override
  public MacroEvaluationSource getValue() {
    return macroInfo;
  }

  @Override
  public EvaluationInfoSource getCallback() {
    return dataLayerInfo;
  }

  @Override
  public void release() {
    eventHandler.onEvent(eventInfo);
  }
}
