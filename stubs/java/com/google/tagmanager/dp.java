package com.google.tagmanager;

/** Stand-in for a tag manager library number type; a(dp) compares two of them. */
class dp {
	private final double a;

	dp(double value) {
		this.a = value;
	}

	int a(dp other) {
		return Double.compare(this.a, other.a);
	}
}
