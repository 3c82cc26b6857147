package com.google.tagmanager;

/** Stand-in for the tag manager library's log levels, from most to least verbose. */
enum LogLevel {
  VERBOSE, DEBUG, INFO, WARNING, ERROR
}
