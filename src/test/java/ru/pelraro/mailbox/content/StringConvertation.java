/*
 * Test that builds a TreeSet of Items and logs what floor and subSet return under a comparator
 * with wildcard values. A name of EQ or a value of EQ_VAL makes compareTo skip that field, so a
 * probe item can match by id alone or by name alone. The lookups work because ids are handed out
 * in the same order the set sorts by name, value, then id.
 */
package ru.pelraro.mailbox.content;

import android.util.Log;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import junit.framework.TestCase;

public class StringConvertation extends TestCase {

    private static final String SOURCE = "abcdefghijklmnopqrstuvwxyz1234567890";

    int[] ss = new int[] {
            191, 230, 76, 233, 217, 246, 99, 151, 176, 165, 128, 33, 25, 12, 140, 114, 223, 107, 126, 181,
            115, 226, 48, 38, 19, 123, 33, 213, 129, 168, 144, 80, 235, 68, 117, 154, 87, 150, 203, 11, 63,
            210, 130, 88, 47, 56, 159, 152, 78, 61, 94, 187, 46, 200, 157, 93};

    public void testTreeSet() {
        TreeSet<Item> set = initSet();
        Iterator<Item> it = set.iterator();
        while(it.hasNext()) {
            Item item = it.next();
            Log.d("set", item + "");
        }
        // Both wildcards leave only the id to compare; id 1500 is the 501st item, so floor returns
        // name 5, value 0, id 1500.
        Item itemId = new Item(-200, -100, 1500);
        itemId = set.floor(itemId);
        Log.d("set", "id == 1500 " + itemId);

        // Id 2053 is offset 1053, which gives name 10, value 5 (the 6th group of ten) and the 4th
        // item, so floor returns that item.
        itemId = new Item(-200, -100, 2053);
        itemId = set.floor(itemId);
        Log.d("set", "id == 203 " + itemId);

        // Id 0 is below every stored id, so these bounds select the ten items with name 12 and
        // value 3, ids 2230 to 2239.
        Set<Item> subset = set.subSet(new Item(12, 3, 0), true, new Item(12, 4, 0), false);
        Log.d("set", "name == name12, values == 3 ");
        it = subset.iterator();
        while(it.hasNext()) {
            Item item = it.next();
            Log.d("set", item + "");
        }

        // Selects all hundred items with name 13, ids 2300 to 2399.
        subset = set.subSet(new Item(13, 0, 0), true, new Item(14, 0, 0), false);
        Log.d("set", "name == name13");
        it = subset.iterator();
        while(it.hasNext()) {
            Item item = it.next();
            Log.d("set", item + "");
        }

        itemId.value = 3;
        // ItemId still holds name 10, so the bounds select the ten items with name 10 and value 3.
        subset = set.subSet(new Item(itemId.name, itemId.value, 0), true, new Item(itemId.name, itemId.value + 1, 0), false);
        Log.d("set", "name == " + itemId.name + ", values == " + itemId.value + ", id == " + itemId.id);
        it = subset.iterator();
        while(it.hasNext()) {
            Item item = it.next();
            Log.d("set", item + "");
        }
    }

    /**
     * Makes 20 names by 10 values by 10 items, 2000 in all, with ids 1000 to 2999 rising in step
     * with sort order.
     */
    private TreeSet<Item> initSet() {
        TreeSet<Item> set = new TreeSet<Item>();
        int id = 0;
        for (int name = 0; name < 20; name++)
            for (int value = 0; value < 10; value++)
                for (int i = 0; i < 10; i++)
                    set.add(new Item(name, value, 1000 + id++));
        return set;
    }

    private static final void out(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(b & 0xFF);
            sb.append(", ");
        }

        Log.d("test", sb.toString());
    }

    /**
     * Equality and hashCode use all three fields, while compareTo can ignore name or value through
     * the wildcard constants.
     */
    private static class Item implements Comparable<Item> {
        static final int EQ = -200;
        static final int EQ_VAL = -100;
        int name;
        int value;
        int id;

        public Item(int name, int value, int id) {
            this.name = name;
            this.value = value;
            this.id = id;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + id;
            result = prime * result + name;
            result = prime * result + value;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof Item))
                return false;
            Item other = (Item) obj;
            if (id != other.id)
                return false;
            if (name != other.name)
                return false;
            if (value != other.value)
                return false;
            return true;
        }

        @Override
        public String toString() {
            return "Item [name=" + name + ", value=" + value + ", id=" + id + "]";
        }

        @Override
        public int compareTo(Item another) {
            int result = 0;
            // If either side has the name wildcard the result stays 0 and the comparison falls
            // through to value.
            if (name != EQ && another.name != EQ)
                result = ((Integer) name).compareTo((Integer) another.name);
            if (result == 0) {
                // Same skip for value, so with both wildcards only the ids decide the order.
                if (value != EQ_VAL && another.value != EQ_VAL)
                    result = ((Integer) value).compareTo((Integer) another.value);
            } else
                return result;
            if (result == 0)
                return ((Integer) id).compareTo((Integer) another.id);
            else
                return result;
        }
    }

}
