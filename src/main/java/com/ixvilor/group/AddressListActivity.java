/*
 * Lists the user's addresses and keeps that list in step with the address detail and address add
 * screens. GetAddressThread downloads the list through InfoLoader and posts it to the handler,
 * which stores it in mList and binds an AddressAdapter. Taps open the detail screen through the
 * shared IxvilorApp.app.curAddress, and the add button opens AddressActivity; both use request
 * code MOD. onActivityResult then applies the returned change to mList in place, by result code,
 * and refreshes the adapter.
 */
package com.ixvilor.group;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvilor.group.mine.adapter.AddressAdapter;
import com.ixvilor.group.mine.domain.Address;
import com.ixvilor.group.mine.model.Action;
import com.ixvilor.group.mine.utils.InfoLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity which displays the address list.
 *
 */
public class AddressListActivity extends AutoActivity{

    /**
     * The first three values equal AddressDetailsActivity's result codes; ADD (4) is the result
     * code onActivityResult treats as a newly added address.
     */
    public static final int DELETE = 1;
    public static final int MOD = 2;
    public static final int SETDEFAULT = 3;
    public static final int ADD = 4;

    private ListView lv;
    private TextView add_tv;
    private ImageView back;

    private AddressAdapter adapter = null;

    private LinearLayout loadLinearLayout;
    /**
     * This stays null until the download handler runs, and also after a failed download; the
     * adapter is given this same list.
     */
    private List<Address> mList;

    /**
     * This is the message code for the download result.
     */
    private static final int GET_ADDRESS = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.address_list);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        lv = (ListView)findViewById(R.id.address_list);
        add_tv = (TextView) findViewById(R.id.add_address);
        loadImageView = (ImageView) findViewById(R.id.loadimageview);
        loadLinearLayout = (LinearLayout) findViewById(R.id.loadLinearLayout);
        back = (ImageView) findViewById(R.id.sys_set_back);

        back.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                AddressListActivity.this.finish();
            }
        });

        add_tv.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddressListActivity.this, AddressActivity.class);
                intent.putExtra("action", Action.ADD);
                // The add screen and the detail screen share request code MOD, so onActivityResult
                // tells them apart only by the result code.
                startActivityForResult(intent, MOD);

            }

        });

        //set to show the address details activity
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long l) {

                Address address = (Address) adapterView.getAdapter().getItem(position);

                Intent intent = new Intent(AddressListActivity.this, AddressDetailsActivity.class);

                // The detail screen reads this field in its onCreate, so it has to be set before
                // the activity starts.
                IxvilorApp.app.curAddress = address;
                startActivityForResult(intent, MOD);

            }
        });

        // The loading view stays visible until the handler receives the download result.
        showLoadView();

        //use thread to get address info.
        new GetAddressThread().start();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode){
            case MOD:
                switch(resultCode){
                    case AddressDetailsActivity.DELETE:
                        // This is the same object the detail screen was opened with, so removing
                        // it drops that entry from the list.
                        Address address = IxvilorApp.app.curAddress;
                        mList.remove(address);
                        if(adapter == null){
                            adapter = new AddressAdapter(this, mList);
                            lv.setAdapter(adapter);
                        }else{
                            adapter.setList(mList);
                        }
                        IxvilorApp.app.curAddress = null;
                        break;
                    case AddressDetailsActivity.MOD:

                        Address modAddress = IxvilorApp.app.curAddress;

                        // The loop keeps the last index whose id matches. When nothing matches,
                        // the list and the adapter are left unchanged.
                        int position = -1;
                        for(int i = 0; i < mList.size(); i++){
                            if(mList.get(i).getId().equals(modAddress.getId())){
                                position = i;
                            }
                        }
                        if(position != -1){
                            mList.set(position, modAddress);
                            if(adapter == null){
                                adapter = new AddressAdapter(this, mList);
                                lv.setAdapter(adapter);
                            }else{
                                adapter.setList(mList);
                            }
                        }
                        IxvilorApp.app.curAddress = null;
                        break;
                    case AddressDetailsActivity.SETDEFAULT:
                        // An empty id leaves sid at -1 and changes nothing. Otherwise every
                        // entry's default flag is reset to "0" and the entry whose id string
                        // matches is set to "1". Example: id "7" gives sid 7, and only the entry
                        // with id "7" ends up as the default.
                        String id = data.getStringExtra("id");

                        int sid = -1;
                        if(!id.equals("")){
                            sid = Integer.parseInt(id);
                        }

                        if(sid != -1){
                            position = -1;
                            for(int i = 0; i < mList.size(); i++){
                                mList.get(i).setDefaultAdd("0");
                                if(mList.get(i).getId().equals(id)){
                                    position = i;
                                }
                            }
                            if(position != -1){

                                Address tempAddress = mList.get(position);
                                tempAddress.setDefaultAdd("1");
                                mList.set(position, tempAddress);

                            }


                            if(adapter == null){
                                adapter = new AddressAdapter(this, mList);
                                lv.setAdapter(adapter);
                            }else{
                                adapter.setList(mList);
                            }
                        }
                        IxvilorApp.app.curAddress = null;
                        break;
                    case ADD:
                        // A null new address still refreshes the adapter but adds nothing, and
                        // this branch leaves the shared field for onDestroy to clear.
                        Address newAddress = IxvilorApp.app.curAddress;
                        // The list may not have loaded (a failed or unfinished download).
                        if(mList == null){
                            mList = new ArrayList<Address>();
                        }
                        if(newAddress != null){
                            mList.add(newAddress);
                        }
                        if(adapter == null){
                            adapter = new AddressAdapter(this, mList);
                            lv.setAdapter(adapter);
                        }else{
                            adapter.setList(mList);
                        }
                        break;
                }
                break;

        }
    }

    @Override
    public void hideLoadView() {
        // The list's own loading layout is hidden before the superclass hides its part.
        loadLinearLayout.setVisibility(View.GONE);
        super.hideLoadView();
    }

    /**
     * This is the handler of the address list.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Results that arrive after the activity is destroyed are dropped, so no toast or
            // adapter call reaches a dead screen.
            if (!isDestroyed())
            {
                switch (msg.what)
                {
                    case GET_ADDRESS:
                        hideLoadView();
                        @SuppressWarnings("unchecked")
                        List<Address> list = (List<Address>)msg.obj;
                        // mList takes the download result even when it is null or empty. Null
                        // shows a failure toast, and empty shows an "address is null" toast
                        // without touching the adapter.
                        mList = list;
                        if(mList == null){
                            Toast.makeText(AddressListActivity.this, R.string.str_get_address_fail_please_try_again_later, Toast.LENGTH_LONG).show();
                        }else{

                            if(mList.size() <= 0){
                                Toast.makeText(AddressListActivity.this, R.string.str_address_is_null, Toast.LENGTH_LONG).show();
                            }else {
                                if(adapter == null){
                                    adapter = new AddressAdapter(AddressListActivity.this, mList);
                                    lv.setAdapter(adapter);
                                }else{
                                    adapter.setList(mList);
                                }
                            }
                        }

                        break;


                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IxvilorApp.app.curAddress = null;
    }

    /**
     * Thread used to download address.
     */
    class GetAddressThread extends Thread{

        public GetAddressThread(){

        }

        @Override
        public void run() {

            // The download runs on this background thread, and only the handler uses the result on
            // the UI thread.
            List<Address> list = InfoLoader.downAddress();

            Message msg = new Message();
            msg.what = GET_ADDRESS;

            msg.obj = list;
            handler.sendMessage(msg);
        }
    }

    /**
     * Moves the default address to the front and keeps the others in order; if several are marked
     * default, the last one wins. Example: default C in [A, B, C, D] gives [C, A, B, D]. A list
     * with no default, or an empty list, is left as it is.
     */
    public void sortList(List<Address> list){

        int position = -1;
        for(int i = 0; i < list.size(); i++){
            if(list.get(i).isDefault()){
                position = i;
            }
        }

        if(position != -1){
            Address address = list.get(position);
            list.remove(position);
            list.add(0, address);
        }
    }


}
