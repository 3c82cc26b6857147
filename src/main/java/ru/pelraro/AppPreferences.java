/*
 * Static helpers that keep app state in SharedPreferences: boolean flags, an entry type,
 * version-change tracking, a generated statistics id and GUID, a startup counter and screen size,
 * plus two writers for binary stat records and an in-memory session time. Every setter writes
 * through an editor and calls commit, so the value is stored synchronously before it returns.
 * checkVersionChange depends on the stored startup count and the previously saved version, and
 * getStatGuid builds on getStatId.
 */
package ru.pelraro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.my.mail.R;

import ru.pelraro.util.ByteBuffer2;
import ru.pelraro.util.MiscUtils;

/**
 * Declared abstract with only static members, so it serves as a namespace and is never
 * instantiated.
 */
public abstract class AppPreferences
{
    public static final int ENTER_TYPE_FIRST = 2;
    public static final int ENTER_TYPE_SECOND = 3;
    private static final String ENTER_TYPE_KEY = "enter_type";
    private static final String ATTACHMENT_SENT_KEY = "attachment_sent";
    private static final String REGISTRATION_FLAG_KEY = "registration_flag";
    /**
     * Used as a prefix so each event name gets its own boolean key; for example, event "install"
     * is stored under flyer_eventinstall.
     */
    private static final String FLYER_EVENT_KEY = "flyer_event";
    private static final String STAT_ID_KEY = "statid";
    private static final String STAT_GUID_KEY = "statguid";
    private static final String STAT_STARTUP_KEY = "statstartup";
    private static final String STAT_SCREEN_KEY = "statscr";
    private static final String SPECIAL_BUILD_ID_KEY = "specialbuildidsaved";
    private static final String NEW_VERSION_FLAG_KEY = "new_version_flag";
    private static final String VERSION_OF_PREV_START_KEY = "version_of_prev_start";

    private static final int INT_VALUE_TWO = 2;
    private static final int INT_VALUE_ONE = 1;

    /**
     * Kept only in memory, not in preferences, so it starts at 0 in every new process.
     */
    private static long sessionTime = 0;

    public static final void setFlyerEvent(SharedPreferences prefs, String event, boolean flag){
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FLYER_EVENT_KEY + event, flag);
        editor.commit();
    }

    public static final boolean isFlyerEvent(SharedPreferences prefs, String event){
        return prefs.getBoolean(FLYER_EVENT_KEY + event, false);
    }

    public static final void setRegistrationFlag(SharedPreferences prefs, boolean flag){
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(REGISTRATION_FLAG_KEY, flag);
        editor.commit();
    }

    public static final boolean getRegistrationFlag(SharedPreferences prefs){
        return prefs.getBoolean(REGISTRATION_FLAG_KEY, false);
    }

    public static final void setAttachmentSent(SharedPreferences prefs, boolean flag){
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ATTACHMENT_SENT_KEY, flag);
        editor.commit();
    }

    public static boolean isAttachmentSent(SharedPreferences prefs)
    {
        return prefs.getBoolean(ATTACHMENT_SENT_KEY, false);
    }

    public static final void setEnterType(final SharedPreferences prefs, final int enterType){
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(ENTER_TYPE_KEY, enterType);
        editor.commit();
    }

    public static final int getEnterType(final SharedPreferences prefs){
        // Returns 0 when nothing was stored, which differs from both ENTER_TYPE_FIRST and
        // ENTER_TYPE_SECOND.
        return prefs.getInt(ENTER_TYPE_KEY, 0);
    }

    public static final String getSpecialBuildIdFromResources(final Resources res){
        String save = "";
        return save;
    }

    public static final void saveAppVersion(final SharedPreferences prefs, final Resources res){
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(VERSION_OF_PREV_START_KEY, res.getString(R.string.app_version));
        editor.commit();
    }
    public static final String getVersionOfPrevStart(final SharedPreferences prefs, final Resources res){
        // Null when no version has been saved yet; checkVersionChange uses that to detect the
        // first start that records a version.
        return prefs.getString(VERSION_OF_PREV_START_KEY, null);
    }
    public static final boolean isNewVersion(final SharedPreferences prefs, final Resources res){
        // Reports only the stored flag; checkVersionChange sets it, and only clearNewVersionFlag
        // resets it.
        return prefs.getBoolean(NEW_VERSION_FLAG_KEY, false);
    }
    public static final void setNewVersionFlag(final SharedPreferences prefs, final Resources res){
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(NEW_VERSION_FLAG_KEY, true);
        editor.commit();
    }
    public static final void clearNewVersionFlag(final SharedPreferences prefs, final Resources res){
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(NEW_VERSION_FLAG_KEY, false);
        editor.commit();
    }

    /**
     * Compares the stored version with the current app_version resource. For example, stored 1.0
     * and current 1.1 set the new-version flag and store 1.1, while equal versions change nothing.
     */
    public static final void checkVersionChange(final SharedPreferences prefs, final Resources res)
    {
        // Read before anything is saved; with the default of 1, an install that never called
        // incrementStartupCount counts as a first start.
        final int startupCount = getStartupCount(prefs);
        final String prevVersion = getVersionOfPrevStart(prefs, res);
        final String currentVersion = res.getString(R.string.app_version);
        if(prevVersion !=null){
            if(!prevVersion.equals(currentVersion)){
                setNewVersionFlag(prefs, res);
                saveAppVersion(prefs, res);
            }
        }
        else
        {
            saveAppVersion(prefs, res);
            // A count above 1 means incrementStartupCount already ran on an earlier start even
            // though no version was recorded, so this run is flagged as a new version.
            if(startupCount > INT_VALUE_ONE){
                setNewVersionFlag(prefs, res);
            }
        }
    }

    /**
     * A missing or empty stored value is replaced by the resource value and committed, so later
     * calls read it straight from prefs.
     */
    public static final String getSpecialBuildId(final SharedPreferences prefs, final Resources res){
        String save = prefs.getString(SPECIAL_BUILD_ID_KEY, null);
        if(save == null || save.length() == 0){
            save = getSpecialBuildIdFromResources(res);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(SPECIAL_BUILD_ID_KEY, save);
            editor.commit();
        }
        return save;
    }

    /**
     * Generated on first use and then persisted, so it stays fixed until preferences are cleared.
     */
    public static final String getStatId(final SharedPreferences prefs){
        String save = prefs.getString(STAT_ID_KEY, null);
        if(save == null){
            save = generateStatId();
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(STAT_ID_KEY, save);
            editor.commit();
        }
        return save;
    }
    private static String generateStatId(){
        // Retries until the random value exceeds 106, so the id is always the decimal string of an
        // int of at least 107 and never negative.
        int result = 0;
        do{
            result = MiscUtils.nextRandomInt();
        } while(result <= 106);
        final String res = Integer.toString(result);
        return res;
    }
    public static final String getStatGuid(final SharedPreferences prefs){
        String save = prefs.getString(STAT_GUID_KEY, null);
        if(save == null){
            // May itself generate and store the stat id first; generateGuid needs that id to parse
            // as an int.
            save = generateGuid(getStatId(prefs));
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(STAT_GUID_KEY, save);
            editor.commit();
        }
        return save;
    }

    /**
     * Produces 32 lowercase hex digits: 16 from the current time in milliseconds, then 16 from a
     * random int in the high 32 bits ORed with the stat id in the low bits. Integer.parseInt
     * throws NumberFormatException if statId is not a decimal int.
     */
    public static final String generateGuid(final String statId){
        final StringBuilder builder = new StringBuilder();
        for(int i=0; i<2; i++){
            final long hashValue = i==0 ? (long)System.currentTimeMillis()
                    : (((long)MiscUtils.nextRandomInt()) << 32)|Integer.parseInt(statId);
            for(int j=0; j<64; j+=4){
                // Takes nibbles from most to least significant, so j=0 shifts by 60 for the top
                // nibble. For example, nibble 3 becomes 0x33 ('3') and nibble 11 becomes 0x62
                // ('b').
                int hexChar = (int)(hashValue >>> (60 - j)) & 0xf;
                if (hexChar < 10)
                    hexChar = 0x30 + hexChar; // '0' .. '9'
                else
                    hexChar = 0x57 + hexChar; // 'a' .. 'f'
                builder.append((char)hexChar);
            }
        }
        return builder.toString();
    }
    public static final void incrementStartupCount(final Context context){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        // A missing count defaults to 1, matching getStartupCount, so the first call stores 2.
        final int prev = prefs.getInt(STAT_STARTUP_KEY, 1);
        editor.putInt(STAT_STARTUP_KEY,
                prev+1);
        editor.commit();
    }
    public static final int getStartupCount(final SharedPreferences prefs){
        return prefs.getInt(STAT_STARTUP_KEY, 1);
    }

    public static final void saveScreenSize(final Context context, final int width, final int height){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        // Stored as width, 'x', height; for example, 720 and 1280 give "720x1280".
        editor.putString(STAT_SCREEN_KEY,
                new StringBuffer().append(String.valueOf(width)).append('x').append(String.valueOf(String.valueOf(height))).toString());
        editor.commit();
    }
    public static final String getScreenSize(final SharedPreferences prefs){
        return prefs.getString(STAT_SCREEN_KEY, null);
    }

    /**
     * Writes the key with writeIntBE, then marker byte 2, then the value with writeIntBE.
     * writeStatNested writes marker 1 followed by a nested buffer instead, so a reader can tell
     * the two forms apart by that byte.
     */
    public static final void writeStatPair(final ByteBuffer2 buffer, final int key, final int value){
        buffer.writeIntBE(key);
        buffer.writeByte(2);
        buffer.writeIntBE(value);
    }
    public static final void writeStatNested(final ByteBuffer2 buffer, final int key, final ByteBuffer2 nested){
        buffer.writeIntBE(key);
        buffer.writeByte(1);
        buffer.writeBuffer(nested);
    }

    public static final void setSessionTime(final long time){
        sessionTime = time;
    }
    public static final long getSessionTime(){
        return sessionTime;
    }
}
