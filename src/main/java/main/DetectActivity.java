/*
 * Lists the servers found by a network scan and connects to one picked from the list or read from
 * a scanned QR code. onCreate, onResume and the refresh button start DetectWBS scanning with
 * handlerUpdateWidget as the callback. That handler fills m_wbsInfo, which MyAdapter then
 * displays. Tapping a row goes through click2link, which either asks for a password or calls
 * ConnectToServer. ConnectToServer runs a NetsConnect thread whose messages reach handlerConnect,
 * which opens RemoteCtrlActivity on success. m_wbsInfo is the one list shared by the adapter, both
 * handlers and the password dialogs, and m_iPosition records which row a dialog refers to.
 */
package main;

import Nets.DetectWBS;
import Nets.NetsComm;
import Nets.NetsComm.WBSInfo;
import Nets.NetsConnect;
import Nets.NetsControlMain;
import Nets.NetsDesktopMain;

import Utils.BasicUtils;
import Utils.CommDefs;
import Utils.DialogUtil;
import Utils.UpdateUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fitcom.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class DetectActivity extends Activity implements View.OnClickListener
{
    private LinearLayout m_detectFluse;
    private TextView m_textView;
    private ImageView m_imageView;
    private ImageView m_detectSet;
    private LinearLayout m_detectQrCode;
    private ImageView m_detectAbout;
    private ImageView m_detectAdd;
    private ListView mListview;
    private MyAdapter m_adapter;
    private TextView detect_version;

    /**
     * Server entries behind the list, indexed by row position. They are cleared and refilled only
     * inside handlerUpdateWidget, which runs on the main thread.
     */
    private ArrayList<WBSInfo> m_wbsInfo;

    /**
     * Request code passed to startActivityForResult for the QR scanner and matched again in
     * onActivityResult.
     */
    private static final int SCANNING_REQUEST_CODE = 1;
    private RelativeLayout m_progressBarLinear;
    private RelativeLayout m_listRelative;
    private ImageView listView_img;
    /**
     * Set to true when the progress overlay is tapped.
     */
    private boolean m_bAbortDetect;

    /**
     * Row remembered for the password dialog, so its button handler reads the same m_wbsInfo entry
     * that was tapped. It stays 0 until a row needs a password.
     */
    private int m_iPosition = 0;

    /**
     * Guards the update check started from onCreate. It is read and cleared on that background
     * thread.
     */
    private boolean isFirstUpdate = true;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detect_first);

        m_detectFluse = (LinearLayout) findViewById(R.id.detectFluse);
        m_detectQrCode = (LinearLayout)findViewById(R.id.detectQrCode);
        detect_version = (TextView) findViewById(R.id.detect_version);
        m_progressBarLinear = (RelativeLayout)findViewById(R.id.progressBarLinear);

        m_detectFluse.setOnClickListener(this);
        m_progressBarLinear.setOnClickListener(this);
        m_detectQrCode.setOnClickListener(this);

        mListview = (ListView) findViewById(R.id.listView);
        listView_img = (ImageView)findViewById(R.id.listView_img);
        m_listRelative = (RelativeLayout)findViewById(R.id.listRelative);
        m_wbsInfo = new ArrayList<WBSInfo>();
        m_adapter = new MyAdapter();
        mListview.setAdapter(m_adapter);

        detect_version.setText(getResources().getString(R.string.detect_version) + BasicUtils.getAppVersionName(this));

        // Scan results arrive as messages to handlerUpdateWidget. Field initialisers run before
        // onCreate, so the handler already exists here.
        DetectWBS.getInstance().StartDetect(handlerUpdateWidget);

        // The update check runs on its own thread, so onCreate returns without waiting for it.
        new Thread(new Runnable() {

            @Override
            public void run() {

                if (isFirstUpdate) {
                    UpdateUtil.checkUpdate(DetectActivity.this, DetectActivity.this);
                    isFirstUpdate = false;
                }
            }
        }).start();
    }

    /**
     * Reads the verification string saved in the "IPSave" preferences under slot 1 into a fresh
     * WBSInfo. If the tapped server's password matches none of the accepted values, the row index
     * is stored and DialogUtil shows the password dialog. Otherwise it connects at once.
     */
    private void click2link(final int position){
        WBSInfo wbsInfo = new WBSInfo();

        NetsComm.GetServerInfoFromConfig(getSharedPreferences("IPSave", Activity.MODE_PRIVATE),1, wbsInfo);

        if(!m_wbsInfo.get(position).serverPasswd.equals("666999")
                && !m_wbsInfo.get(position).serverPasswd.equals(wbsInfo.strVerify)){
            m_iPosition = position;
            DialogUtil.ShowPasswdDlg(DetectActivity.this, m_wbsInfo, m_iPosition);
        } else {
            ConnectToServer(m_wbsInfo.get(position).addr, m_wbsInfo.get(position).port,
                    m_wbsInfo.get(position).serverPasswd);
        }
    }

    /**
     * Restarts scanning whenever the activity returns to the foreground. It also stops the desktop
     * and control sessions, so coming back from RemoteCtrlActivity ends any remote session still
     * running.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        DetectWBS.getInstance().StartDetect(handlerUpdateWidget);
        NetsDesktopMain.getInstance().Stop();
        NetsControlMain.getInstance().Stop();
    }

    /**
     * Created on the main thread, so messages are handled there. On the begin message the list is
     * emptied and refresh is disabled. Any other arg1 copies DetectWBS's current list into
     * m_wbsInfo and re-enables refresh. notifyDataSetChanged runs in both cases, so the view
     * matches m_wbsInfo after each message.
     */
    Handler handlerUpdateWidget = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.arg1)
            {
                case CommDefs.HANDLE_MSG1_BEGIN:
                    SetWidgetBeforeOpr();
                    m_wbsInfo.clear();
                    break;
                default:
                    DetectWBS.getInstance().GetWBSList(m_wbsInfo);
                    SetWidgetAfterOpr();
                    break;
            }
            m_adapter.notifyDataSetChanged();
        };
    };

    /**
     * Records the target with NetsComm.SetServerInfo, then runs NetsConnect's connect runnable on
     * a new thread, and progress comes back through handlerConnect. Without a network connection
     * only a toast is shown and nothing is recorded.
     */
    public void ConnectToServer(String ip, int port,String passwd)
    {
        if (BasicUtils.isNetworkConnected())
        {
            NetsComm.SetServerInfo(ip, port,passwd);
            NetsConnect netsConnect = new NetsConnect();
            netsConnect.setScanConnect(true);
            netsConnect.setHandlerConnect(handlerConnect);
            Thread t = new Thread(netsConnect.getConnectThread());
            t.start();
        }
        else
        {
            Toast.makeText(this, getResources().getString(R.string.network_toast), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * arg1 0 disables refresh while connecting. 1 re-enables it and opens RemoteCtrlActivity. 2
     * re-enables it and stops both the desktop and control sessions. Other values are ignored.
     */
    Handler handlerConnect = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.arg1)
            {
                case 0:
                    SetWidgetBeforeOpr();
                    break;
                case 1:
                    SetWidgetAfterOpr();
                    {
                        Intent intent = new Intent();
                        intent.setClass(DetectActivity.this, RemoteCtrlActivity.class);
                        startActivity(intent);
                    }
                    break;
                case 2:
                    SetWidgetAfterOpr();
                    NetsDesktopMain.getInstance().Stop();
                    NetsControlMain.getInstance().Stop();
                    break;
            }
        }
    };

    @Override
    public void onClick(View v)
    {
        // The QR area opens the scanner for a result, the refresh area restarts the scan, and the
        // progress overlay sets the abort flag.
        switch (v.getId())
        {
            case R.id.detectQrCode:
                Intent intent = new Intent();
                intent.setClass(DetectActivity.this, ContinuousCaptureActivity.class);
                // If a scanner activity is already in the task, the activities above it are
                // cleared instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, SCANNING_REQUEST_CODE);
                break;
            case R.id.detectFluse:
                DetectWBS.getInstance().StartDetect(handlerUpdateWidget);
                break;
            case R.id.progressBarLinear:
                m_bAbortDetect = true;
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // Only a RESULT_OK from the scanner is handled. A cancelled scan does nothing.
            case SCANNING_REQUEST_CODE:
                if (resultCode == RESULT_OK)
                {
                    Bundle bundle = data.getExtras();
                    String textMsg = bundle.getString("textMsg");

                    Log.e("resquset", "text msg :::" + textMsg);
                    if (textMsg != null)
                    {
                        // Expected format: ip1#ip2#...@port@password
                        String arrayTextMsg[] = textMsg.split("@");
                        // Anything other than exactly three '@'-separated parts is ignored. For
                        // example "a#b@5000@1234" gives the addresses [a, b], port 5000 and
                        // password 1234.
                        if (3 == arrayTextMsg.length)
                        {
                            String arrayIpStr[] = arrayTextMsg[0].split("#");
                            if (arrayIpStr.length > 0)
                            {
                                // Picks the first address on the same subnet as this device's IPv4
                                // address. If none matches, or the device has no IPv4 address, pos
                                // stays 0 and the first address is used.
                                int i = 0;
                                int pos = 0;
                                for(i=0;i<arrayIpStr.length;i++){
                                    if(null != NetsComm.getLocalIpv4Addr()){
                                        if(true == NetsComm.isSameSubNet(NetsComm.getLocalIpv4Addr(), arrayIpStr[i])){
                                            pos=i;
                                            break;
                                        }
                                    }
                                }
                                // A non-numeric port throws NumberFormatException, which is only
                                // logged, so no connection is started.
                                try {
                                    ConnectToServer(arrayIpStr[pos], Integer.parseInt(arrayTextMsg[1]), arrayTextMsg[2]);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Closes a password dialog still held in DialogUtil's static field and clears the field, so
     * the dialog does not outlive this activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(DialogUtil.passwdDialog!=null){
            DialogUtil.passwdDialog.dismiss();
            DialogUtil.passwdDialog = null;
        }
    }

    /**
     * Holds a row's views, so recycled rows skip the findViewById lookups.
     */
    class MyTag
    {
        public TextView addr;
        public TextView editText1;
        public TextView name;
    }

    class MyAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // Also toggles the placeholder image: it is visible when the list is empty and
            // invisible otherwise. This runs each time the list view asks for the count.
            if (m_wbsInfo.size() == 0)
            {
                listView_img.setVisibility(View.VISIBLE);
            }
            else
            {
                Log.i("lsp", "listview visible");
                listView_img.setVisibility(View.INVISIBLE);
            }
            return m_wbsInfo.size();
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup)
        {
            MyTag myTag;
            if (view == null) {
                myTag = new MyTag();
                view = getLayoutInflater().inflate(R.layout.detect_second, null);
                myTag.addr = (TextView) view.findViewById(R.id.ipAddress);
                myTag.name = (TextView) view.findViewById(R.id.device_name);
                myTag.editText1 = (TextView) view.findViewById(R.id.editText1);
                view.setTag(myTag);
            } else {
                myTag = (MyTag) view.getTag();
            }

            // The listener is replaced on every bind because a recycled view keeps its previous
            // one. The captured position sends the tap to this row's current index.
            myTag.editText1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    click2link(position);
                }
            });

            // String concatenation turns a null addr or appName into the text "null" instead of
            // failing.
            myTag.addr.setText("" + m_wbsInfo.get(position).addr);
            myTag.name.setText("" + m_wbsInfo.get(position).appName);
            return view;
        }
    }

    /**
     * Keeps refresh from being pressed while a scan or connection is in progress.
     */
    private void SetWidgetBeforeOpr()
    {
        m_detectFluse.setClickable(false);
    }

    private void SetWidgetAfterOpr()
    {
        m_detectFluse.setClickable(true);
    }

    /**
     * Builds a dialog that accepts numbers only, for the row in m_iPosition. A button click
     * normally dismisses an AlertDialog, and these handlers change the dialog's mShowing flag to
     * decide whether that happens.
     */
    public void ShowPasswdDlg()
    {
        final EditText editPasswd = new EditText(this);
        editPasswd.setInputType(InputType.TYPE_CLASS_NUMBER);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("密码不匹配，请输入新密码： ");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setView(editPasswd);

        // Setting the dialog's private mShowing flag decides whether the button press closes it
        builder.setPositiveButton("确定", new AlertDialog.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                String strPasswd = editPasswd.getText().toString();
                // On a match the dialog closes and the password is stored as strVerify. The entry
                // is saved to "IPSave" slot 1, the slot click2link reads, so later taps connect
                // without asking. Then the connection starts.
                if (m_wbsInfo.get(m_iPosition).serverPasswd.equals(strPasswd))
                {

                    try
                    {
                        // mShowing is declared on Dialog, the superclass of the AlertDialog built
                        // here. If the lookup fails, the exception is logged and the click closes
                        // the dialog as usual.
                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(dialog, true);

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    m_wbsInfo.get(m_iPosition).strVerify = strPasswd;
                    SharedPreferences share = getSharedPreferences("IPSave", Activity.MODE_PRIVATE);
                    NetsComm.SaveServerInfoToConfig(share, 1, m_wbsInfo.get(m_iPosition));
                    ConnectToServer(m_wbsInfo.get(m_iPosition).addr, m_wbsInfo.get(m_iPosition).port,
                            m_wbsInfo.get(m_iPosition).serverPasswd);
                }
                else
                {
                    try
                    {

                        // Marking the dialog as not showing makes the pending dismiss do nothing,
                        // so the dialog stays open with an empty field for another try.
                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(dialog, false);
                        editPasswd.setText("");

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
        builder.setNegativeButton("取消", new AlertDialog.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    // Resets the flag to true so Cancel closes the dialog, even after a wrong
                    // entry set it to false.
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, true);

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        builder.show();
    }
}
