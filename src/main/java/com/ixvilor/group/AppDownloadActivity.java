/*
 * Shows the details of one recommended app passed in the intent as a serializable AppRecommend.
 * The intro text goes through ToDBC and then stringFilter before it is shown, and the icon loads
 * through BuyImageView with the shared IxvilorApp bitmap. Any click closes the screen; the
 * download button first opens the app's URL with ACTION_VIEW.
 */
package com.ixvilor.group;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvilor.group.mine.domain.AppRecommend;
import com.ixvilor.group.mine.widget.BuyImageView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppDownloadActivity extends AutoActivity implements View.OnClickListener{

	TextView appload_appname;
	TextView appload_appversion;
	TextView appload_appsize;
	Button app_load;
	Button load_cancel;
	BuyImageView appload_iv;
	AppRecommend appRecommend;
	TextView app_long_info;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_download);
		// setContent reads this object right away, so the caller must supply the "appRecommend"
		// extra.
		appRecommend = (AppRecommend) getIntent().getSerializableExtra("appRecommend");
		
		initView();
		setContent();
		
	}
	/**
	 * set the data to the view
	 */
	private void setContent() {
		appload_appname.setText(appRecommend.getName());
		appload_appsize.setText(appRecommend.getSize());
		appload_appversion.setText(appRecommend.getVer());
		
        String content = appRecommend.getIntro();
        
        content = ToDBC(content);
        
        content = stringFilter(content);
        
		app_long_info.setText(content);
		appload_iv.setUrl(appRecommend.getImg(), IxvilorApp.app.bmAppImg, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.CENTER);
	}
	/**
	 * init the view
	 */
	private void initView() {
		appload_appname = (TextView) findViewById(R.id.appload_appname);
		appload_appversion = (TextView) findViewById(R.id.appload_appversion);
		appload_appsize = (TextView) findViewById(R.id.appload_appsize);
		app_long_info = (TextView) findViewById(R.id.app_long_info);
		// The scrolling movement method lets a long intro scroll inside its TextView.
		app_long_info.setMovementMethod(ScrollingMovementMethod.getInstance());
		app_load = (Button) findViewById(R.id.app_load);
		load_cancel = (Button) findViewById(R.id.load_cancel);
		appload_iv = (BuyImageView) findViewById(R.id.appload_iv);
		app_load.setOnClickListener(this);
		load_cancel.setOnClickListener(this);
		
		
		
	}

	@Override
	public void onClick(View v) {
		// Both buttons end in finish; only the download button opens the URL first.
		if(v.getId() == R.id.app_load){
			
		    Uri uri = Uri.parse(appRecommend.getUrl());
		    Intent intent = new Intent( Intent.ACTION_VIEW,uri);
		    startActivity(intent);
		    		
		}
		finish();
		
	}
	
   // converts full-width characters to half-width
   public String ToDBC(String input) {   
   // 12288 becomes 32, a space, and codes 65281 through 65374 move down by 65248. Example: 65281
   // minus 65248 gives 33.
   char[] c = input.toCharArray();   
   for (int i = 0; i < c.length; i++) {   
      if (c[i] == 12288) {   
         c[i] = (char) 32;    
         continue;   
      }if (c[i]> 65280&& c[i]< 65375)   
         c[i] = (char) (c[i] - 65248);   
   }   
       return new String(c);   
   }  
   
   public String stringFilter(String str){   
       // The four resource strings are used as regular expressions by replaceAll and swapped for
       // ASCII brackets, "!" and ":". The special-character resource is then compiled as a
       // pattern, its matches are deleted, and the result is trimmed.
       str=str.replaceAll(getString(R.string.str_zh_middle_bracket_left), "[").replaceAll(getString(R.string.str_zh_middle_bracket_right), "]")
       .replaceAll(getString(R.string.str_zh_exclamation_point), "!").replaceAll(getString(R.string.str_colon), ":");
       String   regEx=getString(R.string.str_special_character);     
       Pattern p = Pattern.compile(regEx);      
       Matcher m = p.matcher(str);   
       return m.replaceAll("").trim();      
    }  
}
