package com.google.tagmanager;

/** Stand-in for the tag manager library's rule info type. */
interface RuleInfo {
}
