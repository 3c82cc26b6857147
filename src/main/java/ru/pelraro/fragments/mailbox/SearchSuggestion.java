/*
 * Holds one search suggestion's text and integer rank. toString returns the text, which is null
 * until setValue is called.
 */
package ru.pelraro.fragments.mailbox;

public class SearchSuggestion {

    private String value;
    private int rank;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    @Override
    public String toString() {
        return value;
    }
}
