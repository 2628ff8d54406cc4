package photoeditor.fishlens.Share;

import android.graphics.RectF;

import photoeditor.fishlens.util.Vec2;

/**
 * Fits the image into the view at its own aspect ratio, centered, and records the result in view
 * pixels.
 */
public class ImageFitter
{
	public CoordinateFrame transform = new CoordinateFrame();
	public RectF drawRect = new RectF();
	public RectF visibleRect = new RectF();

	int viewWidth;
	int viewHeight;
	int imageWidth;
	int imageHeight;
	public int scaledWidth;
	public int scaledHeight;
	public float imageAspect;
	public float viewAspect;
	boolean widthLimited;//<--True when the image is relatively wider than the view,
				       // so it fills the view's width and is centered vertically
	Vec2 offset = new Vec2(0, 0);

	public void fit(int viewWidth, int viewHeight, int imageWidth, int imageHeight)
	{
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;

		// A 1600x900 image in a 1000x1000 view is width-limited: 1.78 >= 1, scaledHeight 562,
		// origin y 219.
		imageAspect = (float) this.imageWidth / this.imageHeight;
		viewAspect = (float) this.viewWidth / this.viewHeight;
		widthLimited = imageAspect >= viewAspect;

		if (widthLimited) {
			//Update visible height--------------------
			float scale = 1.0f / imageAspect;
			scaledHeight = (int) (this.viewWidth * scale);

			//Adjust to center vertically
			transform.origin.set(0, (this.viewHeight - scaledHeight) / 2);
			transform.xAxis.set(1, 0);
			transform.yAxis.set(0, 1);
			transform.update();

			scaledWidth = this.viewWidth;
		} else {
			//Update visible WIDTH--------------------
			scaledWidth = (int) (this.viewHeight * imageAspect);

			//Adjust to center horizontally
			transform.origin.set((this.viewWidth - scaledWidth) / 2, 0);
			transform.xAxis.set(1, 0);
			transform.yAxis.set(0, 1);
			transform.update();

			scaledHeight = this.viewHeight;
		}

		visibleRect.set(transform.origin.x, transform.origin.y, transform.origin.x
                + scaledWidth, transform.origin.y + scaledHeight);
		drawRect.set(visibleRect);
	}

	//Changes given rect values to fit it within the image bounds
	public void clampToBounds(RectF rect, Vec2 offset)
	{
		// Shifts the rect without resizing it and zeroes offset on each clamped axis. Right and
		// bottom are checked last, so a rect larger than the image ends flush with those edges,
		// with left or top negative.
		if (rect.left < 0) {
			rect.right -= rect.left;
			rect.left = 0;
			offset.x = 0;
		}

		if (rect.top < 0) {
			rect.bottom -= rect.top;
			rect.top = 0;
			offset.y = 0;
		}

		if (rect.bottom > imageHeight) {
			rect.top += imageHeight - rect.bottom;
			rect.bottom = imageHeight;
			offset.y = 0;
		}

		if (rect.right > imageWidth) {
			rect.left += imageWidth - rect.right;
			rect.right = imageWidth;
			offset.x = 0;
		}
	}
}
