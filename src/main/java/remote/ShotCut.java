/*
 * Activity showing a grey, partly transparent panel of nine image buttons that send remote
 * keyboard, mouse and custom commands. onCreate sizes the panel from the screen metrics and builds
 * the buttons through SetControlPannel before setting the panel as content. It then applies the
 * window attributes and reads the mouse position from the intent extras CurMousePosX and
 * CurMousePosY. Each button has this activity as its listener, so onClick dispatches on the fixed
 * view ids and queues data on the NetsControlMain or NetsControlRemote singletons. The stored
 * mouse position, also settable through SetCurMousePos, is used only by the left-click button.
 */
package remote;

import Nets.NetsControlMain;
import Nets.NetsControlRemote;

import Utils.BasicUtils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.example.fitcom.R;

public class ShotCut extends Activity implements View.OnClickListener {
    private RelativeLayout m_layoutControlPannel;
    private RelativeLayout m_relativeLayout;
    private RelativeLayout.LayoutParams m_layouParams;
    private ImageView m_btnOpenWB, m_btnF5, m_btnWindowsKey, m_btnLeftClick, m_btnRightClick, m_btnCaptureImage, m_btnPagePre, m_btnPageDown, m_btnBack;
    private int m_curMousePosX, m_curMousePosY;
    /**
     * Fixed ids let onClick switch on constants; they must stay distinct, since the RelativeLayout
     * rules and the switch both resolve views by id.
     */
    private static final int ID_LAYOUT_CONTROLPANNEL = 0xa00301ff;
    private static final int ID_BTN_OPENWB = 0xa0030200;
    private static final int ID_BTN_F5 = 0xa0030201;
    private static final int ID_BTN_WINDOWSKEY = 0xa0030202;
    private static final int ID_BTN_LEFTCLICK = 0xa0030203;
    private static final int ID_BTN_RIGHTCLICK = 0xa0030204;
    private static final int ID_BTN_CAPTURE = 0xa0030205;
    private static final int ID_BTN_PAGEPRE = 0xa0030206;
    private static final int ID_BTN_PAGENEXT = 0xa0030207;
    private static final int ID_BTN_BACK = 0xa0030208;
    /**
     * Starting values only; onCreate overwrites both from the display metrics before any layout
     * params use them.
     */
    private int m_Width = 450, m_Height = 450;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int height = metric.heightPixels; // 屏幕高度（像素）
        int width = metric.widthPixels; // 屏幕宽度（像素）
        // The panel is a third of the screen width by half its height; a 1920 by 1080 display
        // gives 640 by 540 px.
        m_Height = height / 2;
        m_Width = width / 3;
        m_layoutControlPannel = new RelativeLayout(ShotCut.this);
        m_layoutControlPannel.setId(ID_LAYOUT_CONTROLPANNEL);
        m_layouParams = new RelativeLayout.LayoutParams(m_Width, m_Height);
        m_layoutControlPannel.setBackgroundColor(Color.GRAY);
        m_layoutControlPannel.setLayoutParams(m_layouParams);
        SetControlPannel();
        setContentView(m_layoutControlPannel);
        if (!BasicUtils.isLandScape(getWindowManager()))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = m_Width;
        layoutParams.height = m_Width;
        // Alpha applies to the whole window, so the panel and its buttons draw at 80 percent
        // opacity over whatever lies behind.
        layoutParams.alpha = 0.8f;

        window.setAttributes(layoutParams);

        Intent intent = getIntent();
        // Missing extras fall back to 0, so a launch without them makes the left-click button act
        // at position 0,0.
        m_curMousePosX = intent.getIntExtra("CurMousePosX", 0);
        m_curMousePosY = intent.getIntExtra("CurMousePosY", 0);

    }

    /**
     * parentRule is set to TRUE, and rule takes subject. The top and bottom margins are always 0.
     * Clicks go to this activity.
     */
    private void InitBtn(ImageView btn, int id, int drawId, int parentRule, int rule, int subject, int marginLeft, int marginRight) {
        btn.setId(id);
        btn.setImageDrawable(ShotCut.this.getResources().getDrawable(drawId));
        RelativeLayout.LayoutParams layouParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // subject may be TRUE for a parent-relative rule, as in every call in SetControlPannel, or
        // the id of a sibling view for rules such as RIGHT_OF or BELOW.
        layouParams.addRule(parentRule, RelativeLayout.TRUE);
        layouParams.addRule(rule, subject);
        layouParams.setMargins(marginLeft, 0, marginRight, 0);
        btn.setLayoutParams(layouParams);
        btn.setOnClickListener(this);
    }

    /**
     * Like InitBtn, but the button is always pinned to the parent top, with top and bottom margins
     * too.
     */
    private void InitBtnAtTop(ImageView btn, int id, int drawId, int rule, int subject, int marginLeft, int marginRight, int marginTop, int marginBottom) {
        btn.setId(id);
        btn.setImageDrawable(ShotCut.this.getResources().getDrawable(drawId));
        RelativeLayout.LayoutParams layouParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layouParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        // As in InitBtn, subject is TRUE for parent-relative rules or a sibling id for relative
        // ones; with a sibling rule, the id must belong to a view in the same panel.
        layouParams.addRule(rule, subject);
        layouParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        btn.setLayoutParams(layouParams);
        btn.setOnClickListener(this);
    }

    /**
     * Like InitBtnAtTop, but without the pin to the top.
     */
    private void InitBtnWithRule(ImageView btn, int id, int drawId, int rule, int subject, int marginLeft, int marginRight, int marginTop, int marginBottom) {
        btn.setId(id);
        btn.setImageDrawable(ShotCut.this.getResources().getDrawable(drawId));
        RelativeLayout.LayoutParams layouParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // With only this one rule, a rule relative to a sibling leaves the other axis at the
        // parent's top-left default.
        layouParams.addRule(rule, subject);
        layouParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        btn.setLayoutParams(layouParams);
        btn.setOnClickListener(this);
    }

    /**
     * Places the button below view belowId and to the right of view rightOfId, with 10 px side
     * margins.
     */
    private void InitBtnBelowRightOf(ImageView btn, int id, int drawId, int belowId, int rightOfId) {
        btn.setId(id);
        btn.setImageDrawable(ShotCut.this.getResources().getDrawable(drawId));
        RelativeLayout.LayoutParams layouParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Both ids are resolved among the panel's children when it lays out, so the referenced
        // views must be added to the same RelativeLayout.
        layouParams.addRule(RelativeLayout.BELOW, belowId);
        layouParams.addRule(RelativeLayout.RIGHT_OF, rightOfId);
        layouParams.setMargins(10, 0, 10, 0);
        btn.setLayoutParams(layouParams);
        btn.setOnClickListener(this);
    }

    /**
     * Lays the nine buttons out as a three by three grid, each with 10 px side margins. The first
     * rule picks the row (parent top, vertical centre, parent bottom) and the second picks the
     * column (parent left, horizontal centre, parent right). Because every rule is relative to the
     * parent, the order of the addView calls does not change the layout.
     */
    private void SetControlPannel() {
        m_btnOpenWB = new ImageView(ShotCut.this);
        m_btnF5 = new ImageView(ShotCut.this);
        m_btnWindowsKey = new ImageView(ShotCut.this);
        m_btnLeftClick = new ImageView(ShotCut.this);
        m_btnRightClick = new ImageView(ShotCut.this);
        m_btnCaptureImage = new ImageView(ShotCut.this);
        m_btnPagePre = new ImageView(ShotCut.this);
        m_btnPageDown = new ImageView(ShotCut.this);
        m_btnBack = new ImageView(ShotCut.this);

        InitBtn(m_btnOpenWB, ID_BTN_OPENWB, R.drawable.short_board, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE, 10, 10);
        InitBtn(m_btnF5, ID_BTN_F5, R.drawable.short_ppt, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE, 10, 10);
        InitBtn(m_btnWindowsKey, ID_BTN_WINDOWSKEY, R.drawable.short_desktop, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE, 10, 10);
        InitBtn(m_btnLeftClick, ID_BTN_LEFTCLICK, R.drawable.short_left, RelativeLayout.CENTER_VERTICAL, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE, 10, 10);
        InitBtn(m_btnRightClick, ID_BTN_RIGHTCLICK, R.drawable.short_right, RelativeLayout.CENTER_VERTICAL, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE, 10, 10);
        InitBtn(m_btnCaptureImage, ID_BTN_CAPTURE, R.drawable.short_esc, RelativeLayout.CENTER_VERTICAL, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE, 10, 10);
        InitBtn(m_btnPagePre, ID_BTN_PAGEPRE, R.drawable.short_last_page, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE, 10, 10);
        InitBtn(m_btnPageDown, ID_BTN_PAGENEXT, R.drawable.short_next_page, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE, 10, 10);
        InitBtn(m_btnBack, ID_BTN_BACK, R.drawable.short_program, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE, 10, 10);

        m_layoutControlPannel.addView(m_btnOpenWB);
        m_layoutControlPannel.addView(m_btnF5);
        m_layoutControlPannel.addView(m_btnWindowsKey);
        m_layoutControlPannel.addView(m_btnLeftClick);
        m_layoutControlPannel.addView(m_btnRightClick);
        m_layoutControlPannel.addView(m_btnCaptureImage);
        m_layoutControlPannel.addView(m_btnPagePre);
        m_layoutControlPannel.addView(m_btnPageDown);
        m_layoutControlPannel.addView(m_btnBack);
    }

    @Override
    public void onClick(View v) {
        // Keyboard sends pass an array of codes and a byte that, in every call here, equals the
        // array length, e.g. two codes with 0x02.
        switch (v.getId()) {
            case ID_BTN_OPENWB:
                // Only this button goes through NetsControlRemote, as a single custom command byte
                // rather than a keyboard or mouse command.
                byte openWhiteBoard=1;
                NetsControlRemote.getInstance().AddCustomCmdData(openWhiteBoard);
                break;
            case ID_BTN_F5: {
                // Braces give each mKeyCode its own scope; all cases of a switch share one block,
                // so a second unbraced declaration of the same name would not compile.
                byte[] mKeyCode = {0x74};
                NetsControlMain.getInstance().AddKeyBoardCmdData(mKeyCode, (byte) 0x01);
            }

            break;
            case ID_BTN_CAPTURE: {
                byte[] mKeyCode = {0x1b};
                NetsControlMain.getInstance().AddKeyBoardCmdData(mKeyCode, (byte) 0x01);
            }
            break;
            case ID_BTN_LEFTCLICK: {
                // Sends the 0x02, 0x01 mouse command pair twice at the stored position, in this
                // order.
                NetsControlMain.getInstance().AddMouseCmdData((byte) 0x02, m_curMousePosX, m_curMousePosY);
                NetsControlMain.getInstance().AddMouseCmdData((byte) 0x01, m_curMousePosX, m_curMousePosY);
                NetsControlMain.getInstance().AddMouseCmdData((byte) 0x02, m_curMousePosX, m_curMousePosY);
                NetsControlMain.getInstance().AddMouseCmdData((byte) 0x01, m_curMousePosX, m_curMousePosY);
            }
            break;

            case ID_BTN_WINDOWSKEY: {
                byte[] mKeyCode = {0x5b, 0x44};
                NetsControlMain.getInstance().AddKeyBoardCmdData(mKeyCode, (byte) 0x02);
                }
            break;
            case ID_BTN_RIGHTCLICK:
                // Unlike the left-click button, this pair ignores the stored position and passes
                // 32767 for both coordinates.
                NetsControlMain.getInstance().AddMouseCmdData((byte) 0x05, 32767, 32767);
                NetsControlMain.getInstance().AddMouseCmdData((byte) 0x04, 32767, 32767);
                break;
            case ID_BTN_PAGEPRE:
                // Unbraced declarations work here only because up and down have distinct names
                // within the switch scope.
                byte[] up=new byte[]{33};
                NetsControlMain.getInstance().AddKeyBoardCmdData(up, (byte) 1);
                break;
            case ID_BTN_PAGENEXT:
                byte[] down=new byte[]{34};
                NetsControlMain.getInstance().AddKeyBoardCmdData(down, (byte) 1);
                break;
            case ID_BTN_BACK: {
                byte[] mKeyCode = {0x5b};
                NetsControlMain.getInstance().AddKeyBoardCmdData(mKeyCode, (byte) 0x01);
            }
            break;

            default:
                break;
        }
    }

    /**
     * Changes only the position used by later left-click presses; commands already queued keep the
     * old values.
     */
    void SetCurMousePos(int x, int y) {
        m_curMousePosX = x;
        m_curMousePosY = y;
    }
}
