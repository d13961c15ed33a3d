/*
 * Shows one avatar drawable as is, or merges several into one 40dp square bitmap laid out for two,
 * three or four images. composeBitmap sizes each drawable with DrawableResizer and hands the
 * bitmaps to one of the draw helpers, which place them with drawAt at fixed dp offsets.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import bg.DimensionUtil;

import lc.AvatarView;

import ze.DrawableResizer;

public class MultiImageView extends AppCompatImageView implements AvatarView.AvatarListener {
    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void drawAt(Canvas canvas, Bitmap bitmap, int offsetX, int offsetY) {
        canvas.drawBitmap(bitmap, offsetX, offsetY, null);
    }

    /**
     * Two 23dp images overlap diagonally: the second starts at 16dp on both axes, so they share
     * 7dp and it ends at 39dp, inside the 40dp container.
     */
    private void drawTwoImages(Canvas canvas, Bitmap bitmap1, Bitmap bitmap2){
        drawAt(canvas, bitmap1, 0 ,0);
        drawAt(canvas, bitmap2, DimensionUtil.dpToPx(16.0f), DimensionUtil.dpToPx(16.0f));

    }

    private void drawThreeImages(
            Canvas canvas,
            Bitmap bitmap1,
            Bitmap bitmap2,
            Bitmap bitmap3) {
        // The first 21dp image sits on the top row at half its own width across, about 10.5dp; the
        // 21dp second image at y 18dp reaches 39dp down, and the 20dp third at (20dp, 19dp)
        // reaches 40dp across and 39dp down.
        drawAt(canvas, bitmap1, bitmap1.getWidth() / 2, 0);
        drawAt(canvas, bitmap2, 0, DimensionUtil.dpToPx(18.0f));
        drawAt(canvas, bitmap3, DimensionUtil.dpToPx(20.0f), DimensionUtil.dpToPx(19.0f));
    }

    private void drawFourImages(
            Canvas canvas,
            Bitmap bitmap1,
            Bitmap bitmap2,
            Bitmap bitmap3,
            Bitmap bitmap4) {
        // A 2x2 grid of 20dp images; offsets come from the first two bitmaps' sizes, which match
        // because all four were made at imageSize, so the grid fills 40dp exactly.
        drawAt(canvas, bitmap1, 0, 0);
        drawAt(canvas, bitmap2, bitmap1.getWidth(), 0);
        drawAt(canvas, bitmap3, 0, bitmap2.getHeight());
        drawAt(canvas, bitmap4, bitmap2.getWidth(), bitmap2.getHeight());
    }

    @Override
    public void setDrawables(Drawable[] drawables) {
        // A single drawable skips composition and keeps its own size.
        if (drawables.length == 1) {
            this.setImageDrawable(drawables[0]);
            return;
        }

        Bitmap bitmap = this.composeBitmap(drawables);

        this.setImageBitmap(bitmap);
    }

    public Bitmap composeBitmap(Drawable[] drawables) {
        final int containerSize = DimensionUtil.dpToPx(40.0f);
        Bitmap composite = Bitmap.createBitmap(containerSize, containerSize, Bitmap.Config.ARGB_8888);
        final int twoImageSize = DimensionUtil.dpToPx(23.0f);
        final int imageSize = DimensionUtil.dpToPx(20.0f);
        Canvas canvas = new Canvas(composite);

        Bitmap bitmap1;
        Bitmap bitmap2;
        Bitmap bitmap3;
        Bitmap bitmap4;

        // Lengths of four or more fall to default and use only the first four; default indexes
        // four entries, so a length of zero or one reaching composeBitmap throws
        // ArrayIndexOutOfBoundsException.
        switch (drawables.length) {
            default:
                bitmap1 = DrawableResizer.toBitmap(drawables[0], imageSize, imageSize);
                bitmap2 = DrawableResizer.toBitmap(drawables[1], imageSize, imageSize);
                bitmap3 = DrawableResizer.toBitmap(drawables[2], imageSize, imageSize);
                bitmap4 = DrawableResizer.toBitmap(drawables[3], imageSize, imageSize);
                drawFourImages(canvas, bitmap1, bitmap2, bitmap3, bitmap4);
                break;
            case 3:
                final int threeImageSize = DimensionUtil.dpToPx(21.0f);
                bitmap1 = DrawableResizer.toBitmap(drawables[0], threeImageSize, threeImageSize);
                bitmap2 = DrawableResizer.toBitmap(drawables[1], threeImageSize, threeImageSize);
                bitmap3 = DrawableResizer.toBitmap(drawables[2], imageSize, imageSize);
                drawThreeImages(canvas, bitmap1, bitmap2, bitmap3);
                break;
            case 2:
                bitmap1 = DrawableResizer.toBitmap(drawables[0], twoImageSize, twoImageSize);
                bitmap2 = DrawableResizer.toBitmap(drawables[1], twoImageSize, twoImageSize);
                drawTwoImages(canvas, bitmap1, bitmap2);
                break;
        }

        return composite;
    }
}
