package com.google.tagmanager;

/** Stand-in for a tag manager library hit type, as aj names it. */
class ax {
}
