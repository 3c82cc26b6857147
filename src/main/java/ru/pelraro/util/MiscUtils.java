/*
 * Groups unrelated static helpers whose only shared state is a lazily created Random. The helpers
 * convert between chars and single Windows-1251 bytes, encode bytes as hex or strings as modified
 * UTF-8, read JSON values with a fallback default, DES-encrypt strings, enlarge the touch area of
 * Android views, check the network, and parse or check email addresses. No method needs another to
 * be called first. Most JSON helpers and both DES helpers report failure by returning null or the
 * given default rather than throwing.
 */
package ru.pelraro.util;

import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.util.address.AddressParser;
import ru.pelraro.util.address.MailAddress;

public abstract class MiscUtils
{
    public static final String EMPTY = "";

    /**
     * Shared by nextRandomInt and created on its first call, so its seed comes from the time of
     * that first call.
     */
    private static Random random;

    /**
     * Maps one Windows-1251 byte to a char. 0xC0..0xFF become U+0410..U+044F by a fixed offset,
     * 0xA8 and 0xB8 become U+0401 and U+0451, and every other value becomes the char with the same
     * number. For example, 0xC5 gives 0x410 + 0x05 = U+0415.
     */
    public static final char decodeCp1251Char(int cp1251byte)
    {
        char c;

        // Masking to the low byte makes a sign-extended byte such as -1 read as 0xFF instead of a
        // negative value.
        cp1251byte &= 0xff;
        if (cp1251byte >= 0xC0)
            c = (char) (0x410 + cp1251byte - 0xC0);
        else if (cp1251byte == 0xA8)
            c = (char) 0x401;
        else if (cp1251byte == 0xB8)
            c = (char) 0x451;
        else
            c = (char) cp1251byte;

        return c;
    }

    /**
     * Inverse of decodeCp1251Char for U+0410..U+044F, U+0401 and U+0451; for example, U+042F gives
     * 0xC0 + 0x1F = 0xDF. Any other char is cast straight to byte, which keeps only its low eight
     * bits, so U+0141 comes out as 0x41.
     */
    public static final byte encodeCp1251Char(char c)
    {
        int cp1251byte = (int) c;

        if ((cp1251byte >= 0x410) && cp1251byte <= 0x44F)
            cp1251byte = 0xC0 + cp1251byte - 0x410;
        else if (cp1251byte == 0x401)
            cp1251byte = 0xA8;
        else if (cp1251byte == 0x451)
            cp1251byte = 0xB8;

        return (byte) cp1251byte;
    }

    /**
     * Copies every char except c. A null s throws NullPointerException, and a string without c
     * comes back as an equal new string.
     */
    public static final String removeChar(String s, char c)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0, n = s.length(); i < n; ++i)
        {
            char tmp = s.charAt(i);
            if (tmp != c)
            {
                sb.append(tmp);
            }
        }
        return sb.toString();
    }

    /**
     * Lowercase hex digit for each nibble value 0..15, stored as ASCII bytes so toHexString can
     * fill a byte buffer directly.
     */
    static final byte[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Writes two lowercase digits per byte, high nibble first, so {0x0A, 0xFF} gives "0aff" and an
     * empty array gives an empty string.
     */
    public static String toHexString(byte[] data)
    {
        byte[] buf = new byte[data.length * 2];
        int buf_pos = 0;

        for (byte b : data)
        {
            // Without the mask, a negative byte such as -1 would shift to an index outside 0..15;
            // masked, it is 255, giving 'f' and 'f'.
            int b_unsigned = b & 0xff;
            buf[buf_pos++] = HEX_DIGITS[b_unsigned >>> 4];
            buf[buf_pos++] = HEX_DIGITS[b_unsigned & 0xf];
        }
        try
        {
            return new String(buf, "ASCII");
        }
        catch (UnsupportedEncodingException e)
        {
            // Reached only if the runtime lacks the ASCII charset, in which case callers get null.
            return null;
        }
    }

    /**
     * Returns what DataOutputStream.writeUTF writes: a two-byte big-endian length followed by
     * modified UTF-8. So "A" gives 00 01 41, and U+0000 is written as the pair C0 80.
     */
    public static byte[] toModifiedUtf8(String s)
    {
        ByteArrayOutputStream byte_arr_outs = null;
        DataOutputStream out = null;
        try
        {
            byte_arr_outs = new ByteArrayOutputStream();
            out = new DataOutputStream(byte_arr_outs);
            out.writeUTF(s);
            return byte_arr_outs.toByteArray();
        }
        catch (Throwable e)
        {
            // Any failure, such as writeUTF rejecting a string whose encoding exceeds 65535 bytes
            // or a null s, is printed and rethrown as a RuntimeException with no cause or message.
            e.printStackTrace();
            throw new RuntimeException();
        }
    }

    /**
     * Returns the next int from the shared Random. The Random is created on first use with a seed
     * that mixes the current time with the calling thread's hash code.
     */
    public static int nextRandomInt()
    {
        if (random == null)
            random = new Random(System.currentTimeMillis() ^ Thread.currentThread().hashCode());
        return random.nextInt();
    }

    /**
     * Returns the array stored at key. It returns null when the key is absent, the value is not an
     * array, or json is null, since every Throwable is caught.
     */
    public static final JSONArray optJSONArray(JSONObject json, String key)
    {
        try
        {
            return json.getJSONArray(key);
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /**
     * Overwrites defaultValue only if getInt succeeds. A missing key, a value getInt cannot turn
     * into an int, or a null object leaves the default to be returned.
     */
    public static final int optInt(JSONObject o, String key, int defaultValue)
    {
        try
        {
            defaultValue = o.getInt(key);
        }
        catch (Throwable e)
        {
        }

        return defaultValue;
    }

    /**
     * Same fallback rule as the int form, using getLong.
     */
    public static final long optLong(JSONObject o, String key, long defaultValue)
    {
        try
        {
            defaultValue = o.getLong(key);
        }
        catch (Throwable e)
        {
        }

        return defaultValue;
    }

    /**
     * Same fallback rule, using getString; a null defaultValue is returned as is when the lookup
     * fails.
     */
    public static final String optString(JSONObject o, String key, String defaultValue)
    {
        try
        {
            defaultValue = o.getString(key);
        }
        catch (Throwable e)
        {
        }

        return defaultValue;
    }

    /**
     * Array form. A position out of range or a value getInt rejects returns fallback, as does a
     * null array, since every Throwable is caught.
     */
    public static final int optInt(JSONArray o, int position, int fallback)
    {
        try
        {
            fallback = o.getInt(position);
        }
        catch (Throwable e)
        {
        }
        return fallback;
    }

    /**
     * Catches Exception rather than Throwable, so only Errors escape; otherwise it behaves like
     * the int form.
     */
    public static final long optLong(JSONArray o, int position, long fallback)
    {
        try
        {
            fallback = o.getLong(position);
        }
        catch (Exception e)
        {
        }
        return fallback;
    }

    /**
     * Catches only JSONException, so a null array throws NullPointerException to the caller
     * instead of returning fallback.
     */
    public static final String optString(JSONArray o, int position, String fallback)
    {
        try
        {
            fallback = o.getString(position);
        }
        catch (JSONException e)
        {
        }
        return fallback;
    }

    /**
     * Encrypts the UTF-8 bytes of in with a DES key built from secret, then turns the cipher bytes
     * into a String through Utf8Codec.encode. desDecrypt with the same secret reverses it. Any
     * failure is printed and null is returned.
     */
    public static String desEncrypt(String in, String secret)
    {
        try
        {
            // Create a DESKeySpec object using the secret passed in
            DESKeySpec spec = new DESKeySpec(secret.getBytes("UTF-8"));
            // Create a SecretKey object using DESKeySpec object
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // The key comes from the first eight bytes of the secret's UTF-8 form. Secrets sharing
            // those bytes give the same key, and a shorter secret makes DESKeySpec throw, which
            // ends in null.
            SecretKey key = keyFactory.generateSecret(spec);
            // Convert input to byte array
            byte[] secretData = in.getBytes("UTF-8");

            // Create the cipher
            Cipher cipher = Cipher.getInstance("DES");
            // Encrypt
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // The transformation name "DES" leaves mode and padding to the provider's defaults, so
            // both directions rely on those same defaults.
            byte[] encryptedSecretData = cipher.doFinal(secretData);
            return new String(Utf8Codec.encode(encryptedSecretData));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Reverses desEncrypt. Utf8Codec.decode turns the text back into cipher bytes, which are
     * decrypted with a key derived from secret the same way. A wrong secret or altered text can
     * make doFinal throw, which returns null.
     */
    public static String desDecrypt(String in, String secret)
    {
        try
        {
            // Create a DESKeySpec object using the secret passed in
            DESKeySpec spec = new DESKeySpec(secret.getBytes("UTF-8"));
            // Create a SecretKey object using DESKeySpec object
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(spec);
            // Convert txt to be decrypted to byte array
            byte[] encryptedSecretData = Utf8Codec.decode(in);

            // Create the cipher
            Cipher cipher = Cipher.getInstance("DES");
            // Decrypt
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] secretData = cipher.doFinal(encryptedSecretData);
            return new String(secretData);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Enlarges the area in which taps reach view by the given pixel amounts on each side, by
     * installing a TouchDelegate on its parent. The parent must be a View, or the cast throws
     * ClassCastException.
     */
    public static void expandTouchArea(final View view, final int left, final int right, final int top, final int bottom)
    {
        final View parent = (View) view.getParent();
        // Posting runs the work on a later message-loop turn, by which the view has normally been
        // laid out, so getHitRect gives real bounds in parent coordinates.
        parent.post(new Runnable()
        {
            @Override
            public void run()
            {
                Rect bounds = new Rect();
                view.getHitRect(bounds);
                // A hit rect of (10,10)-(50,50) with all four amounts set to 5 becomes
                // (5,5)-(55,55).
                bounds.top -= top;
                bounds.left -= left;
                bounds.right += right;
                bounds.bottom += bottom;
                // A View holds one TouchDelegate, so this replaces any earlier delegate on the
                // parent, including one set for a sibling.
                parent.setTouchDelegate(new TouchDelegate(bounds, view));
            }
        });
    }

    /**
     * Like expandTouchArea with the same amount on all four sides; factor is added as a pixel
     * offset, not multiplied.
     */
    public static void expandTouchAreaByFactor(final View view, final float factor)
    {
        final View parent = (View) view.getParent();
        parent.post(new Runnable()
        {
            @Override
            public void run()
            {
                Rect bounds = new Rect();
                view.getHitRect(bounds);
                // Each compound assignment adds a float to an int and truncates toward zero. With
                // factor 2.7, a top of 10 becomes 7 while a right of 50 becomes 52.
                bounds.top -= factor;
                bounds.left -= factor;
                bounds.right += factor;
                bounds.bottom += factor;
                parent.setTouchDelegate(new TouchDelegate(bounds, view));
            }
        });
    }

    /**
     * True when an active network exists and is connected or connecting. A null
     * ConnectivityManager or no active network gives false.
     */
    public static final boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting() : false;
    }

    /**
     * Returns the email of the first address AddressParser finds in rawEmail, or null when it
     * finds none.
     */
    public static String parseFirstEmail(String rawEmail)
    {
        MailAddress[] addresses = AddressParser.parse(rawEmail);
        return addresses.length > 0 ? addresses[0].getEmail() : null;
    }

    public static final boolean hasEmailShape(String email2)
    {
        if (email2 == null)
        {
            return false;
        }
        int at = email2.indexOf('@');
        if (at < 0)
        {
            return false;
        }
        int point = email2.lastIndexOf('.');
        if (point < 0 || point < at)
        {
            return false;
        }
        return true;
    }

    /**
     * Stricter than hasEmailShape: null or empty gives false, and otherwise the whole string must
     * match Authenticator.EmailValidator2.EMAIL_PATTERN.
     */
    public static final boolean isValidEmail(String email2)
    {
        return !TextUtils.isEmpty(email2) && (Authenticator.EmailValidator2.EMAIL_PATTERN.matcher(email2).matches());
    }

    /**
     * Puts ", " between items and nothing after the last, so [a, b, c] gives "a, b, c" and an
     * empty list gives an empty string.
     */
    public static final String joinWithComma(List<String> strings)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strings.size(); i++)
        {
            if (i == strings.size() - 1)
            {
                sb.append(strings.get(i));
            }
            else
            {
                sb.append(strings.get(i)).append(", ");
            }
        }
        return sb.toString();
    }
}
