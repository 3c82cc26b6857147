/*
 * Fonts available to the font views; XML attributes refer to them by ordinal, so reordering
 * changes which file a layout loads.
 */
package ru.pelraro.fragments.view;

public enum Fonts {
	
	ROBOTO_BOLD_TTF("Roboto-Bold"),
	ROBOTO_REGULAR_TTF("Roboto-Regular"),
	FONT_ROBOTO_MEDIUM("Roboto-Medium"),
	ROBOTO_LIGHT_TTF("Roboto-Light");
	;

	private String fontName;
	
	private Fonts(final String fontName) {
		this.fontName = fontName;
	}
	
	public String getFontName() {
		return fontName;
	}
}
