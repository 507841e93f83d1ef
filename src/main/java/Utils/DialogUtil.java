/*
 * Builds the app's pop-up dialogs from inflated layouts: a twelve-button control panel, a server
 * password prompt, a reconnect-or-leave prompt after an abort, an update prompt and a scrolling
 * version notice. Each dialog is shown before its view is put into its window, and its size is
 * then set from the display width and height. The control, password and abort dialogs live in
 * static fields, so repeat calls reuse or dismiss the one open instance. The update and version
 * dialogs are created anew on each call and returned. Button clicks in the password and abort
 * dialogs cast the context to DetectActivity or RemoteCtrlActivity respectively and call
 * ConnectToServer on it.
 */
package Utils;

import Nets.NetsComm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.fitcom.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

import main.DetectActivity;
import main.RemoteCtrlActivity;

public class DialogUtil {

    private static AlertDialog dAlertDialog;
    private static AlertDialog controlDialog;
    /**
     * Created on the first ShowPasswdDlg call and reused afterwards; each later call shows it
     * again with a freshly inflated view and a new click listener.
     */
    public static AlertDialog passwdDialog;
    private static AlertDialog abortDialog;
    static AlertDialog.Builder builder;

    /**
     * Shows the control dialog when isShowControl is true and closes it otherwise. All twelve
     * buttons share confirmListener, so the listener must tell them apart by the clicked view.
     */
    public static void DeleteDialog(Context context,
                                    View.OnClickListener confirmListener, boolean isShowControl) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.dialog_control, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (isShowControl) {
            // A new dialog is created unless one is already showing. A repeated show call
            // therefore reuses the visible dialog and only re-sets its content and listeners.
            if (controlDialog == null || !controlDialog.isShowing()) {
                controlDialog = builder.create();
                controlDialog.setCancelable(true);
                controlDialog.setCanceledOnTouchOutside(true);
            }
            controlDialog.show();
        } else {
            // Closing also clears the field, so the setup block below is skipped.
            if (controlDialog != null && controlDialog.isShowing()) {
                controlDialog.dismiss();
                controlDialog = null;
            }
        }
        // This runs after show() because the dialog installs its own content on first show, which
        // would otherwise replace this view.
        if (controlDialog != null) {
            controlDialog.getWindow().setContentView(view);
            // FLAG_FULLSCREEN is applied only on API level 19 (KITKAT) and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                controlDialog.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            TextView ll_1_tv1 = (TextView) (view
                    .findViewById(R.id.ll_1_tv1));
            TextView ll_1_tv2 = (TextView) (view
                    .findViewById(R.id.ll_1_tv2));
            TextView ll_1_tv3 = (TextView) (view
                    .findViewById(R.id.ll_1_tv3));
            TextView ll_1_tv4 = (TextView) (view
                    .findViewById(R.id.ll_1_tv4));
            TextView ll_2_tv1 = (TextView) (view
                    .findViewById(R.id.ll_2_tv1));
            TextView ll_2_tv2 = (TextView) (view
                    .findViewById(R.id.ll_2_tv2));
            TextView ll_2_tv3 = (TextView) (view
                    .findViewById(R.id.ll_2_tv3));
            TextView ll_2_tv4 = (TextView) (view
                    .findViewById(R.id.ll_2_tv4));
            TextView ll_3_tv1 = (TextView) (view
                    .findViewById(R.id.ll_3_tv1));
            TextView ll_3_tv2 = (TextView) (view
                    .findViewById(R.id.ll_3_tv2));
            TextView ll_3_tv3 = (TextView) (view
                    .findViewById(R.id.ll_3_tv3));
            TextView ll_3_tv4 = (TextView) (view
                    .findViewById(R.id.ll_3_tv4));

            ll_1_tv1.setOnClickListener(confirmListener);
            ll_1_tv2.setOnClickListener(confirmListener);
            ll_1_tv3.setOnClickListener(confirmListener);
            ll_1_tv4.setOnClickListener(confirmListener);
            ll_2_tv1.setOnClickListener(confirmListener);
            ll_2_tv2.setOnClickListener(confirmListener);
            ll_2_tv3.setOnClickListener(confirmListener);
            ll_2_tv4.setOnClickListener(confirmListener);
            ll_3_tv1.setOnClickListener(confirmListener);
            ll_3_tv2.setOnClickListener(confirmListener);
            ll_3_tv3.setOnClickListener(confirmListener);
            ll_3_tv4.setOnClickListener(confirmListener);

            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            WindowManager.LayoutParams p = controlDialog.getWindow()
                    .getAttributes();
            // Half the display width: a 1920-pixel-wide screen gives a 960-pixel dialog, with the
            // height fitted to the content.
            p.width = width / 2;
            p.height = WindowManager.LayoutParams.WRAP_CONTENT;
            controlDialog.getWindow().setAttributes(p);
        }
    }

    /**
     * Prompts for the password of the server at position in wbsInfoList. On a match, it stores the
     * password, saves that server entry to the IPSave preferences and asks DetectActivity to
     * connect; on a mismatch, it clears the input.
     */
    public static void ShowPasswdDlg(final Context context, final ArrayList<NetsComm.WBSInfo> wbsInfoList,
                                     final int position) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.dialog_link, null);
        final EditText editPasswd = (EditText) view
                .findViewById(R.id.dialog_edit);

        TextView dialog_tv_confirm = (TextView) (view
                .findViewById(R.id.dialog_tv_confirm));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Created only once; later calls show the same dialog again and replace its content with
        // the new view.
        if (passwdDialog == null) {
            passwdDialog = builder.create();
            passwdDialog.setCancelable(true);
            passwdDialog.setCanceledOnTouchOutside(true);
        }
        passwdDialog.show();
        passwdDialog.getWindow().setContentView(view);
        passwdDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);// 允许弹出输入法
        // The keyboard starts hidden when the dialog opens, and the window resizes when the
        // keyboard appears so the input field stays visible.
        passwdDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // An empty ColorDrawable is transparent, so the default dialog background is removed and
        // only the layout is drawn.
        passwdDialog.getWindow().setBackgroundDrawable(new ColorDrawable());

        dialog_tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strPasswd = editPasswd.getText().toString();
                // The check is an exact, case-sensitive String.equals against the stored
                // serverPasswd.
                if (wbsInfoList.get(position).serverPasswd.equals(strPasswd)) {//服务器密码相等
                    try {
                        Field field = v.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(v, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // strVerify is set before saving so that the saved entry includes the entered
                    // password.
                    wbsInfoList.get(position).strVerify = strPasswd;
                    //1.保存verify
                    SharedPreferences share = context.getSharedPreferences("IPSave", Context.MODE_PRIVATE);
                    NetsComm.SaveServerInfoToConfig(share,
                            1, wbsInfoList.get(position));//保存服务参数信息
                    //2.连接到Server
                    ((DetectActivity) context).ConnectToServer(
                            wbsInfoList.get(position).addr,
                            wbsInfoList.get(position).port,
                            wbsInfoList.get(position).serverPasswd);

                } else {
                    // On a mismatch the input is cleared and the dialog stays open for another
                    // try.
                    editPasswd.setText("");
                    try {
                        Field field = v.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(v, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        WindowManager.LayoutParams p = passwdDialog.getWindow()
                .getAttributes();
        // For a 1920x1080 display, the dialog is 480 pixels wide and 540 pixels tall.
        p.width = width / 4;
        p.height = height / 2;
        p.alpha = 1.0f; // 设置本身透明度
        passwdDialog.getWindow().setAttributes(p);
    }

    /**
     * 中止操作
     */
    public static void AbortDlg(final Context context, final boolean isShow) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.dialog_abort, null);

        TextView dialog_tv_confirm = (TextView) (view.findViewById(R.id.dialog_tv_confirm));
        TextView dialog_tv_cancle = (TextView) (view.findViewById(R.id.dialog_tv_cancle));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // isShow true shows the abort prompt, reusing one that is already showing. False dismisses
        // it and nulls the field, so the setup below is skipped.
        if (isShow) {
            if (abortDialog == null || !abortDialog.isShowing()) {
                abortDialog = builder.create();
            }
            abortDialog.show();
        } else {
            if (abortDialog != null) {
                abortDialog.dismiss();
            }
            abortDialog = null;
        }

        if (abortDialog != null) {
            abortDialog.getWindow().setContentView(view);
            abortDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);// 允许弹出输入法
            abortDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            abortDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
            // The dialog cannot be cancelled, so the back key does not close it; the user has to
            // pick one of the two buttons.
            abortDialog.setCancelable(false);
            dialog_tv_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Field field = v.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(v, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Confirm dismisses the prompt, then reconnects with the IP, port and password
                    // that NetsComm currently holds, through the RemoteCtrlActivity host.
                    if (abortDialog != null) {
                        abortDialog.dismiss();
                    }
                    //重新连接到Server
                    {
                        ((RemoteCtrlActivity) context).ConnectToServer(
                                NetsComm.GetServerIp(),
                                NetsComm.GetServerPort(),
                                NetsComm.GetServerPasswd());
                    }

                }
            });
            dialog_tv_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Field field = v.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(v, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Cancel dismisses the prompt and calls back2detect on the RemoteCtrlActivity
                    // host instead of reconnecting.
                    if (abortDialog != null) {
                        abortDialog.dismiss();
                    }
                    ((RemoteCtrlActivity) context).back2detect();

                }
            });


            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            int height = wm.getDefaultDisplay().getHeight();
            WindowManager.LayoutParams p = abortDialog.getWindow()
                    .getAttributes();
            p.width = width / 4;
            // For a 1920x1080 display, the dialog is 480 pixels wide and 720 pixels tall.
            p.height = height * 2 / 3;
            p.alpha = 1.0f; // 设置本身透明度
            abortDialog.getWindow().setAttributes(p);
        }

    }


    /**
     * Creates a new dialog on each call. The confirm view and the title go to the caller's
     * listeners, while the cancel view only dismisses. The dialog is returned so the caller can
     * dismiss it later.
     */
    public static AlertDialog UpdateDialog(Context context,
                                           View.OnClickListener confirmListener,
                                           View.OnClickListener tipListener) {

        View view = LayoutInflater.from(context).inflate(
                R.layout.dialog_update, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The local variable shadows the static field of the same name. Being effectively final,
        // it can be captured by the cancel listener below.
        AlertDialog dAlertDialog = builder.create();
        // show() comes before setContentView so the dialog's own content install does not replace
        // the inflated view.
        dAlertDialog.show();
        dAlertDialog.getWindow().setContentView(view);

        TextView title = (TextView) view.findViewById(R.id.title_tip);
        title.setOnClickListener(tipListener);
        TextView leftButton = (TextView) view.findViewById(R.id.confirm);
        leftButton.setOnClickListener(confirmListener);
        TextView rightButton = (TextView) view.findViewById(R.id.cancle);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dAlertDialog.dismiss();
            }
        });

        return dAlertDialog;

    }




    /**
     * Reuses the update layout but hides both buttons and the picture, leaving only the message.
     * Closing is left to the back key, since dialogs are cancelable by default, or to the caller
     * through the returned dialog.
     */
    public static AlertDialog NewVersionDialog(Context context, String tipContent) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.dialog_update, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dAlertDialog = builder.create();
        dAlertDialog.show();
        dAlertDialog.getWindow().setContentView(view);
        TextView title = (TextView) view.findViewById(R.id.title_tip);
        title.setFocusable(true);
        // Making the title focusable and giving it a scrolling movement method lets long release
        // notes scroll inside the TextView.
        title.setMovementMethod(new ScrollingMovementMethod());
        title.setText(tipContent);
        TextView leftButton = (TextView) view.findViewById(R.id.confirm);
        TextView rightButton = (TextView) view.findViewById(R.id.cancle);
        ImageView pic = (ImageView) view.findViewById(R.id.pic);
        leftButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.GONE);
        pic.setVisibility(View.GONE);

        WindowManager systemService = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int height = systemService.getDefaultDisplay().getHeight();
        WindowManager.LayoutParams layoutParams = dAlertDialog.getWindow()
                .getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // The width follows the content, while the height is fixed at two thirds of the display:
        // 720 pixels on a 1080-pixel-high screen.
        layoutParams.height = height * 2 / 3;
        dAlertDialog.getWindow().setAttributes(layoutParams);
        return dAlertDialog;

    }
}
