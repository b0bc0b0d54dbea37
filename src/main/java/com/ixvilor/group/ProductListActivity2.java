/*
 * Lists the products behind a URL passed in the "url" bundle extra, with a title, back button and
 * refresh button. GetSubProductThread runs on the app thread pool, reading the cached XML first
 * and falling back to HttpAgent. Results reach mHandler on success or fHandler on failure through
 * SubProListener, or mHandler directly on a cache hit. mHandler flattens sub products into the
 * list and binds the adapter; a tapped row becomes the current product and opens ProductActivity.
 * needRefresh, set by the refresh button, makes later loads skip the cache.
 */
package com.ixvilor.group;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvilor.group.mine.adapter.ProductListAdapter;
import com.ixvilor.group.mine.domain.Product;
import com.ixvilor.group.mine.parser.XML2Product;
import com.ixvilor.group.mine.utils.InfoLoader;
import com.ixvilor.group.mine.utils.Logger;
import com.ixvilor.group.mine.utils.http.HttpAgent;
import com.ixvilor.group.mine.utils.http.HttpAgent.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductListActivity2 extends AutoMapActivity
{
	public static final int MSG_INFO = 1;
	
	private ImageView back;
	private TextView title_textView;
	private ListView mListView;
	private ImageButton refreshButton;
	private LinearLayout loadLinearLayout;
	private XML2Product xml2Pro;
	
	private SubProListener listener;
	
	private String url;
	private String name;
	
	private ProductListAdapter adapter;
	
	private boolean needRefresh = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.sub_pro_list);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The "url" extra is a bundle, not a string; it carries both the URL and the initial
		// title.
		Bundle mBundle =  getIntent().getBundleExtra("url");
		url = mBundle.getString("url");
		name = mBundle.getString("name");
		title_textView = (TextView) getViewByID(R.id.title_textView);
		title_textView.setText(name);
		back = (ImageView) getViewByID(R.id.back);
		refreshButton = (ImageButton) getViewByID(R.id.refreshButton);
		refreshButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				refreshData();
			}
		});
		back.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		listener = new SubProListener();
		loadLinearLayout = (LinearLayout) getViewByID(R.id.loadLinearLayout);
		loadImageView = (ImageView) getViewByID(R.id.loadimageview);
		mListView = (ListView) getViewByID(R.id.sub_lv);
		showLoadView();
		IxvilorApp.threadPool.execute(new GetSubProductThread());
		mListView.setOnItemClickListener(new OnItemClickListener()
        {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position,
        			long id) {
        			Product pro = (Product) parent.getAdapter().getItem(position);
        			// Before opening a product the channel index is set to 6 and this screen's
        			// parsed list is stored under "sub" in the shared map, which is created on
        			// first use.
        			IxvilorApp.app.curChannelIndex = 6 ;
        			if (IxvilorApp.app.xml2ProductMap == null)
        			{
        				IxvilorApp.app.xml2ProductMap = new HashMap<String, XML2Product>();
        			}
        			IxvilorApp.app.xml2ProductMap.put("sub", xml2Pro);
        			showProduct(pro);
        	}
        });
	}
	class SubProListener implements RequestListener 
	{
		@Override
		public void doFailed(Message msg)
		{
			fHandler.sendMessage(msg);
		}
		@Override
		public void doSucceed(Message msg)
		{
			mHandler.sendMessage(msg);
		}
	}
	
	class GetSubProductThread implements Runnable
	{
		@Override
		public void run()
		{
			XML2Product subPro = new XML2Product();
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_INFO;
			msg.arg2 = 1;
			// The first load tries the cache; a null return from InfoLoader means a miss and sends
			// the request to HTTP with the listener. After a refresh the cache is always skipped.
			if(!needRefresh)
			{
				if (InfoLoader.loadCachString(url, subPro, false, 1) == null) 
				{
					HttpAgent.get(url, true, msg, subPro, listener);
				}
				else 
				{
					msg.obj = subPro;
					mHandler.sendMessage(msg);
				}
			}else
			{
				HttpAgent.get(url, true, msg, subPro, listener);
			}
		}
	}
	
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg)
		{
			// Unless the activity is destroyed, every result stops the timer and hides the loading
			// views before the list is handled.
			if(!isDestroyed())
			{
				
				closeTimer();
				hideLoadView();
				switch (msg.what)
				{
				case MSG_INFO:
					Logger.d("xml2Product", "--------------------");
					xml2Pro = (XML2Product) msg.obj;
					List<Product> pros = xml2Pro.getList();
					// The title becomes the first product's retailer name; an empty list keeps the
					// name the screen was opened with.
					if (pros.size() > 0) {
						name = pros.get(0).getProductRetailer().getName();
					}
					title_textView.setText(name);
					// iterate over a copy so the sub products can be appended to the list
					for(Product product:new ArrayList<Product>(pros)){
						product.setHassub("-1");
						pros.addAll(product.getSubProductList());
					}
					// Top-level products stay first and each one's sub products are appended at
					// the end, e.g. [A(a1,a2), B(b1)] becomes [A, B, a1, a2, b1]; only the
					// top-level ones get hassub "-1", and sub products' own sub products are not
					// expanded.
					xml2Pro.setProducts(pros);
					Logger.d("xml2Product", pros);
					// The first result creates the adapter; later refreshes only replace its list.
					if (adapter == null) {
						adapter = new ProductListAdapter(ProductListActivity2.this, pros);
						mListView.setAdapter(adapter);
					} else {
						adapter.setList(pros);
					}
					break;
				default:
					break;
				}
			}
		}
		
	};
	
	@Override
	public void hideLoadView()
	{
		// Also hides this layout's own loading block, which refreshData makes visible again.
		super.hideLoadView();
			loadLinearLayout.setVisibility(View.GONE);
			loadImageView.setVisibility(View.GONE);
	}
	
	private void showProduct(Product product)
    {
        if (product != null) {
            IxvilorApp.app.curProduct = product;
                Intent intent = new Intent(this, ProductActivity.class);
                intent.putExtra("name", name);
                startActivity(intent);
        }
    }
	
	Handler fHandler = new Handler(){

		@Override
		public void handleMessage(Message msg)
		{
			if(!isDestroyed())
			{
				
				closeTimer();
				hideLoadView();
				switch (msg.what)
				{
				case MSG_INFO:
					Bundle mBundle =  getIntent().getBundleExtra("url");
					// When the bundle carries "curPage", a failed load passes the same bundle on
					// to ProductActivity2 and always closes this screen. ProductActivity2 starts
					// only when simPros has an item at index curSelected.
					int switchCount = mBundle.getInt("curPage",-1);
					if(switchCount != -1)
					{
						Intent mIntent = new Intent(ProductListActivity2.this,ProductActivity2.class);
						mIntent.putExtra("switch", mBundle);
						// simPros must hold at least curSelected+1 items, e.g. curSelected 2 needs
						// a size of 3.
						if(IxvilorApp.app.simPros.size()>= IxvilorApp.app.curSelected+1)
						{
							
							startActivity(mIntent);
						}
						finish();
					}
					break;
				default:
					break;
				}
				
			}
		}
		
	};
	
	/**
	 * 当前列表里的商品（下完单后 DealActivity 用来刷新已售数量）
	 */
	public List<Product> getmData() {
		// Before the first result arrives this returns a new empty list; afterwards it returns the
		// parser's list, sub products included.
		return xml2Pro == null ? new ArrayList<Product>() : xml2Pro.getList();
	}

	private void refreshData()
	{
		// Shows the loading views again and sets needRefresh, so this load and every later one
		// skip the cache.
		loadLinearLayout.setVisibility(View.VISIBLE);
		loadImageView.setVisibility(View.VISIBLE);
		showLoadView();
		needRefresh = true;
		IxvilorApp.threadPool.execute(new GetSubProductThread());
	}
}
