package com.google.tagmanager;

/** Stand-in for the tag manager library's logger interface, as af implements it. */
interface Logger {
  void a(String message);

  void a(String message, Throwable throwable);

  void b(String message);

  void b(String message, Throwable throwable);

  void c(String message);

  void c(String message, Throwable throwable);

  void d(String message);

  void d(String message, Throwable throwable);

  void e(String message);

  void e(String message, Throwable throwable);

  LogLevel a();

  void a(LogLevel logLevel);
}
