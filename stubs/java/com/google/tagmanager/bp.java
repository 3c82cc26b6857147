package com.google.tagmanager;

/** Stand-in for a tag manager library type, as ao names it. */
interface bp {
}
