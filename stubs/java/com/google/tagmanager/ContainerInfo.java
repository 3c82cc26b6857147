package com.google.tagmanager;

/** Stand-in for the tag manager library's container info; no container is loaded here. */
final class ContainerInfo {
  private static final ContainerInfo INSTANCE = new ContainerInfo();

  static ContainerInfo getInstance() {
    return INSTANCE;
  }

  String getUrlParams() {
    return "";
  }
}
