/*
 * Shows one address taken from the shared field IxvilorApp.app.curAddress and lets the user edit
 * it, delete it or make it the default. Editing opens AddressActivity with request code 1, and the
 * edited address comes back through the same shared field. Delete and set-default run InfoLoader
 * calls on a ModAddressThread, and the result list is posted to the handler. The handler dismisses
 * the progress dialog and, when the first element is "0", sets result DELETE or SETDEFAULT and
 * finishes. The caller must set curAddress before starting this screen, and onDestroy clears it.
 */
package com.ixvilor.group;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvilor.group.mine.domain.Address;
import com.ixvilor.group.mine.model.Action;
import com.ixvilor.group.mine.utils.GlobalConstant;
import com.ixvilor.group.mine.utils.InfoLoader;
import com.ixvilor.group.mine.widget.BuyProgressDialog;

import java.util.List;

/**
 * This activity represents the detailed information of an address.
 *
 */
public class AddressDetailsActivity extends AutoActivity implements View.OnClickListener{

    /**
     * Result codes for the caller: DELETE and SETDEFAULT are set by the handler after a successful
     * server call, and MOD is set by either back path after an edit.
     */
    public static final int DELETE = 1;
    public static final int MOD = 2;
    public static final int SETDEFAULT = 3;

    /**
     * This is null whenever no dialog is open, which is how showProgressDialog and the handler
     * tell whether one exists.
     */
    private BuyProgressDialog progressDialog = null;
    /**
     * Holds the SystemClock.elapsedRealtime value, in milliseconds, taken when the current dialog
     * was shown; the cancel check measures from it.
     */
    private long progressStartTick ;

    private TextView address_name;
    private TextView address_phone;
    private TextView address_postcode;
    private TextView address_district;
    private TextView address_detail;
    private Button delButton;
    private Button setButton;
    private ImageView address_back;
    private TextView address_mod;

    /**
     * The address on screen; onActivityResult replaces it with the edited copy.
     */
    private Address address;

    /**
     * This becomes true once the edit screen returns result 2. Both back paths then report MOD and
     * leave the edited address in IxvilorApp.app.curAddress.
     */
    boolean modified = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.address_detail);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        // setInfo reads this object straight away, so the starting screen must have stored it
        // first, as AddressListActivity does before startActivityForResult.
        address = IxvilorApp.app.curAddress;

        setViewInfo();

    }

    /**
     * Binds the views, routes all four clickable views to onClick, then fills the text through
     * setInfo.
     */
    private void setViewInfo() {
        address_name = (TextView) findViewById(R.id.address_name);
        address_phone = (TextView) findViewById(R.id.address_phone);
        address_postcode = (TextView) findViewById(R.id.address_postcode);
        address_district = (TextView) findViewById(R.id.address_district);
        address_detail = (TextView) findViewById(R.id.address_detail);
        delButton = (Button) findViewById(R.id.address_del);
        setButton = (Button) findViewById(R.id.address_set);
        address_back = ((ImageView) findViewById(R.id.address_back));
        address_mod = ((TextView) findViewById(R.id.address_mod));

        delButton.setOnClickListener(this);
        setButton.setOnClickListener(this);
        address_back.setOnClickListener(this);
        address_mod.setOnClickListener(this);

        setInfo();


    }

    /**
     * Sets the information of the address in the view.
     */
    private void setInfo() {

        // This runs in onCreate and again after a successful edit, so it always shows the current
        // value of address.
        address_name.setText(address.getName());
        address_phone.setText(address.getPhone());
        address_postcode.setText(address.getPostcode());
        address_district.setText(address.getDistrict());
        address_detail.setText(address.getDetail());

    }


    @Override
    public void onClick(View v) {
        GlobalConstant gc;
        Toast toast;
        Intent intent;
        switch(v.getId()){
            case R.id.address_back:

                //set the global setting
                IxvilorApp.app.curAddress = null;
                // Without an edit no result is set, so the caller gets the default canceled result
                // and the shared field stays null.
                if(modified){
                    IxvilorApp.app.curAddress = address;
                    setResult(MOD);
                }

                this.finish();
                break;
            case R.id.address_mod:
                // The editor is started with action MOD and request code 1, which onActivityResult
                // matches; the address is published in the shared field before the start.
                IxvilorApp.app.curAddress = address;

                intent = new Intent(this, AddressActivity.class);
                intent.putExtra("action", Action.MOD);
                startActivityForResult(intent, 1);
                break;
            case R.id.address_del:
                // The dialog is shown before the thread starts, so the handler has a dialog to
                // dismiss when the result arrives.
                showProgressDialog(getString(R.string.str_deleting_address));
                new ModAddressThread(Action.DEL).start();
                break;
            case R.id.address_set:

                // Only a non-default address goes to the server; an address that is already the
                // default only produces a toast, sized through GlobalConstant.autoToastLength.
                if(!address.isDefault()){
                    showProgressDialog(getString(R.string.str_modifying_address));
                    new ModAddressThread(Action.SETDEFAULT).start();
                }else{

                    gc = new GlobalConstant(this);
                    toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
                    gc.autoToastLength(this.getString(R.string.str_address_is_default_address), toast);
                }
                break;
        }
    }

    private void showProgressDialog(String mess) {
        // An open dialog is kept as it is, so its message and start tick stay unchanged.
        if (progressDialog == null) {
            progressStartTick = SystemClock.elapsedRealtime();
            progressDialog = IxvilorApp.showBuyProgressDialog(this, mess, handler);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode){
            case 1:
                switch(resultCode){
                    // Only RESULT_MOD is handled; it marks the screen as modified, takes the
                    // edited address from the shared field and redraws the text. Other result
                    // codes change nothing.
                    case AddressActivity.RESULT_MOD:
                        modified = true;
                        address = IxvilorApp.app.curAddress;
                        setInfo();
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // This applies only to the first key-down of a back press after an edit; every other key,
        // and back without an edit, goes to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && modified ) {
            IxvilorApp.app.curAddress = null;
            IxvilorApp.app.curAddress = address;

            setResult(MOD);
            finish();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared address when the screen is destroyed.
        IxvilorApp.app.curAddress = null;
    }

    /**
     * This is the handler of the activity.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The dialog was created with this handler, and a cancel message closes it only after
            // 60000 ms. Example: shown at tick 10000 and cancelled at 50000 gives 40000 elapsed,
            // so the dialog stays.
            if (msg.what == BuyProgressDialog.MSG_CANCEL)
            {
                // dismiss the progress dialog once it has been shown for more than a minute
                if (SystemClock.elapsedRealtime() - progressStartTick > 60000L && progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            else {
                // Any other message code is a ModAddressThread result; it is ignored once the
                // activity is destroyed.
                if (!isDestroyed()){

                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        progressDialog = null;
                    }


                    switch (msg.what)
                    {

                        case Action.DEL:
                            @SuppressWarnings("unchecked")
                            List<String> dList = (List<String>)msg.obj;
                            // Success means the list exists and its first element is "0"; any
                            // other outcome keeps the screen open with a failure toast.
                            if(dList == null || !dList.get(0).equals("0")){
                                Toast.makeText(AddressDetailsActivity.this, R.string.str_delete_address_fail, Toast.LENGTH_LONG).show();
                            }else{
                                setResult(DELETE);
                                AddressDetailsActivity.this.finish();
                            }

                            break;

                        case Action.SETDEFAULT:
                            @SuppressWarnings("unchecked")
                            List<String> sList = (List<String>)msg.obj;
                            if(sList == null || !sList.get(0).equals("0")){
                                Toast.makeText(AddressDetailsActivity.this, R.string.str_set_address_fail, Toast.LENGTH_LONG).show();
                            }else{
                                Intent i = new Intent();
                                // The second element of the reply is passed back as the "id"
                                // extra, which AddressListActivity parses as an integer.
                                i.putExtra("id", sList.get(1));
                                setResult(SETDEFAULT, i);
                                AddressDetailsActivity.this.finish();
                            }

                            break;


                    }

                }

            }


        }
    };

    /**
     * The thread to process the address.
     */
    class ModAddressThread extends Thread{

        /**
         * Either Action.DEL or Action.SETDEFAULT; it picks the InfoLoader call and is sent back as
         * msg.what so the handler knows which reply it holds.
         */
        int action;
        public ModAddressThread(int action){
            this.action = action;
        }

        @Override
        public void run() {

            List<String> list = null;

            switch(action){

                case Action.DEL:
                    // The network call runs here, off the UI thread, and only the handler touches
                    // views.
                    list = InfoLoader.delAddress(address);
                    break;

                case Action.SETDEFAULT:
                    list = InfoLoader.setDefault(address);
                    break;

            }

            // The list, which may be null, rides in obj; for any other action value it stays null.
            Message msg = new Message();
            msg.obj = list;
            msg.what = action;
            handler.sendMessage(msg);
        }
    }



}
