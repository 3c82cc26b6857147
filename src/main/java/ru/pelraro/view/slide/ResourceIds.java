/*
 * Holds fixed integer identifiers grouped into nested classes: an attribute array with index
 * constants, the same attributes as named constants, and one content identifier.
 */
package ru.pelraro.view.slide;

public final class ResourceIds {

    /**
     * Each index constant equals the position of its matching entry in styleable, for example
     * styleable[threeIndex] holds the same value as AttrIds.attrThree.
     */
    public static final class StyleableIds {
        public static final int zeroIndex = 0;
        public static final int oneIndex = 1;
        public static final int twoIndex = 2;
        public static final int threeIndex = 3;
        public static final int fourIndex = 4;
        public static final int fiveIndex = 5;
        public static final int sixIndex = 6;
        public static final int sevenIndex = 7;
        public static final int eightIndex = 8;
        public static final int nineIndex = 9;
        /**
         * Values rise by one from entry to entry and match the AttrIds constants in the same
         * order, so reordering either class breaks the index lookups.
         */
        public static final int[] styleable = new int[] { 2130772268, 2130772269, 2130772270,
                2130772271, 2130772272, 2130772273, 2130772274, 2130772275, 2130772276,
                2130772277 };
    }

    public static final class AttrIds {
        public static final int attrZero = 2130772268;
        public static final int attrOne = 2130772269;
        public static final int attrTwo = 2130772270;
        public static final int attrThree = 2130772271;
        public static final int attrFour = 2130772272;
        public static final int attrFive = 2130772273;
        public static final int attrSix = 2130772274;
        public static final int attrSeven = 2130772275;
        public static final int attrEight = 2130772276;
        public static final int attrNine = 2130772277;
    }
    
    public static final class ContentIds {
        public static final int contentId = 2131296415;
    }
}
