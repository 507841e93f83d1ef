/*
 * A draggable floating view that moves the window holding it and treats a touch without a drag as
 * a click. onTouchEvent records where the finger went down. Once the pointer strays more than 25
 * px from that point, it rewrites the shared window layout params through updateViewPosition. On
 * release, a touch that never moved is passed to the listener kept by setOnClickListener.
 * setWindowDisplay should run before any drag, because the clamping bounds start at zero.
 */
package remote;

import Utils.FloatCallBack;

import android.content.Context;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class FloatView extends View {
    private float x;
    private float y;

    private float mTouchStartX;
    private float mTouchStartY;
    private int m_width;
    private int m_height;
    private FloatCallBack m_floatCallBack;
    View.OnClickListener mClickListener;

    private WindowManager wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    /**
     * Layout params obtained from the application object are edited in place, so the window's
     * position lives there rather than in this view.
     */
    private WindowManager.LayoutParams wmParams = ((MyApplication) getContext().getApplicationContext()).getMywmParams();

    private boolean isMoved = false;
    float mStartRawX;
    float mStartRawY;

    boolean ip = true;

    public FloatView(Context context) {
        super(context);
    }

    public void setWindowDisplay(Display d) {
        m_width = d.getWidth();
        m_height = d.getHeight() ;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
        this.mClickListener = l;
    }

    public void SetFloatCallBack(FloatCallBack f){
        m_floatCallBack = f;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 获取相对屏幕的坐标，即以屏幕左上角为原点
        x = event.getRawX();
        y = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Offset of the finger inside the view; subtracting it from the raw position later
                // keeps the view's corner under the same spot of the finger.
                mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                mStartRawX = event.getRawX();
                mStartRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(x - mStartRawX) > 25 || Math.abs(y - mStartRawY) > 25) {
                    isMoved = true;
                    updateViewPosition();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isMoved) {
                    isMoved = false;
                } else {
                    mClickListener.onClick(this);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * 更新view的位置
     */
    private void updateViewPosition() {
        wmParams.x = (int) (x - mTouchStartX);
        // 更新浮动窗口位置参数
        if(wmParams.x<0)
            wmParams.x = 0;
        // Clamps the corner to 0..size-70; e.g. width 1080, raw x 1200 and offset 20 give 1180,
        // which is cut to 1010.
        if (wmParams.x > m_width - 70)
            wmParams.x = m_width - 70;
        wmParams.y = (int) (y - mTouchStartY);
        if (wmParams.y < 0)
            wmParams.y = 0;
        if (wmParams.y > m_height - 70)
            wmParams.y = m_height - 70;
        wm.updateViewLayout(this, wmParams); // 刷新显示
    }
}
