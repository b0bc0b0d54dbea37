/*
 * Collects a consignee name, mobile number, province, city, district, street detail and postcode,
 * validates them, and either hands back a temporary address or saves the address to the server.
 * onCreate reads the "action" and "temp" extras and, when modifying, prefills the fields from
 * IxvilorApp.app.curAddress. onSave validates the fields and builds newAddress, then
 * SaveAddressThread calls InfoLoader off the main thread and posts the result list to handler. The
 * handler dismisses the progress dialog and calls onSaveFinished, which passes the address back
 * through fields on IxvilorApp.app plus a result code.
 */
package com.ixvilor.group;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvilor.group.mine.domain.Address;
import com.ixvilor.group.mine.utils.GlobalConstant;
import com.ixvilor.group.mine.utils.InfoLoader;
import com.ixvilor.group.mine.utils.PhotoUtils;
import com.ixvilor.group.mine.widget.BuyProgressDialog;

import java.util.List;

/**
 * 添加或修改收货地址。
 * extra "action"：200 添加（结果4，新地址放在IxvilorApp.app.curAddress），
 * 300 修改IxvilorApp.app.curAddress（结果2，改好的地址仍在IxvilorApp.app.curAddress）；
 * extra "temp"=1（下单页）：只填一个临时收货地址，不存到服务器，结果RESULT_OK，地址放在IxvilorApp.app.tempAddress。
 */
public class AddressActivity extends AutoActivity implements View.OnClickListener {

    /**
     * Values of the "action" extra; the same value later selects the InfoLoader call in
     * SaveAddressThread and travels back as msg.what.
     */
    public static final int ACTION_ADD = 200;
    public static final int ACTION_MOD = 300;

    /**
     * 返回给调用者的结果码，与AddressListActivity.ADD、AddressDetailsActivity的修改结果一致。
     */
    public static final int RESULT_ADD = 4;
    public static final int RESULT_MOD = 2;

    /**
     * Starts as add; onCreate also falls back to add when asked to modify but no current address
     * exists.
     */
    private int action = ACTION_ADD;
    /**
     * True only when the "temp" extra equals 1; a missing extra or any other value leaves it
     * false.
     */
    private boolean temp = false;

    private ImageView backView;
    private TextView titleView;
    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText provinceEdit;
    private EditText cityEdit;
    private EditText districtEdit;
    private EditText detailEdit;
    private EditText postcodeEdit;
    private Button saveButton;

    /**
     * 修改时的原地址。保存成功后才把新内容写回它，列表页按同一个对象删除、按id替换。
     */
    private Address address;
    /**
     * 正在提交的地址。
     */
    private Address newAddress;

    /**
     * Non-null only while a save is in flight; showProgressDialog checks it so a second tap does
     * not stack another dialog.
     */
    private BuyProgressDialog progressDialog = null;
    /**
     * Elapsed-realtime tick taken when the dialog opened; the handler measures the one-minute
     * cancel threshold from it.
     */
    private long progressStartTick;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.address_edit);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        action = getIntent().getIntExtra("action", ACTION_ADD);
        temp = getIntent().getIntExtra("temp", 0) == 1;

        backView = (ImageView) findViewById(R.id.address_edit_back);
        titleView = (TextView) findViewById(R.id.address_edit_title);
        nameEdit = (EditText) findViewById(R.id.address_edit_name);
        phoneEdit = (EditText) findViewById(R.id.address_edit_phone);
        provinceEdit = (EditText) findViewById(R.id.address_edit_province);
        cityEdit = (EditText) findViewById(R.id.address_edit_city);
        districtEdit = (EditText) findViewById(R.id.address_edit_district);
        detailEdit = (EditText) findViewById(R.id.address_edit_detail);
        postcodeEdit = (EditText) findViewById(R.id.address_edit_postcode);
        saveButton = (Button) findViewById(R.id.address_edit_save);

        backView.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // temp wins over action, so a temporary-address screen starts with empty fields even if
        // action 300 was passed.
        if (temp) {
            titleView.setText(R.string.address_title_temp);
        } else if (action == ACTION_MOD && IxvilorApp.app.curAddress != null) {
            titleView.setText(R.string.address_title_mod);
            address = IxvilorApp.app.curAddress;
            nameEdit.setText(address.getName());
            phoneEdit.setText(address.getPhone());
            provinceEdit.setText(address.getProvince());
            cityEdit.setText(address.getCity());
            districtEdit.setText(address.getDistrict());
            detailEdit.setText(address.getDetail());
            postcodeEdit.setText(address.getPostcode());
        } else {
            // Resetting action here matters: onSave reads address.getId() whenever action is
            // ACTION_MOD, and address is only assigned in the branch above.
            action = ACTION_ADD;
            titleView.setText(R.string.address_title_add);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.address_edit_back:
                finish();
                break;
            case R.id.address_edit_save:
                onSave();
                break;
        }
    }

    /**
     * Resolves the string resource and hands it, with a fresh long toast whose text starts empty,
     * to GlobalConstant.autoToastLength for display.
     */
    private void showToast(int resId) {
        GlobalConstant gc = new GlobalConstant(this);
        Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        gc.autoToastLength(getString(resId), toast);
    }

    /**
     * 检查各项都已填写，然后临时地址直接返回，添加或修改则提交到服务器。
     */
    private void onSave() {
        // Every field is trimmed, so input made only of spaces counts as empty and triggers that
        // field's prompt.
        String name = nameEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        String province = provinceEdit.getText().toString().trim();
        String city = cityEdit.getText().toString().trim();
        String district = districtEdit.getText().toString().trim();
        String detail = detailEdit.getText().toString().trim();
        String postcode = postcodeEdit.getText().toString().trim();

        // Checks run in the order of the form and stop at the first failure, so a single tap shows
        // at most one prompt.
        if (name.length() == 0) {
            showToast(R.string.input_name);
            return;
        }
        if (phone.length() == 0) {
            showToast(R.string.input_phohe_num);
            return;
        }
        // Emptiness is checked first, so the format message only appears for a non-empty number;
        // the format rule itself is PhotoUtils.isMobileNO.
        if (!PhotoUtils.isMobileNO(phone)) {
            showToast(R.string.input_phohe_error);
            return;
        }
        if (province.length() == 0) {
            showToast(R.string.address_input_province);
            return;
        }
        if (city.length() == 0) {
            showToast(R.string.address_input_city);
            return;
        }
        if (district.length() == 0) {
            showToast(R.string.address_input_district);
            return;
        }
        if (detail.length() == 0) {
            showToast(R.string.address_input_detail);
            return;
        }
        if (postcode.length() == 0) {
            showToast(R.string.address_input_postcode);
            return;
        }

        newAddress = new Address();
        newAddress.setName(name);
        newAddress.setPhone(phone);
        newAddress.setProvince(province);
        newAddress.setCity(city);
        newAddress.setDistrict(district);
        newAddress.setDetail(detail);
        newAddress.setPostcode(postcode);

        // A temporary address skips the network check and the server call: empty id, default flag
        // "0", stored in tempAddress rather than curAddress, and returned with RESULT_OK.
        if (temp) {
            newAddress.setId("");
            newAddress.setDefaultAdd("0");
            IxvilorApp.app.tempAddress = newAddress;
            setResult(RESULT_OK);
            finish();
            return;
        }

        // The network check comes after validation, so field errors are reported even offline.
        if (!IxvilorApp.app.isNetWorkAvailable()) {
            showToast(R.string.no_network);
            return;
        }

        // Modifying keeps the original id and default flag so the server updates the same record
        // without changing which address is default; adding sends an empty id and "0".
        if (action == ACTION_MOD) {
            newAddress.setId(address.getId());
            newAddress.setDefaultAdd(address.getDefaultAdd());
        } else {
            newAddress.setId("");
            newAddress.setDefaultAdd("0");
        }
        // The dialog is opened before the thread starts, so the reply handled by handler finds it
        // to dismiss.
        showProgressDialog(getString(R.string.address_saving));
        new SaveAddressThread(action).start();
    }

    /**
     * While a dialog is already open neither the tick nor the dialog is replaced; handler is
     * passed to the dialog, which is where MSG_CANCEL messages come from.
     */
    private void showProgressDialog(String mess) {
        if (progressDialog == null) {
            progressStartTick = SystemClock.elapsedRealtime();
            progressDialog = IxvilorApp.showBuyProgressDialog(this, mess, handler);
        }
    }

    /**
     * A null list (request failed) or a first element other than "0" counts as failure; the screen
     * stays open with the fields intact so the user can retry. For an add, a reply such as ["0",
     * "57"] succeeds and 57 becomes the new id.
     */
    private void onSaveFinished(int what, List<String> list) {
        if (list == null || !"0".equals(list.get(0))) {
            showToast(what == ACTION_MOD ? R.string.address_mod_fail : R.string.address_add_fail);
            return;
        }
        if (what == ACTION_MOD) {
            // Copies into the original object instead of replacing it, so anything holding the
            // same reference sees the edit; id and default flag are left as they were.
            address.setName(newAddress.getName());
            address.setPhone(newAddress.getPhone());
            address.setProvince(newAddress.getProvince());
            address.setCity(newAddress.getCity());
            address.setDistrict(newAddress.getDistrict());
            address.setDetail(newAddress.getDetail());
            address.setPostcode(newAddress.getPostcode());
            IxvilorApp.app.curAddress = address;
            setResult(RESULT_MOD);
        } else {
            // 服务器返回的新地址id
            newAddress.setId(list.get(1));
            // The added address is handed back through curAddress for the caller that receives
            // RESULT_ADD.
            IxvilorApp.app.curAddress = newAddress;
            setResult(RESULT_ADD);
        }
        finish();
    }

    /**
     * Created while the activity is constructed on the main thread, so replies posted from
     * SaveAddressThread are handled on the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A cancel before 60000 ms have passed since the dialog opened is ignored and the
            // dialog stays. At 61 s it closes, but the thread keeps running and its later reply
            // still reaches onSaveFinished.
            if (msg.what == BuyProgressDialog.MSG_CANCEL) {
                // 超过一分钟没有结果就关掉等待框
                if (SystemClock.elapsedRealtime() - progressStartTick > 60000L && progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } else {
                // Any other what is a save result; clearing progressDialog lets the next save open
                // a new dialog.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                }
                // If the activity was destroyed while waiting, the result is dropped: no toast and
                // no update of the shared address fields.
                if (isDestroyed()) {
                    return;
                }
                @SuppressWarnings("unchecked")
                List<String> list = (List<String>) msg.obj;
                onSaveFinished(msg.what, list);
            }
        }
    };

    /**
     * 提交地址，action（200添加，300修改）同时作为msg.what。
     */
    class SaveAddressThread extends Thread {
        /**
         * Fixed when the thread is built, so msg.what matches the request that was sent.
         */
        int action;

        public SaveAddressThread(int action) {
            this.action = action;
        }

        @Override
        public void run() {
            // Reads the newAddress field directly; onSave fills it completely before starting the
            // thread.
            List<String> list;
            if (action == ACTION_MOD) {
                list = InfoLoader.modAddress(newAddress);
            } else {
                list = InfoLoader.addAddress(newAddress);
            }
            // obj may be null when the request failed; onSaveFinished treats that as failure.
            Message msg = new Message();
            msg.what = action;
            msg.obj = list;
            handler.sendMessage(msg);
        }
    }
}
