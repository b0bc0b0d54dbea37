/*
 * Receives share content through intent extras, hands it to WeChat through the SDK's IWXAPI and
 * then closes itself. onCreate reads shareString, photoUrl, photoFile and shareFriend, creates the
 * API object, and picks a path: a non-empty photoUrl leads to a webpage share, and anything else
 * leads to a text share. Both paths wrap a WXMediaMessage in a SendMessageToWX.Req, give it a
 * timestamped transaction id, choose the timeline scene when shareFriend is true, send it and
 * finish.
 */
package com.ixvilor.group;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.ixvilor.group.mine.utils.Logger;
import com.ixvilor.group.weixin.Util;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;

public class SendToWXActivity extends Activity {
	private String shareString, photoUrl, photoFile;
	private boolean shareFriend;
	private IWXAPI weixinApi;
	private static final int THUMB_SIZE = 150;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		shareString = intent.getStringExtra("shareString");
		photoUrl = intent.getStringExtra("photoUrl");
		photoFile = intent.getStringExtra("photoFile");
		shareFriend = intent.getBooleanExtra("shareFriend", false);
		weixinApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
		// A null photoUrl and an empty one both take the text path, which sends only shareString.
		if(photoUrl!=null && !photoUrl.equals("")){
			weixinShareImg(shareFriend);
		}else{
			weixinShareText(shareFriend);
		}
		
	}
	
	private void weixinShareText(boolean shareFriend){
		WXTextObject textObj = new WXTextObject();
		textObj.text = shareString;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description =  shareString;
		 
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text");
		req.message = msg; 
		if(shareFriend)//分享到朋友圈
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		else//分享到好友会话
			req.scene = SendMessageToWX.Req.WXSceneSession;

		boolean sent = false;
		// sendReq reports whether the request was handed to WeChat; the text path only logs the
		// result and finishes either way.
		sent = weixinApi.sendReq(req);
		Logger.s("======\u03a2\ufffd\u0177\ufffd\ufffd\ufffd======"+sent);
		finish();
	}
	
	/**
	 * Shares a webpage message that points at photoUrl, with shareString as the description. A
	 * thumbnail is made from photoFile when it names an existing file. Any exception skips
	 * sendReq; the screen still finishes.
	 */
	private void weixinShareImg(boolean shareFriend){
		try {
			WXWebpageObject webpageObject = new WXWebpageObject();
			webpageObject.webpageUrl = photoUrl;
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject =webpageObject;
			msg.description = shareString;
			msg.title = this.getResources().getString(R.string.share_product_for_you);
			if(photoFile!=null && !photoFile.equals("")){
				File file = new File(photoFile);
				if(file.exists()){
					Bitmap bmp = BitmapFactory.decodeFile(photoFile);
					// Scales the image to exactly 150 by 150 whatever its aspect ratio; the
					// full-size bitmap is recycled at once because only the thumbnail is kept.
					Bitmap thumbBmp= Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
					bmp.recycle();
					msg.thumbData = Util.bmpToByteArray(thumbBmp, true);	 
				}
			}
	 
	 
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = msg;
			// Without shareFriend the scene is left at the Req's default.
			if(shareFriend){//分享到朋友圈
				req.scene  = SendMessageToWX.Req.WXSceneTimeline;
			}
	 
			boolean sent = false;
			
				sent = weixinApi.sendReq(req);
				Logger.s("======\u03a2\ufffd\u0177\ufffd\ufffd\ufffd======"+sent);
			
			// Only a successful hand-off also closes ShareActivity through the app object.
			if(sent)
				IxvilorApp.app.closeActivity(ShareActivity.class);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			// The screen has no layout of its own, so it closes even when nothing was sent.
			finish();
		}
	}
	
	private String buildTransaction(final String type){
		// The type prefix tells text and image requests apart; for example, "img" at 12345 ms
		// gives "img12345", and a null type gives just "12345".
		return (type==null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
}
