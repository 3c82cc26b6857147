/*
 * Creates debug event trackers that share one handler, container id and version: ordinary handles
 * record macro references, fallback handles record data layer events.
 */
package com.google.tagmanager;

import com.google.analytics.containertag.proto.MutableDebug;

class DefaultDebugEventFactory implements HandleFactory {

  private DebugEventHandler eventHandler;
  private String containerId;
  private String containerVersion;

  public DefaultDebugEventFactory(DebugEventHandler eventHandler, String containerId,
      String containerVersion) {
    this.eventHandler = eventHandler;
    this.containerId = containerId;
    this.containerVersion = containerVersion;
  }
  
  /**
   * Always reports loaded; handles need nothing loaded first.
   */
  @Override
  public boolean isLoaded() {
    return true;
  }
  
  @Override
  public ResourceHandle getHandle(String resourceName) {
    return new DebugEventTracker(MutableDebug.EventInfo.EventType.MACRO_REFERENCE, containerId, containerVersion,
        resourceName, eventHandler);
  }

  @Override
  public ResourceHandle getFallbackHandle(String resourceName) {
    return new DebugEventTracker(MutableDebug.EventInfo.EventType.DATA_LAYER_EVENT, containerId, containerVersion,
        resourceName, eventHandler);
  }

}
