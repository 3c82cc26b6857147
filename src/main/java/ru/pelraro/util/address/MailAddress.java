package ru.pelraro.util.address;

import android.text.TextUtils;

/**
 * One mail address: display name, address and an optional comment, as in
 * {@code "Jane Doe" <jane@example.org> (work)}.
 */
public class MailAddress {

    private final String name;
    private final String email;
    private final String comment;

    public MailAddress(String name, String email, String comment) {
        this.name = name;
        this.email = email;
        this.comment = comment;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Same value as getEmail.
     */
    public String getAddress() {
        return email;
    }

    /** The header form that AddressParser reads back. */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // A null or empty name gives the bare address. The parser reads that back with a null
        // name.
        if (TextUtils.isEmpty(name)) {
            b.append(email);
        } else {
            // Backslashes are escaped before quotes. Doing quotes first would double the
            // backslashes just added. E.g. a"b becomes "a\"b".
            b.append('"').append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append("\" <").append(email).append('>');
        }
        if (comment != null) {
            // The comment is written unescaped.
            b.append(" (").append(comment).append(')');
        }
        return b.toString();
    }
}
