package com.google.tagmanager;

/** Stand-in for the tag manager library's handle factory, as DefaultDebugEventFactory implements it. */
interface HandleFactory {
  boolean isLoaded();

  ResourceHandle getHandle(String resourceName);

  ResourceHandle getFallbackHandle(String resourceName);
}
