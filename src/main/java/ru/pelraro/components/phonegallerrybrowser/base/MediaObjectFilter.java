package ru.pelraro.components.phonegallerrybrowser.base;

/**
 * The selection the gallery screens share.
 */
public interface MediaObjectFilter<T extends MediaObjectBaseInfo> {

    boolean isSelected(T item);

    /**
     * In BaseBrowser true adds and false removes; repeating either changes nothing more.
     */
    void setSelected(T item, boolean selected);

    void clear();
}
