/*
 * An ImageView whose height is forced to equal its measured width after normal measuring. It gives
 * grid cells of equal width square tiles.
 */
package photoeditor.fishlens;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Холст с плавающей шириной
 */
public class SquareImageView extends ImageView
{

	public SquareImageView(Context context)
	{
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		// The width from super.onMeasure is reused as the height; any measured height is
		// discarded.
		setMeasuredDimension(width, width);
	}
}
