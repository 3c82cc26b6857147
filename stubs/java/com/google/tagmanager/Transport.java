package com.google.tagmanager;

import java.io.IOException;

/** Stand-in for the tag manager library's transport of debug data. */
interface Transport {
  void send(String url, byte[] body) throws IOException;
}
