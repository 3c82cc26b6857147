/*
 * Immutable major.minor.patch triple with field-wise equality and a matching hash. Its ordering
 * runs opposite to ascending version numbers: compareWith subtracts this from the argument, so
 * sorting a list puts the highest version first.
 */
package ru.pelraro.cloud.utils;

import java.io.Serializable;

public class Version implements Serializable, Comparable {
    private static final long serialVersionUID = 1;

    /**
     * The argument is cast, so comparing against anything other than a Version throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        return compareWith((Version) another);
    }

    public final int major;
    public final int minor;
    public final int patch;

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Combines the three fields in order, so versions that are equal under equals hash alike.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + major;
        result = 31 * result + minor;
        result = 31 * result + patch;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof Version)) {
            return false;
        }

        Version v = (Version) o;

        return this.major == v.major && this.minor == v.minor && this.patch == v.patch;
    }

    /**
     * Compares major, then minor, then patch, stopping at the first difference, and returns the
     * argument minus this. For this 1.2.5 and another 1.3.0 the result is 1, so this sorts after
     * the newer version. Only the sign matters; the magnitude is the raw difference of the
     * deciding field.
     */
    public int compareWith(Version another) {
        int res = another.major - this.major;
        if (res == 0) {
            res = another.minor - this.minor;
            if (res == 0) {
                res = another.patch - this.patch;
            }
        }
        return res;
    }
}
