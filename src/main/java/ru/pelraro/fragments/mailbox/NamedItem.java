/*
 * Simple holder of a value, a display title and an optional subtitle. toString returns the title,
 * so toString-based views such as ArrayAdapter show the title.
 */
package ru.pelraro.fragments.mailbox;

public class NamedItem {
    private String title, subtitle, value;

    public NamedItem() {
    }

    /**
     * The subtitle stays null with this constructor.
     */
    public NamedItem(String value, String title) {
        this.value = value;
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public String toString() {
        return title;
    }
}
