package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import ru.pelraro.PreferenceUriBuilder;

/**
 * Builds avatar urls of the form scheme://host/avatar?email=..&name=..&size=.. on the "avatar"
 * host preference.
 */
public class AvatarUrlCreator {

    public enum AvatarSize {
        /**
         * The only size defined; getSize returns 90.
         */
        IMAGE_SIZE_90x90(90);

        private final int size;

        AvatarSize(int size) {
            this.size = size;
        }

        public int getSize() {
            return size;
        }
    }

    private final PreferenceUriBuilder uriBuilder;

    public AvatarUrlCreator(PreferenceUriBuilder uriBuilder) {
        this.uriBuilder = uriBuilder;
    }

    /**
     * Makes a fresh builder on each call, so it picks up the current preference values each time.
     */
    public static String createAvatarUrl(Context context, String email, String name, int size) {
        return new AvatarUrlCreator(new PreferenceUriBuilder(context, "avatar", R.string.avatar_default_scheme_v1,
                R.string.avatar_default_host_v1)).buildUrl(email, name, size);
    }

    /**
     * Null when there is no email to ask for.
     */
    public String buildUrl(String email, String name, int size) {
        if (email == null || email.length() == 0) {
            return null;
        }
        Uri.Builder builder = uriBuilder.getUriBuilder().appendPath("avatar").appendQueryParameter("email", email);
        // A null name leaves the parameter out, while an empty name is still sent as name=.
        if (name != null) {
            builder.appendQueryParameter("name", name);
        }
        return builder.appendQueryParameter("size", String.valueOf(size)).build().toString();
    }
}
