/*
 * Shows a remote computer's desktop full screen and lets the user drive it. Frames from
 * NetsDesktopMain reach a MultiTouchView through handlerRemoteDesktop, and that view's command
 * callback is NetsControlMain. A translucent panel on the right, a floating shortcut button and a
 * control dialog opened by the menu key lead, through onClick, to key, mouse and custom commands,
 * the camera screen and file upload. Handlers bound to the main thread receive frames, control
 * availability, upload progress and reconnect results. The stream runs only while the activity is
 * visible; clicks disable the widgets and most actions restore them afterwards.
 */
package main;

import Nets.NetsComm;
import Nets.NetsConnect;
import Nets.NetsControlMain;
import Nets.NetsControlRemote;
import Nets.NetsControlUpload;
import Nets.NetsDesktopMain;
import Nets.NetsDesktopRemote;

import Utils.BasicUtils;
import Utils.CommDefs;
import Utils.DialogUtil;
import Utils.FileUtils;
import Utils.MultiTouchView;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.fitcom.R;

import remote.FloatView;
import remote.MyApplication;
import remote.ShotCut;

/**
 * onClick serves the panel and progress buttons (ID_* ids) and also the R.id.ll_* items of the
 * control dialog.
 */
public class RemoteCtrlActivity extends Activity implements View.OnClickListener{

	/**
	 * Hand-picked view ids used by RelativeLayout rules and by onClick's switch, so each must stay
	 * distinct from the others and from the R.id values in that switch.
	 */
	private static final int ID_IMG_SHOWREAL = 0xa0020200;

	private static final int ID_LAYOUT_CONTROLPANNEL = 0xa00201ff;
	private static final int ID_BTN_PLAY = 0xa0020101;
	private static final int ID_BTN_RIGHTCLICK = 0xa0020105;
	private static final int ID_BTN_UPLOADFILE = 0xa0020103;
	private static final int ID_BTN_CONTROL = 0xa0020102;

	//进度条相关控件ID
	private static final int ID_PROGRESS_VIEW = 0xa0020302;
	private static final int ID_PROGRESS_CANCEL = 0xa0020303;
	private static final int ID_BTN_CAMERA = 0xa0020104;
	private static final int ID_BTN_WINDOWSKEY = 0xa0020106;
	private static final int ID_LAYOUT_EXPANDGROUP = 0xa0020400;
	
	private RelativeLayout m_relativeLayout;

	private ImageView m_btnCamera;
	private ImageView m_btnPlay;
	private ImageView m_btnRightClick;
	private ImageView m_btnControl;
	private ImageView m_btnUploadFile;
	private ImageView m_btnWindowsKey;
	private MultiTouchView m_imageViewShow;

	private ProgressBar m_progressBar;
	private ImageView m_btnProgressCancel;
	private TextView m_updownPerCent;

	private RelativeLayout.LayoutParams m_layouParams;

	private RelativeLayout m_layoutControlPannel;
	
	private RelativeLayout m_progressRelative;
	
	/**
	 * Request code for the file picker; onActivityResult handles only this code and just restores
	 * the widgets for any other.
	 */
	private static final int FILE_SELECT_CODE = 0;

	private BaseExpandableListAdapter ela;

	private FloatView m_floatView;
	/**
	 * True while the control dialog is shown; the menu key toggles it, and onClick and regained
	 * focus reset it.
	 */
	private boolean m_bShowControl = false;
	
	/**
	 * Registered on NetsDesktopMain only while playing; the message content is ignored, and each
	 * message redraws with NetsDesktopRemote's current bitmap.
	 */
	Handler handlerRemoteDesktop = new Handler(){
		public void handleMessage(Message msg){
			m_imageViewShow.setImageBitmap(NetsDesktopRemote.getInstance().GetBmp());
		}
	};

	/**
	 * arg1 0 means control was lost, so the control button is disabled and the abort dialog offers
	 * a reconnect; any other value re-enables the button.
	 */
	Handler handlerCtrl = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.arg1){
			case 0:
				m_btnControl.setEnabled(false);
				DialogUtil.AbortDlg(RemoteCtrlActivity.this, true);
				break;
			default:
				m_btnControl.setEnabled(true);
				break;
			}
		}
	};

	/**
	 * HANDLE_MSG1_BEGIN shows progress, pauses the stream and returns before the trailing
	 * setEnabled. SUCCESS and ABORT end the upload and resume the stream. PROGRESS carries the
	 * percentage in arg2. Other codes only re-enable the upload button.
	 */
	Handler handlerUpload = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.arg1){
			case CommDefs.HANDLE_MSG1_BEGIN:
				ShowProgress();
				SetPlayStatus(false);
				return;
			case CommDefs.HANDLE_MSG1_SUCCESS:
			case CommDefs.HANDLE_MSG1_ABORT:
				HideProgress();
				SetWidgetAfterOpr();
				SetPlayStatus(true);
				break;
			case CommDefs.HANDLE_MSG1_PROGRESS:
				// arg2 serves directly as both the bar value and the label, so it must fit the
				// 0–100 range that ShowProgress sets.
				m_progressBar.setProgress(msg.arg2);
				m_updownPerCent.setText(msg.arg2+"%");
				break;
			default:
				break;
			}
			m_btnUploadFile.setEnabled(true);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window myWindow = this.getWindow();
		// Window features must be requested before setContentView, or the platform throws, so this
		// runs before the layout is built.
		myWindow.requestFeature(Window.FEATURE_NO_TITLE);
		myWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		m_relativeLayout = new RelativeLayout(this);
		m_relativeLayout.setBackgroundColor(Color.WHITE);
		this.setContentView(m_relativeLayout);
				
		// Fills the whole layout; its command callback is NetsControlMain, the same object the
		// panel buttons send mouse and key commands to.
		m_imageViewShow = new MultiTouchView(this);
		m_imageViewShow.setId(ID_IMG_SHOWREAL);
		m_layouParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		m_imageViewShow.setLayoutParams(m_layouParams);
		m_imageViewShow.SetNetCmdCallBack(NetsControlMain.getInstance());
		
		// Both panels must exist before the add calls below; children are drawn in add order, so
		// the desktop image lies under the control panel and the progress panel is on top.
		SetControlPannel();
		SetProgressPannel();
		
		m_relativeLayout.addView(m_imageViewShow);
		m_relativeLayout.addView(m_layoutControlPannel);
		m_relativeLayout.addView(m_progressRelative);
		// Must come after SetControlPannel because SetPlayStatus updates m_btnPlay's image;
		// onRestart starts the stream on later returns.
		SetPlayStatus(true);
		m_btnControl.setImageDrawable(this.getResources().getDrawable(R.drawable.remote_choose));
		// From here on, NetsControlMain can report control loss or recovery through handlerCtrl.
		NetsControlMain.getInstance().SetHandlerCtrl(handlerCtrl);
		AddFloatView();
	}

	/**
	 * The floating shortcut button sits over this window; a tap opens ShotCut at the last left-up
	 * point. Its params live in MyApplication, so it keeps its place while the app runs.
	 */
	private void AddFloatView(){
		m_floatView = new FloatView(this);
		m_floatView.setBackgroundResource(R.drawable.remote_short_cut);
		m_floatView.setWindowDisplay(getWindowManager().getDefaultDisplay());
		m_floatView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RemoteCtrlActivity.this, ShotCut.class);
				intent.putExtra("CurMousePosX", m_imageViewShow.GetLastLeftUpPointX());
				intent.putExtra("CurMousePosY", m_imageViewShow.GetLastLeftUpPointY());
				startActivity(intent);
			}
		});
		WindowManager.LayoutParams wmParams = ((MyApplication) getApplication()).getMywmParams();
		wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		wmParams.format = PixelFormat.RGBA_8888;
		// NOT_FOCUSABLE together with NOT_TOUCH_MODAL sends key events, such as the menu key, and
		// touches outside the 70x70 button to the activity window beneath.
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		wmParams.width = 70;
		wmParams.height = 70;
		// Added to the WindowManager rather than the layout, so it floats above the panels;
		// onDestroy must remove it.
		getWindowManager().addView(m_floatView, wmParams);
	}

	@Override
	protected void onDestroy() {
		// Without this removal, the added window would outlive the activity and be reported as
		// leaked.
		getWindowManager().removeView(m_floatView);
		super.onDestroy();
	}

	/**
	 * The menu key shows the control dialog, and hides it when it shows.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			m_bShowControl = !m_bShowControl;
			DialogUtil.DeleteDialog(this, this, m_bShowControl);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Focus comes back when the control dialog closes, also by back or a touch outside it.
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
			m_bShowControl = false;
	}

	/**
	 * Links again after a lost link (the abort dialog's confirm); on success the stream resumes,
	 * on failure the abort dialog shows again.
	 */
	public void ConnectToServer(String ip, int port, String passwd){
		NetsComm.SetServerInfo(ip, port, passwd);
		NetsConnect netsConnect = new NetsConnect();
		netsConnect.setHandlerConnect(handlerConnect);
		// Connecting runs off the main thread, and its outcome returns as a message to
		// handlerConnect.
		new Thread(netsConnect.getConnectThread()).start();
	}

	/**
	 * arg1 1 is a successful reconnect and restarts the stream; 2 is a failure and shows the abort
	 * dialog again; other values do nothing.
	 */
	Handler handlerConnect = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.arg1){
			case 1:
				SetPlayStatus(true);
				break;
			case 2:
				DialogUtil.AbortDlg(RemoteCtrlActivity.this, true);
				break;
			}
		}
	};

	/**
	 * Back to the server list, whose onResume stops the links.
	 */
	public void back2detect(){
		Intent intent = new Intent(this, DetectActivity.class);
		// CLEAR_TOP brings back an existing DetectActivity and finishes the activities above it;
		// finish() ends this one even if no DetectActivity exists.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * The key count is narrowed to a byte, so more than 127 keys would wrap to a negative count.
	 */
	private void SendKeys(byte... keys){
		NetsControlMain.getInstance().AddKeyBoardCmdData(keys, (byte) keys.length);
	}
	

	@Override
	protected void onRestart() {
		super.onRestart();
		// Pairs with onStop so the stream and frame handler run only while the activity is
		// visible; onRestart is not called on first start, where onCreate starts the stream.
		SetPlayStatus(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		SetPlayStatus(false);
	}


	/**
	 * Reads the paused flag from NetsDesktopMain instead of a local field, so the toggle follows
	 * the stream's real state even after onStop or an upload has paused it.
	 */
	private void ChangePlayStatus(){
		if(true == NetsDesktopMain.getInstance().IsPauseTransferRTData()){
			SetPlayStatus(true);
		}else{
			SetPlayStatus(false);
		}
	}
	
	/**
	 * Starting or pausing the stream happens here: starting registers the frame handler first,
	 * pausing clears it, and either way the play icon is refreshed from NetsDesktopMain.
	 */
	private void SetPlayStatus(boolean bFlag){
		if(true == bFlag){
			NetsDesktopMain.getInstance().SetHandlerShowRemoteDesktop(handlerRemoteDesktop);
			NetsDesktopMain.getInstance().StartTransferRTData();
		}else{
			NetsDesktopMain.getInstance().SetHandlerShowRemoteDesktop(null);
			NetsDesktopMain.getInstance().PauseTransferRTData();
		}
		
		SetBtnPlayImage();
	}
	
	/**
	 * A paused stream shows the play icon and a running stream shows the stop icon, so the button
	 * shows the action a tap performs.
	 */
	private void SetBtnPlayImage(){
		if(true == NetsDesktopMain.getInstance().IsPauseTransferRTData()){
			m_btnPlay.setImageDrawable(this.getResources().getDrawable(R.drawable.remote_play));
		}else{
			m_btnPlay.setImageDrawable(this.getResources().getDrawable(R.drawable.remote_stop));
		}
	}
	
	/**
	 * Every panel button is pinned to the right edge and placed by one extra rule. rule_id is a
	 * sibling's id for ABOVE or BELOW, or RelativeLayout.TRUE for CENTER_VERTICAL, and the margins
	 * set the gap toward that sibling.
	 */
	private void InitBtn(ImageView btn,int id,int imageId,int rule_align,int rule_id,int margin_top,int margin_bottom){
		btn.setId(id);
		btn.setImageDrawable(this.getResources().getDrawable(imageId));
		RelativeLayout.LayoutParams layouParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layouParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		layouParams.addRule(rule_align, rule_id);
		layouParams.setMargins(0, margin_top, 0, margin_bottom);
		btn.setLayoutParams(layouParams);
		btn.setOnClickListener(this);
	}

	
	private void SetControlPannel(){
		//控制面板Layout
		m_layoutControlPannel = new RelativeLayout(this);
		m_layoutControlPannel.setId(ID_LAYOUT_CONTROLPANNEL);
		// 65 px wide and full height, pinned right, at half opacity so the desktop shows through.
		m_layouParams = new RelativeLayout.LayoutParams(
				65,
				LayoutParams.MATCH_PARENT);
		m_layouParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		m_layoutControlPannel.setAlpha(0.5f);
		m_layoutControlPannel.setLayoutParams(m_layouParams);
		m_layoutControlPannel.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.remote_bg));

		m_btnPlay = new ImageView(this);
		m_btnRightClick = new ImageView(this);
		m_btnControl = new ImageView(this);
		m_btnUploadFile = new ImageView(this);
		m_btnCamera = new ImageView(this);
		m_btnWindowsKey = new ImageView(this);
		
		// The control button is centered vertically. Right click, play and m_btnWindowsKey stack
		// upward from it, while upload and camera go downward, each 35 px from its neighbour.
		InitBtn(m_btnPlay,ID_BTN_PLAY,R.drawable.remote_play,RelativeLayout.ABOVE,ID_BTN_RIGHTCLICK,0,35);
		InitBtn(m_btnRightClick,ID_BTN_RIGHTCLICK,R.drawable.remote_right,RelativeLayout.ABOVE,ID_BTN_CONTROL,0,35);
		InitBtn(m_btnControl,ID_BTN_CONTROL,R.drawable.remote_hand,RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE,0,0);
		InitBtn(m_btnUploadFile,ID_BTN_UPLOADFILE,R.drawable.remote_file,RelativeLayout.BELOW,ID_BTN_CONTROL,35,0);
		InitBtn(m_btnCamera,ID_BTN_CAMERA,R.drawable.remote_camera,RelativeLayout.BELOW,ID_BTN_UPLOADFILE,35,0);
		InitBtn(m_btnWindowsKey,ID_BTN_WINDOWSKEY,R.drawable.remote_windowskey,RelativeLayout.ABOVE,ID_BTN_PLAY,0,35);
		
		// Add order does not affect positions, because RelativeLayout resolves the id rules at
		// layout time; every id a rule refers to must belong to a child added here.
		m_layoutControlPannel.addView(m_btnControl);
		m_layoutControlPannel.addView(m_btnRightClick);
		m_layoutControlPannel.addView(m_btnPlay);
		m_layoutControlPannel.addView(m_btnWindowsKey);
		m_layoutControlPannel.addView(m_btnUploadFile);
		m_layoutControlPannel.addView(m_btnCamera);
	}
	
	private void SetProgressPannel(){
		m_progressRelative = new RelativeLayout(this);
		RelativeLayout.LayoutParams layouParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layouParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		m_progressRelative.setBackgroundResource(R.drawable.file_bg);
		// Hidden until handlerUpload receives HANDLE_MSG1_BEGIN.
		m_progressRelative.setVisibility(RelativeLayout.GONE);
		m_progressRelative.setLayoutParams(layouParams);
		
		
		// A 400 px horizontal bar centered in the panel; the cancel button sits to its right and
		// the percentage text below its left edge, both placed through ID_PROGRESS_VIEW.
		m_progressBar = new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
		m_progressBar.setId(ID_PROGRESS_VIEW);
		m_layouParams = new RelativeLayout.LayoutParams(
				400,
				LayoutParams.WRAP_CONTENT);
		m_layouParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		m_progressBar.setLayoutParams(m_layouParams);
		m_progressBar.setVisibility(ProgressBar.GONE);
		m_progressBar.setHorizontalScrollBarEnabled(true);
		
		m_btnProgressCancel = new ImageView(this);
		m_btnProgressCancel.setId(ID_PROGRESS_CANCEL);
		m_btnProgressCancel.setImageDrawable(this.getResources().getDrawable(R.drawable.x_file_cancel));
		m_layouParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		m_layouParams.addRule(RelativeLayout.RIGHT_OF, ID_PROGRESS_VIEW);
		m_layouParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		m_layouParams.setMargins(0, 0, 0, 0);
		m_btnProgressCancel.setLayoutParams(m_layouParams);
		
		m_updownPerCent = new TextView(this);
		m_updownPerCent.setTextSize(23);
		m_updownPerCent.setText("0%");
		m_updownPerCent.setTextColor(Color.BLUE);
		RelativeLayout.LayoutParams percentParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		percentParams.addRule(RelativeLayout.ALIGN_LEFT,ID_PROGRESS_VIEW);
		percentParams.addRule(RelativeLayout.BELOW,ID_PROGRESS_VIEW);
		m_updownPerCent.setLayoutParams(percentParams);
		// Cancel clicks reach onClick's ID_PROGRESS_CANCEL case.
		m_btnProgressCancel.setOnClickListener(this);
		m_btnProgressCancel.setVisibility(ImageView.GONE);
		m_progressRelative.addView(m_updownPerCent);
		m_progressRelative.addView(m_progressBar);
		m_progressRelative.addView(m_btnProgressCancel);
	}
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		switch (requestCode) {  
		case FILE_SELECT_CODE: 
			// A cancelled picker does nothing here, since the widgets were already re-enabled when
			// the picker opened.
			if (resultCode == RESULT_OK) {  

				// The widgets stay disabled for the whole upload; handlerUpload re-enables them on
				// SUCCESS or ABORT.
				SetWidgetBeforeOpr();
				
				Uri uri = data.getData();      
				String path = FileUtils.getPath(this, uri);
				// The returned length decides the pause below: 5242880 bytes exceeds 4194304 and
				// pauses the stream, while 1048576 does not.
				long fileLen = NetsControlMain.getInstance().LoadFile(path);
				// files larger than 4 MB pause the remote desktop stream
				if(fileLen > 4194304L){
					SetPlayStatus(false);
				}
				// BEGIN makes handlerUpload show the progress panel and pause the stream;
				// NetsControlUpload then reports through that same handler.
				BasicUtils.HandlerMsg(handlerUpload, CommDefs.HANDLE_MSG1_BEGIN, 0);
				NetsControlUpload.getInstance().SetHandler(handlerUpload);
			} 
			break;  
			
		default: 
			// Any other request code just restores the widgets.
			SetWidgetAfterOpr();
			break;
		}  

		super.onActivityResult(requestCode, resultCode, data);  
	} 

	@Override
	public void onClick(View view) {
		// Disables the widgets first; most branches restore them with SetWidgetAfterOpr, while
		// leaving through back2detect does not.
		SetWidgetBeforeOpr();
		// Each item of the control dialog closes it.
		if(m_bShowControl){
			m_bShowControl = false;
			DialogUtil.DeleteDialog(this, this, false);
		}
		switch(view.getId()){
		case R.id.ll_1_tv1:
			// Sent as a custom command through NetsControlRemote rather than as a key through
			// NetsControlMain.
			NetsControlRemote.getInstance().AddCustomCmdData((byte) 1);
			SetWidgetAfterOpr();
			break;
		case R.id.ll_1_tv2:
			SendKeys((byte) 0x74);
			SetWidgetAfterOpr();
			break;
		case R.id.ll_1_tv4:
			SendKeys((byte) 0x1B);
			SetWidgetAfterOpr();
			break;
		case R.id.ll_2_tv1:
			SendKeys((byte) 33);
			SetWidgetAfterOpr();
			break;
		case R.id.ll_2_tv2:
			SendKeys((byte) 34);
			SetWidgetAfterOpr();
			break;
		case R.id.ll_3_tv1:
			SendKeys((byte) 0x5B);
			SetWidgetAfterOpr();
			break;
		case R.id.ll_3_tv4:
			back2detect();
			break;
		case ID_BTN_PLAY:
			ChangePlayStatus();
			SetWidgetAfterOpr();
			break;
		case ID_BTN_CAMERA:
		case R.id.ll_3_tv2:
			Intent intent = new Intent();
			intent.setClass(this, CameraActivity.class);
			startActivity(intent); 
			SetWidgetAfterOpr();
			break;
		case ID_BTN_WINDOWSKEY:
		case R.id.ll_1_tv3:
			// Two key codes go out as one command with count 2, the same for the panel button and
			// the dialog item.
			byte[] data = new byte[2];

			data[0] = 0x5B;
			data[1] = 0x44;

			NetsControlMain.getInstance().AddKeyBoardCmdData(data,(byte) 2);
			SetWidgetAfterOpr();
			break;
		case ID_BTN_UPLOADFILE:
		case R.id.ll_3_tv3:
			Intent upLoadIntent = new Intent(Intent.ACTION_GET_CONTENT);
			upLoadIntent.setType("*/*");
			upLoadIntent.addCategory(Intent.CATEGORY_OPENABLE);  

			// If no app can pick content, the exception is caught and nothing opens; the widgets
			// are restored either way.
			try {  
				startActivityForResult(Intent.createChooser(upLoadIntent, "Select a File to Upload"), FILE_SELECT_CODE);  
			} catch (ActivityNotFoundException ex) {  
			}  
			SetWidgetAfterOpr();
			break;
		case ID_BTN_RIGHTCLICK:
		case R.id.ll_2_tv4:
			NetsControlMain.getInstance().AddMouseCmdData((byte) 5, 32767, 32767);
			NetsControlMain.getInstance().AddMouseCmdData((byte) 4, 32767, 32767);
			SetWidgetAfterOpr();
			break;
		case ID_PROGRESS_CANCEL:
			// The widgets are restored at once, but the progress panel stays until handlerUpload
			// receives SUCCESS or ABORT.
			NetsControlUpload.getInstance().CancelUpload();
			SetWidgetAfterOpr();
			break;
		case ID_BTN_CONTROL:
		case R.id.ll_2_tv3:
			// Both commands use the desktop view's last left-up touch point, the same point the
			// floating button passes to ShotCut.
			NetsControlMain.getInstance().AddMouseCmdData((byte) 2, 
					m_imageViewShow.GetLastLeftUpPointX(),
					m_imageViewShow.GetLastLeftUpPointY());
			NetsControlMain.getInstance().AddMouseCmdData((byte) 1, 
					m_imageViewShow.GetLastLeftUpPointX(),
					m_imageViewShow.GetLastLeftUpPointY());
			SetWidgetAfterOpr();
			break;
		default:
			break;
		}

	}

	/**
	 * Resets the bar to 0 of 100 for each upload, so an earlier percentage never shows.
	 */
	private void ShowProgress(){
		m_progressRelative.setVisibility(View.VISIBLE);
		m_progressBar.setVisibility(ProgressBar.VISIBLE);
		m_btnProgressCancel.setVisibility(ImageView.VISIBLE);
		m_progressBar.setMax(100);
		m_updownPerCent.setText("0%");
		m_progressBar.setProgress(0);
		
	}
	
	private void HideProgress(){
		m_progressRelative.setVisibility(View.GONE);
		m_progressBar.setVisibility(ProgressBar.GONE);
		m_btnProgressCancel.setVisibility(ImageView.GONE);
	}
	
	/**
	 * Changes clickability only; m_btnControl is left to handlerCtrl, which enables or disables
	 * it.
	 */
	private void SetWidgetBeforeOpr(){
		m_imageViewShow.setClickable(false);
		m_btnPlay.setClickable(false);
		m_btnRightClick.setClickable(false);
		m_btnRightClick.setClickable(false);
		m_btnUploadFile.setClickable(false);
		m_btnCamera.setClickable(false);
		m_btnWindowsKey.setClickable(false);
	}
	
	/**
	 * Counterpart of SetWidgetBeforeOpr: every path that disables the widgets must reach this, or
	 * the desktop view and panel stay unclickable.
	 */
	private void SetWidgetAfterOpr(){
		m_imageViewShow.setClickable(true);
		m_btnPlay.setClickable(true);
		m_btnRightClick.setClickable(true);
		m_btnRightClick.setClickable(true);
		m_btnUploadFile.setClickable(true);
		m_btnCamera.setClickable(true);
		m_btnWindowsKey.setClickable(true);
	}
	
	
}
