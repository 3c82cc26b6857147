package com.google.tagmanager;

/** Stand-in for the tag manager library's transport builder: its transport only logs, it sends nothing. */
class TransportBuilder {
  Transport build() {
    return (url, body) -> DebugLog.info("Debug data not sent (stand-in): " + body.length + " bytes for " + url);
  }
}
