/*
 * Shows an image under a crop frame: a square as wide as the display and centred vertically, with
 * the strips above and below shaded and a blue border around it. The square's corners are computed
 * once from the display size at construction. onDraw paints the overlay from those corners, and
 * getCroppedImage cuts the same square out of the drawable's bitmap and returns it as JPEG bytes.
 * Screen and bitmap coordinates are used as one, so the bitmap's pixels must line up with the
 * screen for the crop to match the frame.
 */
package com.brilarix.jahl.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brilarix.jahl.utils.Utils;

import java.io.ByteArrayOutputStream;

public class CropView  extends ImageView
{

    /**矩形四点，左上/右上/右下/左下*/
 	private Point leftTop;
 	private Point rightTop;
 	private Point leftBottom;
 	private Point rightBottom;
 	/**
 	 * Bottom-right corner of the whole display, which is also the far corner of the lower shaded
 	 * strip.
 	 */
 	private Point screenRightBottom;

    public CropView(Context context)
    {
        super(context);
        initCropView(context);
    }

    public CropView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initCropView(context);
    }

    public CropView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs);
        initCropView(context);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        //画阴影部分,剪切域上下两个矩形
        Paint paint = new Paint();
        // ARGB colour: alpha 0xF0 leaves the shaded strips almost opaque dark grey.
        paint.setColor(0xF0444444);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(10);

        canvas.drawRect(0, 0,rightTop.x, rightTop.y, paint);
        
        canvas.drawRect(leftBottom.x,leftBottom.y, screenRightBottom.x,screenRightBottom.y, paint);
        
        //画剪切框
        Paint paint2 = new Paint();
        paint2.setColor(0xFF0000FF);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(10);

        canvas.drawRect(leftTop.x, leftTop.y, rightBottom.x,rightBottom.y, paint2);
    }

    /**
     * 屏幕中部填充正方形有效剪切域 
     * @param context 内容与环境信息
     */
    private void initCropView(Context context)
    {
        setScaleType(ScaleType.MATRIX);

        //屏幕高宽 
        int screenWidth = Utils.getDisplayWidth();
        int screenHeight = Utils.getDisplayHeight();

        //正方形左上角坐标
        int LTx=0;
        // Centres the square vertically. On a 1080x1920 display LTy is (1920-1080)/2 = 420, so the
        // square runs from (0,420) to (1080,1500) and each shaded strip is 420 px tall.
        int LTy=(screenHeight-screenWidth)/2;

        leftTop = new Point(LTx, LTy);
        rightTop = new Point(screenWidth, LTy);
        leftBottom = new Point(LTx, LTy + screenWidth);
        rightBottom = new Point(screenWidth, LTy + screenWidth);
        screenRightBottom = new Point(screenWidth, screenHeight);
        
        

    }

    /**
     * 获得截图数据
     *    
     * @return byte[] 返回JPG格式的截图数据
     */
    public byte[] getCroppedImage()
    {
        //获得截图
        BitmapDrawable drawable = (BitmapDrawable) getDrawable();
        Bitmap src = drawable.getBitmap();
        // createBitmap throws if the bitmap is smaller than rightBottom in either axis; the region
        // cut is screenWidth pixels on each side.
        Bitmap bmp = Bitmap.createBitmap(src, leftTop.x, leftTop.y, rightBottom.x - leftTop.x, rightBottom.y - leftTop.y);

        //将截图转化JPG 
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail at the largest JPEG size.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        byte[] rawImage = output.toByteArray();
        return rawImage;
    }
}
