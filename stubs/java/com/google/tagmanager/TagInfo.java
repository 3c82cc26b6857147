package com.google.tagmanager;

/** Stand-in for the tag manager library's tag info type. */
interface TagInfo {
}
