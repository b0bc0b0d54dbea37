/*
 * Shows the recommended-app list held in the shared IxvilorApp.app.xml2AppRecommend. On creation,
 * if that data is missing or due for refresh, a loading view is shown and InitProcessThread first
 * loads the cache and then downloads as needed. Either path ends by posting MSG_INIT_FINISHED to
 * myHandler after 100 ms, and the handler builds the adapter from the shared object.
 * Pull-to-refresh downloads again on an AsyncTask and updates the adapter. Tapping an item opens
 * AppDownloadActivity with that AppRecommend as an extra.
 */
package com.ixvilor.group;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvilor.group.mine.adapter.AppAdapter;
import com.ixvilor.group.mine.domain.AppRecommend;
import com.ixvilor.group.mine.parser.XML2AppRecommend;
import com.ixvilor.group.mine.widget.MyListView;

import java.util.List;

public class AppActivity extends AutoActivity{
    
    /**
     * This is the message code myHandler uses to show the loaded list.
     */
    public static final int MSG_INIT_FINISHED = 7;

    MyListView lv;

    XML2AppRecommend appRecommend;
    List<AppRecommend> list;
    AppAdapter adapter;
    
    LinearLayout appDescLoadLinearLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_top);
        initView();
        initProcess();
    }

    /**
     * init the view of this activity
     */
    private void initView() {
        lv = (MyListView) findViewById(R.id.app_lv);
        loadImageView = (ImageView) findViewById(R.id.appdescloadimageView);
        appDescLoadLinearLayout = (LinearLayout) findViewById(R.id.appdescloadlinearlayout);

        ImageView backLayout = (ImageView) findViewById(R.id.app_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }});  
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long l) {

                AppRecommend appRecommend = (AppRecommend) adapterView.getAdapter().getItem(position);
                Intent intent = new Intent(AppActivity.this, AppDownloadActivity.class);
                // AppDownloadActivity reads this back with getSerializableExtra, so AppRecommend
                // has to be Serializable.
                intent.putExtra("appRecommend", appRecommend);
                
                AppActivity.this.startActivity(intent);
            }
        });
        
        // Pull-to-refresh downloads on an AsyncTask. Result 1 means no network. Result 0 means a
        // download ran, and its outcome is read back from IxvilorApp.app.xml2AppRecommend.
        lv.setonRefreshListener(new MyListView.OnRefreshListener() {

            @Override
            public void onRefresh() {

                new AsyncTask<Void, Void, Integer>() {

                    @Override
                    protected Integer doInBackground(Void... params) {

                        if(!IxvilorApp.app.isNetWorkAvailable()){
                            return 1;
                        }else{
                            downloadData();
                        }
                        return 0;
                    }

                    @Override
                    protected void onPostExecute(Integer result) {

                        switch(result){
                            
                            case 0:
                                appRecommend = IxvilorApp.app.xml2AppRecommend;
                                // A missing result still ends the refresh animation before the
                                // branch returns.
                                if(appRecommend == null)
                                {
                                    Toast.makeText(AppActivity.this, R.string.info_error, Toast.LENGTH_LONG).show();
                                    lv.onRefreshComplete();
                                    break;
                                }
                                list = appRecommend.getAppRecommends();
                                // An existing adapter gets the new list, and the first refresh
                                // without an adapter creates one.
                                if(adapter != null)
                                {
                                    adapter.setList(list);
                                }
                                else
                                {
                                    adapter = new AppAdapter(AppActivity.this, list);
                                    lv.setAdapter(adapter);
                                }
                                
                                lv.onRefreshComplete();
                                break;
                                
                            case 1:
                                
                                Toast.makeText(AppActivity.this, R.string.info_error, Toast.LENGTH_LONG).show();
                                lv.onRefreshComplete();
                                
                                break;
                        }

                    }

                }.execute();
            }
        });
    }
    
    private void initProcess()
    {
        // needDownloadData is true whenever needLoadCacheData is, so this test passes exactly when
        // a download is needed.
        if (needLoadCacheData() || needDownloadData())
        {
            creatLoadView();
            new InitProcessThread().start();
        }
        else
        {
            // With nothing to load, the list is still shown through the handler, 100 ms later, so
            // both paths display the data the same way.
            Message msg = new Message();
            msg.what = MSG_INIT_FINISHED;
            msg.obj = null;
            myHandler.sendMessageDelayed(msg, 100);
        }
    }
    
    private boolean needLoadCacheData() {
        // Cached data is needed only when nothing is loaded: the shared object is null or holds
        // zero entries.
        return (IxvilorApp.app.xml2AppRecommend == null || IxvilorApp.app.xml2AppRecommend.getSize() == 0 );
    }
    
    private boolean needDownloadData() {
        String url = "http://mp.deals.example/china/coopapps.xml";
        
        // A download is needed when IxvilorApp reports this URL as due for refresh, or when nothing
        // is loaded yet.
        return (IxvilorApp.app.refreshCompareTime(url) 
                || IxvilorApp.app.xml2AppRecommend == null || IxvilorApp.app.xml2AppRecommend.getSize() == 0);
    }
    
    private void loadCacheData() {
        IxvilorApp.app.loadAppRecommend();
    }
    
    private void downloadData() {
        IxvilorApp.app.downAppRecommend();
    }

    /**
     * This is the handler of the app activity.
     */
    public Handler myHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) 
        {
                if (!isDestroyed())
                {
                    switch (msg.what)
                    {
                        case MSG_INIT_FINISHED:
                            
                            // The shared object is read fresh here, after any load or download,
                            // and null means neither produced data.
                            appRecommend = IxvilorApp.app.xml2AppRecommend;
                            hideLoadView();
                            
                            if (appRecommend == null)
                            {
                                Toast.makeText(AppActivity.this, R.string.info_error, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                
                                list = appRecommend.getAppRecommends();
                                
                                // A new adapter is created each time this message is handled.
                                adapter = new AppAdapter(AppActivity.this, list);
                                lv.setAdapter(adapter);
                            }
                            
                            break;
                    }
                }
        }
    };
    
    class InitProcessThread extends Thread
    {
        
        public InitProcessThread()
        {
            
        }
        @Override
        public void run()
        {
            //load cache data
            if (needLoadCacheData())
                loadCacheData();
            
            //download data
            if (needDownloadData())
                downloadData();
            
            Message msg = new Message();
            msg.what = MSG_INIT_FINISHED;
            msg.obj = null;
            // The same delayed message as the no-load path tells the handler to show whatever is
            // now in the shared object.
            myHandler.sendMessageDelayed(msg, 100);
        } 
    }
    
    @Override
    public void hideLoadView()
    {
        // The superclass hides its part of the loading view first, then this screen's loading
        // layout is hidden.
        super.hideLoadView();
        appDescLoadLinearLayout.setVisibility(View.GONE);
    }
    
}
