package com.google.tagmanager;

/** Stand-in for the tag manager library's static log; writes through af. */
final class DebugLog {
  private static final Logger logger = new af();

  private DebugLog() {
  }

  static void error(String message) {
    logger.a(message);
  }

  static void warning(String message) {
    logger.b(message);
  }

  static void info(String message) {
    logger.c(message);
  }
}
