import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageList {
	public Image[] images;
	
	public ImageList() {
		this.reset();
	}

	/**
	 * Returns the width of the requested image.
	 *
	 * @param index the index in the list of images
	 */
	public final int imageWidth(int index) {
		// An index outside 0 to length-1 throws ArrayIndexOutOfBoundsException.
		return this.images[index].getWidth();
	}
	
	/**
	 * Returns the height of the requested image.
	 *
	 * @param index the index in the list of images
	 */
	public final int imageHeight(int index) {
		return this.images[index].getHeight();
	}
	
	/**
	 * Clears the list of images.
	 */
	private void reset() {
		this.images = new Image[0];
	}
	
	/**
	 * Adds a new image to the list of images. The new image will be
	 * associated with the index one position above the previous image.
	 */
	public final void addImage(Image image) {
		int length = this.images.length;
		Image[] previous = this.images;
		// The array grows by exactly one slot per call, so each add copies every earlier
		// reference, and existing images keep their indices.
		this.images = new Image[length + 1];
		System.arraycopy(previous, 0, this.images, 0, length);
		// The new image's index is the count before the call. For example, the third add lands at
		// index 2.
		this.images[length] = image;
	}
	
	/**
	 * Renders the image specified by <code>index</code> at the specified
	 * location on the target with a given transform.
	 */
	public final void drawImage(Graphics g, int index, int x, int y, int transform) {
		DrawUtil.drawImageTransform(g, this.images[index], x, y, transform);
	}
	
	/**
	 * Renders the image specified by <code>index</code> with a given
	 * transform, aligned by <code>anchor</code> within the given area.
	 */
	public final void drawAlignedImage(Graphics g, int index, int x, int y, int width, int height, int transform, int anchor) {
		DrawUtil.drawAlignedImage(g, this.images[index], x, y, width, height, transform, anchor);
	}
}
