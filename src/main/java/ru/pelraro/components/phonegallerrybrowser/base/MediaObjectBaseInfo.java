package ru.pelraro.components.phonegallerrybrowser.base;

import java.io.Serializable;

/**
 * An image or video of the media store, known by its row id.
 */
public class MediaObjectBaseInfo implements Serializable {
    /**
     * Kept fixed so selections saved in a bundle still read back after compatible changes to this
     * class.
     */
    private static final long serialVersionUID = 1L;

    public final boolean video;
    public final long id;

    public MediaObjectBaseInfo(boolean video, long id) {
        this.video = video;
        this.id = id;
    }
}
