/*
 * Holds the server address for debug reports, starting at a built-in default, and builds the
 * per-event report URL from it.
 */
package com.google.tagmanager;

/**
 * Endpoint to which debug event information is reported.
 */
class DebugEndpoint {

  @com.google.android.gms.common.b.a
  static final String DEBUG_PATH = "/d?";
  static final String EVENT_NUMBER = "&event_number=";

  private static final String DEBUG_ENDPOINT = "https://www.googletagmanager.com";

  private String endpoint;

  public DebugEndpoint() {
    endpoint = DEBUG_ENDPOINT;
  }

  public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        DebugLog.info("The Ctfe server endpoint was changed to: " + endpoint);
  }

  public String getEndpoint() {
    return endpoint;
  }

  /**
   * With event number 3 the result is the endpoint, then "/d?", the container's URL parameters,
   * then "&event_number=3".
   */
  String buildUrl(int eventNumber) {
    return endpoint + DEBUG_PATH + ContainerInfo.getInstance().getUrlParams() +
        EVENT_NUMBER + eventNumber;
  }

}
