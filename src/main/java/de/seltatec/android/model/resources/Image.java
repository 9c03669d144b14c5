/*
 * Adds a caption and a set of alignment options to File, with clone narrowed to return an Image.
 */
package de.seltatec.android.model.resources;

public class Image extends File {

	private String caption;

	public Image() {
		Align align = Align.LEFT;
	}

	@Override
	public Image clone() {
		// The cast holds because Object.clone keeps the runtime class.
		return (Image) super.clone();
	}

	public String getCaption() {
		return caption;
	}

	public static enum Align {
		LEFT, RIGHT, CENTER, BOTTOM
	}

}
