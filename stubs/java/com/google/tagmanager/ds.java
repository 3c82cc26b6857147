package com.google.tagmanager;

/** Stand-in for a tag manager library writer type, as ab returns it. */
interface ds {
}
