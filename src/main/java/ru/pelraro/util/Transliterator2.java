/*
 * Converts text chunk by chunk through a syllable table built once in a shared singleton. tokenize
 * walks the input; at each offset, transliterateChunk looks up the longest chunk of up to
 * CHUNK_SIZE characters, lower-cased for the lookup. A match whose first source character is upper
 * case has the first letter of its output raised through a lower-to-upper Cyrillic table. Where no
 * chunk matches, the single character is copied as it is. transliterate joins the token texts.
 */
package ru.pelraro.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class Transliterator2 {
    private static final String LATIN_SEPARATOR = "";
    private static final String CYRILLIC_SEPARATOR = "";
    private static final String LOWER_CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщэюя";
    private static final String UPPER_CYRILLIC = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЭЮЯ";

    private static final Transliterator2 INSTANCE = new Transliterator2();

    private final Hashtable<String, String> syllableMap;
    private final Hashtable<String, String> upperCaseMap;
    private final String[] sourceKeys;
    private final String[] targetValues;

    public static final int CHUNK_SIZE = 3;

    private Transliterator2() {
        sourceKeys = TextUtils.split(LATIN_SEPARATOR, CYRILLIC_SEPARATOR);
        targetValues = TextUtils.split(CYRILLIC_SEPARATOR, LATIN_SEPARATOR);
        syllableMap = new Hashtable<String, String>();
        upperCaseMap = new Hashtable<String, String>();

        // Keys and values pair by position, so targetValues must be at least as long as
        // sourceKeys. A repeated key keeps the value put last.
        for (int i = 0; i < sourceKeys.length; i++) {
            syllableMap.put(sourceKeys[i], targetValues[i]);
        }

        // Pairs letters by index, so the two alphabet strings must list the same letters in the
        // same order; for example, ё at index 6 pairs with Ё.
        for (int i = 0; i < LOWER_CYRILLIC.length(); i++) {
            upperCaseMap.put(String.valueOf(LOWER_CYRILLIC.charAt(i)), String.valueOf(UPPER_CYRILLIC.charAt(i)));
        }
    }

    public static Transliterator2 getInstance() {
        return INSTANCE;
    }

    /**
     * Tries sizes from maxChunkSize down to 1. With offset 0 in a two-character string,
     * substring(0, 3) throws and is caught, and size 2 is tried next.
     */
    public final Token transliterateChunk(String string, int offset, int maxChunkSize) {
        for (int chunkSize = maxChunkSize; chunkSize >= 1; chunkSize--) {
            try {
                String chunk = string.substring(offset, offset + chunkSize);
                boolean isUpperCase = Character.isUpperCase(chunk.charAt(0));
                String chunkLower = syllableMap.get(chunk.toLowerCase());
                if (chunkLower != null) {
                    if (isUpperCase) {
                        // Only the first output letter is raised: a lower-cased chunk whose value
                        // is "жа" becomes "Жа". When that first letter is not in upperCaseMap, the
                        // value is kept unchanged.
                        String first = upperCaseMap.get(chunkLower.substring(0, 1));
                        if (first != null) {
                            chunkLower = chunkLower.length() == 1 ? first : first + chunkLower.substring(1);
                        }
                    }
                    return new Token(chunkLower, chunkSize);
                }
            } catch (Throwable e) {
                // chunk runs past the end of the string, try a shorter one
            }
        }
        // offset must be below the string length or charAt throws; tokenize only calls with such
        // offsets.
        return new Token(String.valueOf(string.charAt(offset)), 1);
    }

    public String transliterate(String string) {
        StringBuffer result = new StringBuffer();
        List<Token> tokens = tokenize(string);
        for (Token token : tokens) {
            result.append(token.text);
        }
        return result.toString();
    }

    public List<Token> tokenize(String string) {
        List<Token> tokens = new ArrayList<Token>();
        int stringLength = string.length();
        int i = 0;
        while (i < stringLength) {
            Token token = transliterateChunk(string, i, CHUNK_SIZE);
            tokens.add(token);
            // Every token has a length of at least 1, so i strictly grows and the loop ends.
            i += token.length;
        }
        return tokens;
    }

    /**
     * Holds one output piece and the number of input characters it consumed.
     */
    public static class Token {
        public String text;
        public int length;

        private Token(String text, int length) {
            this.text = text;
            this.length = length;
        }
    }
}
