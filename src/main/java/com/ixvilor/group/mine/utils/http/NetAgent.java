/*
 * Talks to a remote XML-over-HTTP service. Most request methods build an XML body, sign it with an
 * MD5 over the body plus a shared key, DES-encrypt it with a key cut from that signature, base64
 * it, and post it through HttpPostAgent, then pull the fields they need from the XML reply. The
 * shared state is the session id, the session and account online flags, and the tick timestamps.
 * doLogin sets the session, doAccountLogin and doAccountRegister set the account, and some result
 * codes clear those flags or start a fresh account login. Calls that need an account first go
 * through tryLogin, which secures a session before an account login. A background loop started by
 * startDeamonThread keeps both logins alive.
 */
package com.ixvilor.group.mine.utils.http;

import android.content.Context;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Xml;

import com.ixvilor.group.IxvilorApp;
import com.ixvilor.group.R;
import com.ixvilor.group.mine.domain.Address;
import com.ixvilor.group.mine.domain.BindInfo;
import com.ixvilor.group.mine.domain.CancelDealResult;
import com.ixvilor.group.mine.domain.DealInfo;
import com.ixvilor.group.mine.domain.DealResult;
import com.ixvilor.group.mine.domain.PayStatus;
import com.ixvilor.group.mine.domain.ProductInfo;
import com.ixvilor.group.mine.domain.UserAccount;
import com.ixvilor.group.mine.domain.UserInfo;
import com.ixvilor.group.mine.model.Action;
import com.ixvilor.group.mine.model.CheckDiscountCodeInfo;
import com.ixvilor.group.mine.parser.XML2CheckDiscountCodeResult;
import com.ixvilor.group.mine.parser.XML2DiscountCodeList;
import com.ixvilor.group.mine.parser.XML2Ticket;
import com.ixvilor.group.mine.parser.XMLGetbind;
import com.ixvilor.group.mine.utils.DESCipher;
import com.ixvilor.group.mine.utils.Logger;
import com.ixvilor.group.other.alipay.Base64;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Holds the session and account state shared by every request. The caller's thread reads and
 * writes these fields, and so do the daemon, logoff and time-sync threads this class starts.
 */
public class NetAgent {
	/**
	 * Loop condition of DeamonThreadProc. setFlag(false) stops the loop, and reset() sets it back
	 * to true so a new daemon can run.
	 */
	private boolean flag = true;
    /**
     * Empty until doLogin succeeds, and sent as <sid> in nearly every request. reset() clears it,
     * but doLogoff does not.
     */
    private String sessionId = "";
    /**
     * Only a successful doLogin sets this to true. doLogoff, reset and any -10205 reply set it
     * back to false.
     */
    private boolean sessionOnline = false;
    /**
     * Set to true by a successful doAccountLogin or doAccountRegister. Cleared by both logoff
     * paths, by reset and by -10205 replies.
     */
    private boolean accountOnline = false;
    /**
     * Holds SystemClock.elapsedRealtime milliseconds. At 0 the daemon's 30 s check passes at once,
     * because the device has been up longer than 30 s; the -10205 handlers rely on this to force a
     * quick session re-login.
     */
    private long lastLoginTick = 0;
    /**
     * Stamped by tryAccountLogin on every call, whether or not it logged in, so account retries
     * from the daemon stay at least 30 s apart.
     */
    private long lastAccountLoginTick = 0;
    /**
     * Reset by doLogin and doKeepalive, so the first keepalive comes 10 minutes after a login.
     */
    private long lastKeepaliveTick = 0;

    /**
     * Sent as <seq> in make-deal requests. doDeal reads it and then increments it, so the first
     * deal carries 0 and the next carries 1. reset() does not touch it.
     */
    private int packSeq = 0;

    /**
     * Used only by doDeal, to load the full-width comma string resource that marks a structured
     * address.
     */
    private Context mContext = null;

    public NetAgent(Context ctx) {
    	mContext = ctx;
    }

    public int getPackSeq() {
        return packSeq;
    }
    
    public void setPackSeq(int seq){
    	this.packSeq = seq;
    }


    public String getSessionId() {
        return sessionId;
    }
    
    /**
     * Only replaces the id that later requests send. sessionOnline is left unchanged, so the
     * daemon will still call doLogin if the session is marked offline.
     */
    public void setSessionId(String sessionId){
    	this.sessionId = sessionId;
    }

    // 未登录时每30秒重试会话登录；在线时每10分钟保活，每30秒尝试账号登录
    private void DeamonThreadProc() {
        // flag is checked once per pass. A stop therefore takes effect only after the current
        // request and the 300 ms sleep have finished.
        while (flag) {
            if (!sessionOnline) {
                // doLogin stamps lastLoginTick before it sends anything, so failed logins are also
                // spaced 30 s apart.
                if (SystemClock.elapsedRealtime() - lastLoginTick > 30000) {
                    doLogin();
                }
            } else {
                // 10 * 60 * 1000 = 600000 ms. doKeepalive stamps its own tick first, so a failed
                // keepalive is not retried until the next 10-minute window.
                if (SystemClock.elapsedRealtime() - lastKeepaliveTick > 10 * 60 * 1000) {
                    doKeepalive();
                }

                // tryAccountLogin returns at once when the account is already online or logged
                // off, but it still refreshes the tick.
                if (SystemClock.elapsedRealtime() - lastAccountLoginTick > 30000) {
                    tryAccountLogin();
                }
            }

            try {
                // The pause keeps the loop from spinning. An interrupt is swallowed, so the loop
                // keeps running.
                Thread.sleep(300);
            } catch (Exception e) {
            }
        }
    }

    public boolean isSessionOnline() {
        return sessionOnline;
    }

    public boolean isAccountOnline() {
        return accountOnline;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * Each call starts a separate DeamonThread. Two calls would give two loops reading and
     * stamping the same tick fields.
     */
    public void startDeamonThread() {
        setFlag(true);
        DeamonThread deamonThread = new DeamonThread();
        deamonThread.start();
    }

    /**
     * Returns "?sign=" followed by the MD5 of the body with IxvilorApp.SESSION_KEY appended. This
     * is the same digest getMd5 yields, so the query signature and the DES key come from one hash
     * of the exact plaintext.
     */
    private String getMd5Param(String xmlPost) {
    	String skey = IxvilorApp.SESSION_KEY;  
        String md5 = IxvilorApp.md5((xmlPost + skey).getBytes());
        String param = String.format("?sign=%s", md5);
    	
        return param;
    }

    /**
     * Same as getMd5Param but with IxvilorApp.PIC_KEY. Only the media-server calls getPhotoList
     * and setIssue use it.
     */
    private String getPicMd5Param(String xmlPost) {
        String skey = IxvilorApp.PIC_KEY;     
        String md5 = IxvilorApp.md5((xmlPost + skey).getBytes());
        String param = String.format("?sign=%s", md5);
        
        return param;
    }

    /**
     * Gives the raw digest that getDESBase64 cuts its key from. The body must not change between
     * this call and the encryption, or the key and the signature would no longer match.
     */
    private String getMd5(String xmlPost) {
    	String skey = IxvilorApp.SESSION_KEY;   
    	String md5 = IxvilorApp.md5((xmlPost + skey).getBytes());    	
    	return md5;
    }
    
    /**
     * PIC_KEY variant of getMd5, feeding the DES key for media-server requests.
     */
    private String getPicMd5(String xmlPost) {
        String skey = IxvilorApp.PIC_KEY;   
        String md5 = IxvilorApp.md5((xmlPost + skey).getBytes());    	
    	return md5;
    }
    
    /**
     * Opens a server session. It returns true only when the reply has result "0". On success it
     * stores the sid, records the server time, marks the session online and restarts the keepalive
     * clock. Account login is a separate step.
     */
    public boolean doLogin() {
        // Stamped before the request, so the daemon's 30 s retry spacing counts from the attempt,
        // not from its outcome.
        lastLoginTick = SystemClock.elapsedRealtime();

        UserInfo userInfo = IxvilorApp.app.userInfo;
        String city = "";
        String cityCode = "";
        // A missing GPS city name or selected city is sent as an empty string rather than null.
        if (userInfo.getGSPCityName() != null) {
            city = userInfo.getGSPCityName();
        }
        if (userInfo.getCity() != null) {
        	cityCode = userInfo.getCity().getCode();
        }
        // Joins model, OS and SDK with semicolons. For example, type X1, OS 4.0 and SDK 14 give
        // "X1;4.0;14". getFeedBack and submitBug build the same value.
        String celltype = String.format("%s;%s;%s", userInfo.getMobileType(), userInfo.getMobileOs(), userInfo.getMobileSdk());
        String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<request><cmd>alogin</cmd><mapptype>%d</mapptype>"
                + "<mappver>%d</mappver>" + "<imei>%s</imei><city><![CDATA[%s]]></city><distributor>%s</distributor><cityselected>%s</cityselected>"
                + "<celltype><![CDATA[%s]]></celltype><cellnum>%s</cellnum><wantype><![CDATA[%s]]></wantype><operator>%s</operator>" + "<extra></extra>"
                + "<latitude>%f</latitude><longitude>%f</longitude>" + "</request>",
                IxvilorApp.app.appVerType, IxvilorApp.app.appVerCode, userInfo.getIMEI(), city, IxvilorApp.app.publishName,
                cityCode, celltype, userInfo.getMobileNumber(), userInfo.getConnType(), userInfo.getOperator(), userInfo.getLocation().getLatitude(),
                userInfo.getLocation().getLongitude());
        Log.d("CRL", "xmlPost\t" + xmlPost);

        // The body is hashed first. The hash both signs the URL and seeds the DES key, so the
        // encrypted text and the signature always describe the same plaintext.
        String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
        String url = String.format("http://api.dealsapp.example/httpsession/alogin") + getMd5Param(xmlPost);
        Log.d("CRL", "url:\t" + url);
        
        // A null reply is taken as a failed login, and the session stays offline.
        byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
        if (xmlData == null) {
            return false;
        } else {
            String xml = "";
            // If building the string runs out of memory, xml stays empty. The parser then finds no
            // result tag and the method returns false.
            try {
                xml = new String(xmlData);
                Log.d("CRL", "xml:\t" + xml);
            } catch (OutOfMemoryError e) {
                Log.d("CRL", "xml:\tOutOfMemoryError");
            }
            XmlPullParser parser = Xml.newPullParser();
            String result = "";
            String sid = "";
            String svrtime = "";
            try {
                Log.d("CRL", "parser");
                parser.setInput(new StringReader(xml));
                int eventCode = parser.getEventType();
                // Pull-parse loop. nextText reads a tag's text and leaves the parser on its end
                // tag, so next() moves on past that element.
                while (eventCode != XmlPullParser.END_DOCUMENT) {
                    switch (eventCode) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        if (tag.equalsIgnoreCase("result")) {
                            result = parser.nextText();
                        } else if (tag.equalsIgnoreCase("sid")) {
                            sid = parser.nextText();
                        }else if(tag.equalsIgnoreCase("svrtime")){
                        	svrtime =parser.nextText();
                        }
                        break;
                    }
                    eventCode = parser.next();
                }
            } catch (Exception e) {
                Log.d("CRL", e.toString());
            }
            // Any result other than exactly "0", including an empty one, counts as failure.
            // sessionId and the online flag are left as they were.
            if (result == null || !result.equals("0")) {
                Log.d("CRL", "doLogin" + result);
                return false;
            }
            // svrtime is in seconds and becomes milliseconds; for example, 1000 becomes 1000000.
            // It is stored next to the local elapsed clock reading taken at the same moment, so
            // later code has both anchors. synTimeProc refreshes the pair the same way.
            IxvilorApp.app.svrTime = Long.valueOf(svrtime) * 1000;
            IxvilorApp.app.localTime = SystemClock.elapsedRealtime();
            
            sessionId = sid;
            Log.d("CRL","sessionId="+sessionId);
            sessionOnline = true;
            // Restarting the keepalive clock here stops the daemon from sending an act request
            // right after a fresh login.
            lastKeepaliveTick = SystemClock.elapsedRealtime();
        }
        return true;
    }

    /**
     * Runs doLogoffProc on its own thread so the caller does not wait on the network.
     */
    public class LogoffThread extends Thread {
        @Override
        public void run() {
            doLogoffProc();
        }
    }

    /**
     * Both flags are cleared before the logout request goes out, so callers see the session as
     * offline at once. A running daemon will call doLogin again once 30 s have passed since the
     * last login attempt.
     */
    public void doLogoff(boolean needThread) {
        sessionOnline = false;
        accountOnline = false;
        if (needThread) {
            LogoffThread logoffThread = new LogoffThread();
            logoffThread.start();
        } else {
            doLogoffProc();
        }
    }

    /**
     * Sends alogout with the current sessionId and ignores the reply. sessionId itself is not
     * cleared.
     */
    public void doLogoffProc() {
        String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<request><cmd>alogout</cmd><sid>%s</sid></request>",
                sessionId);

        String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
        String url = String.format("http://api.dealsapp.example/httpsession/alogout") + getMd5Param(xmlPost);

        HttpPostAgent.get(url, desdBase64.getBytes());
    }

    /**
     * Logs a user account into the current session. It returns the server's result code, 0 on
     * success. Local codes are -11 when there is no reply, -13 when the reply cannot become a
     * string, and -100 when the reply has no result tag. Only on 0 does it fill the shared account
     * and mark the account online.
     */
    public int doAccountLogin(UserAccount userAccount) {
        int result = -13;

        String xmlPost = "";
        
        String url = "";
        // An own-type account sends name and password to login. Any other type sends its
        // bound-account fields (source, display name, puid, OAuth token and secret) plus the
        // current city name to loginbind.
        if (userAccount.getAccountType() == UserAccount.ACCOUNT_TYPE_IXVILOR) {
            xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<request><cmd>login</cmd>" + "<sid>%s</sid>"
                    + "<uname>%s</uname><pwd><![CDATA[%s]]></pwd>" + "</request>", sessionId, userAccount.getName(), userAccount.getPassword());
            url = String.format("http://api.dealsapp.example/httpsession/login");
        } else {
        	String city = "";
            if (IxvilorApp.app.userInfo.getCity() != null) {
                city = IxvilorApp.app.userInfo.getCity().getName();
            }
            xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<request><cmd>login-bind</cmd><sid>%s</sid><city><![CDATA[%s]]></city>" + 
                    "<src>%s</src><disname>%s</disname><puid>%s</puid><oauth_token>%s</oauth_token><oauth_token_secret>%s</oauth_token_secret></request>", 
                    sessionId,city,userAccount.getBindAccount().getUsersrc(),
                    userAccount.getBindAccount().getDisplayName(),
                    userAccount.getBindAccount().getPuid(),
                    userAccount.getBindAccount().getAuthToken(),
                    userAccount.getBindAccount().getAuthTokenSecret());
            url = String.format("http://api.dealsapp.example/httpsession/loginbind");
        }
        String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
        // The signature is added only after the branch has fixed the final body, because it must
        // hash exactly what is encrypted.
        url = url + getMd5Param(xmlPost);

        byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
        if (xmlData == null) {
            result = -11;
            return result;
        }

        String xml;
        try {
            xml = new String(xmlData);
        } catch (OutOfMemoryError e) {
            return result;
        }

        XmlPullParser parser = Xml.newPullParser();
        String resultCode = "";
        String authToken = "";
        String balance = "";
        String realName = "";
        String name = "";
        String mobile = "";
        String mail = "";
        String userId = "";
        String bindMobile = "";

        List<String> addressList = new ArrayList<String>();
        List<String> defaultIndexList = new ArrayList<String>();

        try {
            parser.setInput(new StringReader(xml));
            int eventCode = parser.getEventType();
            while (eventCode != XmlPullParser.END_DOCUMENT) {
                // The tag name is read for every event but used only in the START_TAG case, where
                // it is never null.
                String tag = parser.getName();
                switch (eventCode) {
                case XmlPullParser.START_TAG:
                    if (tag.equalsIgnoreCase("result")) {
                        resultCode = parser.nextText();
                    } else if (tag.equalsIgnoreCase("token")) {
                        authToken = parser.nextText();
                    } else if (tag.equalsIgnoreCase("balance")) {
                        balance = parser.nextText();
                    } else if (tag.equalsIgnoreCase("realname")) {
                        realName = parser.nextText();
                    } else if (tag.equalsIgnoreCase("username")) {
                        name = parser.nextText();
                    } else if (tag.equalsIgnoreCase("phone")) {
                        mobile = parser.nextText();
                    } else if (tag.equalsIgnoreCase("email")) {
                        mail = parser.nextText();
                    } else if (tag.equalsIgnoreCase("uid")) {
                        userId = parser.nextText();
                    } else if (tag.equalsIgnoreCase("addr")) {
                        // addr and default may each repeat. Every occurrence is appended in
                        // document order.
                        addressList.add(parser.nextText());
                    } else if (tag.equalsIgnoreCase("default")) {
                        defaultIndexList.add(parser.nextText());
                    } else if (tag.equalsIgnoreCase("bindmobile")) {
                        bindMobile = parser.nextText();
                    } 
                    break;
                }
                eventCode = parser.next();
            }
        } catch (Exception e) {
            // A parse error sets -13, but fields read before the error stay. If a result tag was
            // already read, the code below overwrites -13 with it.
            result = -13;
        }

        if (resultCode == null || resultCode.length() == 0) {
            result = -100;
            return result;
        }
        // Integer.valueOf throws NumberFormatException if the result text is not a number.
        result = Integer.valueOf(resultCode).intValue();
        if (result != 0) {
            // On -10205 the method drops both online flags and zeroes lastLoginTick, so the daemon
            // opens a new session on its next pass.
            if (result == -10205) {
                sessionOnline = false;
                accountOnline = false;
                lastLoginTick = 0;
            }
            return result;
        }
        // The reply is written into the account held by IxvilorApp.app.userInfo, not into the
        // userAccount parameter. Callers read the outcome from there.
        UserAccount userAccountReal = IxvilorApp.app.userInfo.getAccount();
        userAccountReal.setToken(authToken);
        userAccountReal.setBalance(Float.valueOf(balance));
        userAccountReal.setRealName(realName);
        userAccountReal.setNick(name);
        // The username tag fills both nick and name.
        userAccountReal.setName(name);
        userAccountReal.setMobile(mobile);
        userAccountReal.setMail(mail);
        userAccountReal.setBindMobile(bindMobile);
        userAccountReal.setUserId(Integer.valueOf(userId));
        userAccountReal.setAddressList(addressList);        
        userAccountReal.setDefaulIndextList(defaultIndexList);
        // Clearing the logoff flag lets tryAccountLogin log this account back in automatically
        // later.
        userAccountReal.setLogoffFlag(false);
        accountOnline = true;
        result = 0;

        return result;
    }

    public class AccountLogoffThread extends Thread {
        @Override
        public void run() {
            doAccountLogoffProc();
        }
    }

    /**
     * Only the account goes offline; the session stays open. The account's logoff flag is not set
     * here, and tryAccountLogin skips automatic re-login only when that flag is set.
     */
    public void doAccountLogoff(boolean needThread) {
        accountOnline = false;
        if (needThread) {
            AccountLogoffThread threadLogoff = new AccountLogoffThread();
            threadLogoff.start();
        } else {
            doAccountLogoffProc();
        }
    }

    /**
     * Returns the raw logout reply. It returns null when there is no user info, no account or no
     * token, and then sends nothing.
     */
    public byte[] doAccountLogoffProc() {
        if (IxvilorApp.app.userInfo == null || IxvilorApp.app.userInfo.getAccount() == null) {
            return null;
        }

        String token = IxvilorApp.app.userInfo.getAccount().getToken();
        if (token == null || token.length() == 0) {
            return null;
        }

        String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<request><cmd>logout</cmd><sid>%s</sid><token>%s</token></request>", sessionId, token);

        String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
        String url = String.format("http://api.dealsapp.example/httpsession/logout") + getMd5Param(xmlPost);

        byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
        return xmlData;
    }

    /**
     * Registers an account by mail and password in the current city. It returns -1 when there is
     * no reply, the reply cannot become a string, or there is no result tag; otherwise it returns
     * the server code. On 0 it fills the shared account the same way as doAccountLogin.
     */
    public int doAccountRegister(UserAccount userAccount) {
        String city = "";
        if (IxvilorApp.app.userInfo.getCity() != null) {
            city = IxvilorApp.app.userInfo.getCity().getName();
        }
        int result = -1;
        String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<request><cmd>register</cmd>"
                + "<sid>%s</sid><mail>%s</mail><pwd><![CDATA[%s]]></pwd><city><![CDATA[%s]]></city>" + "</request>", sessionId, userAccount.getMail(),
                userAccount.getPassword(), city);

        String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
        String url = String.format("http://api.dealsapp.example/httpsession/register") + getMd5Param(xmlPost);

        byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
        if (xmlData == null) {
            return result;
        } else {
            String xml;
            try {
                xml = new String(xmlData);
            } catch (OutOfMemoryError e) {
                return result;
            }

            XmlPullParser parser = Xml.newPullParser();
            String resultCode = "";
            String token = "";
            String balance = "";
            String realName = "";
            String name = "";
            String mobile = "";
            String mail = "";
            String bindMobile = "";
            String userId = "";
            List<String> addressList = new ArrayList<String>();
            List<String> defaultIndexList = new ArrayList<String>();

            try {
                parser.setInput(new StringReader(xml));
                int eventCode = parser.getEventType();
                while (eventCode != XmlPullParser.END_DOCUMENT) {
                    switch (eventCode) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        if (tag.equalsIgnoreCase("result")) {
                            resultCode = parser.nextText();
                        } else if (tag.equalsIgnoreCase("token")) {
                            token = parser.nextText();
                        } else if (tag.equalsIgnoreCase("balance")) {
                            balance = parser.nextText();
                        } else if (tag.equalsIgnoreCase("realname")) {
                            realName = parser.nextText();
                        } else if (tag.equalsIgnoreCase("username")) {
                            name = parser.nextText();
                        } else if (tag.equalsIgnoreCase("phone")) {
                            mobile = parser.nextText();
                        } else if (tag.equalsIgnoreCase("mail")) {
                            mail = parser.nextText();
                        }else if (tag.equalsIgnoreCase("uid")) {
                            userId = parser.nextText();
                        }else if (tag.equalsIgnoreCase("addr")) {
                            addressList.add(parser.nextText());
                        }else if (tag.equalsIgnoreCase("default")) {
                            defaultIndexList.add(parser.nextText());
                        }else if (tag.equalsIgnoreCase("bindmobile")) {
                            bindMobile = parser.nextText();
                        }
                        break;
                    }
                    eventCode = parser.next();
                }
            } catch (Exception e) {
            }

            if (resultCode == null || resultCode.length() == 0) {
                return result;
            }
            // Non-numeric result text throws NumberFormatException, as in doAccountLogin.
            result = Integer.valueOf(resultCode).intValue();
            if (result != 0) {
                // Same -10205 handling as doAccountLogin: both flags drop and the session login
                // clock is zeroed.
                if (result == -10205) {
                    sessionOnline = false;
                    accountOnline = false;
                    lastLoginTick = 0;
                }
                return result;
            }
            UserAccount userAccountReal = IxvilorApp.app.userInfo.getAccount();
            userAccountReal.setToken(token);
            // An empty balance becomes 0 instead of reaching Float.valueOf, which would throw on
            // "".
            if(!"".equals(balance))
            	userAccountReal.setBalance(Float.valueOf(balance));
            else
            	userAccountReal.setBalance(0f);
            userAccountReal.setRealName(realName);
            // Unlike doAccountLogin, registration sets only the nick from username and leaves the
            // account name unchanged.
            userAccountReal.setNick(name);
            userAccountReal.setMobile(mobile);
            userAccountReal.setMail(mail);
            userAccountReal.setBindMobile(bindMobile);
            userAccountReal.setUserId(Integer.valueOf(userId));
            userAccountReal.setAddressList(addressList);        
            userAccountReal.setDefaulIndextList(defaultIndexList);
            userAccountReal.setLogoffFlag(false);
            accountOnline = true;
        }
        return result;
    }

    /**
     * Places an order. It returns null when there is no account, tryLogin fails, or there is no
     * token. Otherwise it returns a DealResult whose result is -1 on a missing reply or missing
     * result tag, or the server code. Deal id, remain, balance, pay URL, sequence and notify URL
     * are filled only when the code is 0.
     */
    public DealResult doDeal(DealInfo dealInfo) {
        if (IxvilorApp.app.userInfo == null || IxvilorApp.app.userInfo.getAccount() == null) {
            return null;
        }

        if(!tryLogin()){
        	return null;
        }

        String token = IxvilorApp.app.userInfo.getAccount().getToken();
        if (token == null || token.length() == 0) {
            return null;
        }

        // Post-increment, so this request carries the current value and the next deal gets one
        // more.
        int seq = packSeq++;
        DealResult dealResult = new DealResult();
        dealResult.setResult(-1);

        String xmlPost = "";
        // 地址形如 "姓名(电话)，省，市，区，详细地址，邮编" 时拆分为结构化地址
        int index = dealInfo.getAddress().indexOf(")" + mContext.getString(R.string.str_zh_comma));
        // With no ")" followed by a full-width comma, the address is sent whole as one CDATA
        // field.
        if (index == -1) {
            xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<request><cmd>make-deal</cmd><seq>%d</seq><sid>%s</sid><token>%s</token>"
                    + "<promotionid>%s</promotionid><dealnum>%s</dealnum><phone>%s</phone><customername>%s</customername>"
                    + "<address><![CDATA[%s]]></address>"
                    + "<allowsplit>%s</allowsplit><extravalue>%s</extravalue><orderextraids>%s</orderextraids><deliverytime>%d</deliverytime>"
                    + "<discount>%s</discount><code>%s</code><alipaytype>%s</alipaytype><couponcode>%s</couponcode><buycity>%s</buycity>"
                    + "</request>",
                    seq, sessionId, token, dealInfo.getId(), dealInfo.getCount(),
                    dealInfo.getMobile(), dealInfo.getUserName(), dealInfo.getAddress(),
                    dealInfo.getSplit(), dealInfo.getExtra(), dealInfo.getOrderExtraIds(),
                    dealInfo.getDeliverytime(), dealInfo.getDiscount(),
                    dealInfo.getAuthcode(), dealInfo.getTypePay(),
                    dealInfo.getDiscountCode(), dealInfo.getBuyCity());
        } else {
            // Turns "N(123)，P，C，D，S，900" into "N,123,P,C,D,S,900". First "(" becomes ",", then ")"
            // is removed, then each full-width comma becomes ",". Splitting on "," then gives
            // name, phone, province, city, district, detail and postcode in that order.
            String address = dealInfo.getAddress();
            address = address.replace("(", ",");
            address = address.replace(")", "");
            address = address.replace(mContext.getString(R.string.str_zh_comma), ",");
            String[] addressParts = address.split(",");
            // Fewer than seven parts after the split throws ArrayIndexOutOfBoundsException here or
            // on the lines below.
            String name = addressParts[0];
            String phone = addressParts[1];
            String province = addressParts[2];
            String city = addressParts[3];
            String district = addressParts[4];
            String detail = addressParts[5];
            String postcode = addressParts[6];
            xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<request><cmd>make-deal</cmd><seq>%d</seq><sid>%s</sid><token>%s</token>"
                    + "<promotionid>%s</promotionid><dealnum>%s</dealnum><phone>%s</phone><customername>%s</customername>"
                    + "<address><name><![CDATA[%s]]></name><phone><![CDATA[%s]]></phone><province><![CDATA[%s]]></province>"
                    + "<city><![CDATA[%s]]></city><district><![CDATA[%s]]></district><detail><![CDATA[%s]]></detail>"
                    + "<postcode><![CDATA[%s]]></postcode></address>"
                    + "<allowsplit>%s</allowsplit><extravalue>%s</extravalue><orderextraids>%s</orderextraids><deliverytime>%d</deliverytime>"
                    + "<discount>%s</discount><code>%s</code><alipaytype>%s</alipaytype><couponcode>%s</couponcode><buycity>%s</buycity>"
                    + "</request>",
                    seq, sessionId, token, dealInfo.getId(), dealInfo.getCount(),
                    dealInfo.getMobile(), dealInfo.getUserName(), name, phone, province, city, district,
                    detail, postcode, dealInfo.getSplit(), dealInfo.getExtra(), dealInfo.getOrderExtraIds(),
                    dealInfo.getDeliverytime(), dealInfo.getDiscount(),
                    dealInfo.getAuthcode(), dealInfo.getTypePay(),
                    dealInfo.getDiscountCode(), dealInfo.getBuyCity());
        }

        // The signature and DES key come from whichever of the two bodies was built.
        String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
        String url = String.format("http://api.dealsapp.example/httpsession/makedeal") + getMd5Param(xmlPost);

        byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
        if (xmlData == null) {
            return dealResult;
        }

        String xml = "";
        try {
            xml = new String(xmlData);
        } catch (OutOfMemoryError e) {
        }
        // The decrypted reply text is logged in full under the CRL tag.
        Log.d("CRL", "xml=" + xml);

        XmlPullParser parser = Xml.newPullParser();
        String resultCode = "";
        String dealId = "";
        String remain = "";
        String balance = "";
        String payUrl = "";
        String dealSeq = "";
        String alipayNotifyUrl = "";
        try {
            parser.setInput(new StringReader(xml));
            int eventCode = parser.getEventType();
            while (eventCode != XmlPullParser.END_DOCUMENT) {
                switch (eventCode) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    if (tag.equalsIgnoreCase("result")) {
                        resultCode = parser.nextText();
                    } else if (tag.equalsIgnoreCase("dealid")) {
                        dealId = parser.nextText();
                    } else if (tag.equalsIgnoreCase("remain")) {
                        remain = parser.nextText();
                    } else if (tag.equalsIgnoreCase("balance")) {
                        balance = parser.nextText();
                    } else if (tag.equalsIgnoreCase("alipaywapurl")) {
                        payUrl = parser.nextText();
                    } else if (tag.equalsIgnoreCase("dealseq")) {
                        dealSeq = parser.nextText();
                    } else if (tag.equalsIgnoreCase("alipaynotifyurl")) {
                        // 使用固定的通知地址，忽略服务器返回值
                        alipayNotifyUrl = "http://203.0.113.10/wapsecr/appsaftalipay.htm";
                    }
                    break;
                }
                eventCode = parser.next();
            }
        } catch (Exception e) {
        }

        // A missing result tag leaves the preset -1, which tells callers nothing came back.
        if (resultCode == null || resultCode.length() == 0) {
            return dealResult;
        }
        dealResult.setResult(Integer.valueOf(resultCode));
        if (dealResult.getResult() != 0) {
            // On -10205 or -11008 a synchronous doAccountLogin runs before the failure is
            // returned. The caller still gets the failed result and has to resend the deal itself.
            if (dealResult.getResult() == -10205 || dealResult.getResult() == -11008) {
                doAccountLogin(IxvilorApp.app.userInfo.getAccount());
            }
            return dealResult;
        }
        dealResult.setDealId(dealId);
        dealResult.setRemain(remain);
        dealResult.setBalance(balance);
        dealResult.setPayUrl(payUrl);
        dealResult.setDealSeq(dealSeq);
        dealResult.setAlipayNotifyUrl(alipayNotifyUrl);
        return dealResult;
    }

    /**
     * Cancels a deal by id. The preconditions and null returns match doDeal. It returns -1 on no
     * reply or no result tag, otherwise the server code, and sets the balance only when the code
     * is 0.
     */
    public CancelDealResult cancelDeal(String dealId) {
        if (IxvilorApp.app.userInfo == null || IxvilorApp.app.userInfo.getAccount() == null) {
            return null;
        }

        if(!tryLogin()){
        	return null;
        }

        String token = IxvilorApp.app.userInfo.getAccount().getToken();
        if (token == null || token.length() == 0) {
            return null;
        }

        CancelDealResult cancelDealResult = new CancelDealResult();
        cancelDealResult.setResult(-1);

        String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<request><cmd>cancel-deal</cmd><sid>%s</sid><token>%s</token>" + "<dealid>%s</dealid>" + "</request>",
                sessionId, token, dealId);

        String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
        String url = String.format("http://api.dealsapp.example/httpsession/canceldeal") + getMd5Param(xmlPost);

        byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
        if (xmlData == null) {
            return cancelDealResult;
        }

        String xml = "";
        try {
            xml = new String(xmlData);
        } catch (OutOfMemoryError e) {
        }

        XmlPullParser parser = Xml.newPullParser();
        String resultCode = "";
        String balance = "";
        try {
            parser.setInput(new StringReader(xml));
            int eventCode = parser.getEventType();
            while (eventCode != XmlPullParser.END_DOCUMENT) {
                switch (eventCode) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    if (tag.equalsIgnoreCase("result")) {
                        resultCode = parser.nextText();
                    } else if (tag.equalsIgnoreCase("balance")) {
                        balance = parser.nextText();
                    }
                    break;
                }
                eventCode = parser.next();
            }
        } catch (Exception e) {
        }

        if (resultCode == null || resultCode.length() == 0) {
            return cancelDealResult;
        }
        cancelDealResult.setResult(Integer.valueOf(resultCode));
        if (cancelDealResult.getResult() != 0) {
            // Same re-login trigger as doDeal. The cancel itself is not retried.
            if (cancelDealResult.getResult() == -10205 || cancelDealResult.getResult() == -11008) {
                doAccountLogin(IxvilorApp.app.userInfo.getAccount());
            }
            return cancelDealResult;
        }
        cancelDealResult.setBalance(balance);
        return cancelDealResult;
    }

    /**
     * Sends an act request carrying the GPS city and coordinates to keep the session alive. Only a
     * -10205 reply has an effect: it takes the session and account offline. Every other outcome,
     * including no reply, leaves the state unchanged.
     */
    public void doKeepalive() {
        // Stamped first, so a failed keepalive is not resent until the next 10-minute window.
        lastKeepaliveTick = SystemClock.elapsedRealtime();

        UserInfo userInfo = IxvilorApp.app.userInfo;
        String city = "";
        if (userInfo.getGSPCityName() != null) {
            city = userInfo.getGSPCityName();
        }
        String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<request><cmd>act</cmd><sid>%s</sid><city><![CDATA[%s]]></city>"
                + "<latitude>%f</latitude><longitude>%f</longitude>" + "</request>",
                sessionId, city, userInfo.getLocation().getLatitude(), userInfo.getLocation().getLongitude());

        String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
        String url = String.format("http://api.dealsapp.example/httpsession/act") + getMd5Param(xmlPost);

        byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
        if (xmlData == null) {
            return;
        }

        String xml = "";
        try {
            xml = new String(xmlData);
        } catch (OutOfMemoryError e) {
        }
        XmlPullParser parser = Xml.newPullParser();
        String resultCode = "";
        try {
            parser.setInput(new StringReader(xml));
            int eventCode = parser.getEventType();
            while (eventCode != XmlPullParser.END_DOCUMENT) {
                switch (eventCode) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    if (tag.equalsIgnoreCase("result")) {
                        resultCode = parser.nextText();
                    }
                    break;
                }
                eventCode = parser.next();
            }
        } catch (Exception e) {
        }

        if (resultCode == null || resultCode.length() == 0) {
            return;
        }
        int result = Integer.valueOf(resultCode).intValue();
        if (result == -10205) {
            sessionOnline = false;
            accountOnline = false;
            lastLoginTick = 0;
        }
    }

    /**
     * Asks the server to send a code to mobileNumber for the given scope, and returns the raw
     * reply or null. tryLogin's result is ignored, so the request goes out even if login failed,
     * carrying whatever sessionId holds at that point.
     */
    public byte[] GetAuthcode(String mobileNumber, String scope) {
    	Logger.s("----\ufffd\ufffd\u0221\ufffd\ufffd\u05a4---->>>>>>>>"+mobileNumber);
    	tryLogin();
		String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<requst><cmd>send-code</cmd>" + "<sid>%s</sid>"
				+ "<cellphone>%s</cellphone><scope>%s</scope>" + "</requst>",sessionId, mobileNumber, scope);
		
		Logger.s("----\ufffd\ufffd\u0221\ufffd\ufffd\u05a4\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd----"+xmlPost);
	
		String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
		String url = String.format("http://api.dealsapp.example/httpsession/sdcode") + getMd5Param(xmlPost);
	
		byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
			
		return xmlData;
	}

	/**
	 * Sends a received code with its scope to chcode and returns the raw reply. Login failure does
	 * not stop the request.
	 */
	public byte[] checkAuthcode(String autocode, String scope) {
		Logger.s("----\ufffd\ufffd\u05a4---->>>>>>>>" + autocode);
		tryLogin();
		String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<requst><cmd>check-code</cmd>" + "<sid>%s</sid>"
				+ "<code>%s</code><scope>%s</scope>" + "</requst>",
				sessionId, autocode, scope);
		
		Logger.s("----\ufffd\ufffd\u05a4\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd----" + xmlPost);
		String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
		String url = String.format("http://api.dealsapp.example/httpsession/chcode") + getMd5Param(xmlPost);
	
		byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());			
		return xmlData;
	}

	/**
	 * Binds a phone number with its code using opt 0. BindUpdateMobile posts to the same bcphone
	 * endpoint with opt 1. Both return the raw reply.
	 */
	public byte[] BindMobile(String mobileNumber, String authcode) {
		Logger.s("----\ufffd\ufffd\ufffd\u05bb\ufffd---->>>>>>>>" + mobileNumber + "===========" + authcode);
		tryLogin();
		String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<requst><cmd>bind-cellphone</cmd>"
				+ "<opt>0</opt><sid>%s</sid>" + "<cellphone>%s</cellphone><code>%s</code>"
				+ "</requst>", sessionId, mobileNumber,authcode);
		
		Logger.s("----\ufffd\ufffd\ufffd\u05bb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd----" + xmlPost);
		String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
		
		String url = String.format("http://api.dealsapp.example/httpsession/bcphone") + getMd5Param(xmlPost);
		byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());			
		return xmlData;
	}

	/**
	 * Same request as BindMobile except for opt 1. The server tells the two apart only by that
	 * value.
	 */
	public byte[] BindUpdateMobile(String mobileNumber, String authcode) {
		Logger.s("----\ufffd\u07b8\u0130\ufffd---->>>>>>>>" + mobileNumber + "===========" + authcode);
		tryLogin();
		String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<requst><cmd>bind-cellphone</cmd>"
				+ "<opt>1</opt><sid>%s</sid>" + "<cellphone>%s</cellphone><code>%s</code>"
				+ "</requst>", sessionId, mobileNumber,authcode);
		
		Logger.s("----\ufffd\u07b8\u0130\ufffd\ufffd\u05bb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd----" + xmlPost);
		String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
		
		String url = String.format("http://api.dealsapp.example/httpsession/bcphone") + getMd5Param(xmlPost);
		byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());			
		return xmlData;
	}

	/**
	 * Sends the scale value to the shake endpoint after a best-effort login, and returns the raw
	 * reply.
	 */
	public byte[] shakeMobile(String scale) {
		Logger.s("----netAgent\u04a1\ufffd\ufffd\ufffd\u0336\ufffd---->>>>>>>>" + scale);
		tryLogin();
		String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<requst><cmd>shake</cmd>"
				+ "<sid>%s</sid>" + "<scale>%s</scale>"
				+ "</requst>", sessionId, scale);
		
		Logger.s("----\u04a1\u04bb\u04a1\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd----" + xmlPost);
		String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
		
		String url = String.format("http://api.dealsapp.example/httpsession/shake") + getMd5Param(xmlPost);
		byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());			
		return xmlData;
	}

	/**
	 * Tells the server the app's current city code. The reply is only logged, and nothing is
	 * returned or changed locally.
	 */
	public void changeCity() {
		Logger.s("----\ufffd\ufffd\ufffd\u0438\u0131\ufffd---->>>>>>>>");
		tryLogin();
		String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<requst><cmd>changecity</cmd>"
				+ "<sid>%s</sid>" + "<city>%s</city>"
				+ "</requst>", sessionId, IxvilorApp.app.getCityCode());
		
		Logger.s("----\ufffd\ufffd\ufffd\u0438\u0131\ufffd----" + xmlPost);
		String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
		
		String url = String.format("http://api.dealsapp.example/httpsession/changecity") + getMd5Param(xmlPost);
		byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());			
		// This first log prints the array reference, not its content. The text is logged below
		// only when a reply arrived.
		Logger.s("----\ufffd\ufffd\ufffd\u0438\u0131\u4df5\ufffd\ufffd----"+xmlData);
		if(xmlData != null){
			Logger.s("----\ufffd\ufffd\ufffd\u0438\u0131\u4df5\ufffd\ufffd----"+new String(xmlData));
		}
	}
	/**
	 * Binds an external account with opt 0. The OAuth token, secret and expiry go into one JSON
	 * object inside a one-element array, and the array text is placed in the content element.
	 * Returns the raw reply.
	 */
	public byte[] bindSina(String usersrc, String puid, String oauth_token, String oauth_token_secret, String oauth_expires_in) {
		tryLogin();
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonString = new JSONObject();
		try {
			jsonString.put("oauth_token", oauth_token);
			jsonString.put("oauth_token_secret", oauth_token_secret);
			jsonString.put("oauth_expires_in", oauth_expires_in);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsonArray.put(jsonString);
		String content = "<![CDATA" + jsonArray.toString() + "]>";
		String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
		 "<request>"+
		 "<cmd>bind</cmd>"+
		 "<sid>%s</sid>"+
		 "<opt>0</opt>"+
		 "<bind><puid>%s</puid><usersrc>%s</usersrc><content>%s</content>"+
		 "</bind>"+		 
		 "</request>",
		 sessionId,puid,usersrc,content);
		
		String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
		String url = String.format("http://api.dealsapp.example/httpsession/bind") + getMd5Param(xmlPost);

		byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
        
		return xmlData;
	}
	/**
	 * Removes a binding by source and puid through the same bind endpoint, using opt 1 and no
	 * content.
	 */
	public byte[] cancelBind(String usersrc, String puid) {
		tryLogin();
		String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
		 "<request>"+
		 "<cmd>bind</cmd>"+
		 "<sid>%s</sid>"+
		 "<opt>1</opt>"+
		 "<bind><puid>%s</puid><usersrc>%s</usersrc>"+
		 "</bind>"+
		 "</request>",
		 sessionId,puid,usersrc);
		
		String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
		String url = String.format("http://api.dealsapp.example/httpsession/bind") + getMd5Param(xmlPost);

		byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
        
		return xmlData;
	}	
	/**
	 * Fetches the bound-account list. The request body, signature and ciphertext are built once
	 * and reused across up to three attempts, with the counter at 0, 1 and 2 and a 500 ms pause
	 * after each null reply. It returns null only when all three attempts fail.
	 */
	public List<BindInfo> getBindList(){
		tryLogin();
		int mGetBindListTryCount=0;
		String xmlPost = String.format("<request><cmd>getbind</cmd><sid>%s</sid></request>",sessionId);
		String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
		String url = String.format("http://api.dealsapp.example/httpsession/getbind") + getMd5Param(xmlPost);
		byte[] xml = null;
		while (mGetBindListTryCount <= 2) {
			xml = HttpPostAgent.get(url, desdBase64.getBytes());
			if (xml == null) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
				mGetBindListTryCount++;
			} else {
				break;
			}
		}
		
		if (xml == null) {
			return null;
		} else {					
			String xmlStr = "";
			try {
				xmlStr = new String(xml);
			} catch (OutOfMemoryError e) {
			}
			XMLGetbind xmlGetbind = new XMLGetbind();
			Logger.s("----\ufffd\ufffd\u0221\u03a2\ufffd\ufffd\ufffd\udb9a\ude3d\ufffd\ufffd-------"+xmlStr);
			try {
				// Parse errors are only logged. The handler then returns whatever it collected
				// before the error.
				Xml.parse(xmlStr, xmlGetbind);
			} catch (Exception e) {
				Log.d("ixvilor", e.getMessage());
			}
			// The raw reply text is saved even when parsing failed, so the stored copy and the
			// returned list can differ.
			IxvilorApp.app.saveBindList(xmlStr);
			return xmlGetbind.getData();
		}
	}
	/**
	 * Runs synTimeProc on its own thread.
	 */
	public class SynTimeThread extends Thread {
        @Override
        public void run() {
        	synTimeProc();
        }
    }
	public void doSynTime(boolean needThread) {
		if (needThread) {
			SynTimeThread synTimeThread = new SynTimeThread();
			synTimeThread.start();
        } else {
        	synTimeProc();
        }
	}

    /**
     * Refreshes the server-time anchor. A missing or empty svrtime leaves IxvilorApp.app.svrTime
     * and localTime unchanged, and so does no reply at all.
     */
    public void synTimeProc() {
	    tryLogin();
	    String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
	            + "<request><cmd>synchtime</cmd><sid>%s</sid></request>", sessionId);
	
	    String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
	    String url = String.format("http://api.dealsapp.example/httpsession/synchtime") + getMd5Param(xmlPost);
	
	    byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
	    if (xmlData == null) {
	    } else {
	        String xml = "";
	        try {
	            xml = new String(xmlData);
	        } catch (OutOfMemoryError e) {
	        }
	        XmlPullParser parser = Xml.newPullParser();
	
	        String svrTime = "";
	        try {
	            parser.setInput(new StringReader(xml));
	            int eventCode = parser.getEventType();
	            while (eventCode != XmlPullParser.END_DOCUMENT) {
	                switch (eventCode) {
	                case XmlPullParser.START_TAG:
	                    String tag = parser.getName();
	                    if (tag.equalsIgnoreCase("svrtime")) {
	                        svrTime = parser.nextText();
	                    }
	                    break;
	                }
	                eventCode = parser.next();
	            }
	        } catch (Exception e) {
	        }
	
	        if (!(svrTime == null || svrTime.length() == 0)) {
	            // Seconds to milliseconds, paired with the local elapsed clock exactly as in
	            // doLogin.
	            IxvilorApp.app.svrTime = Long.valueOf(svrTime) * 1000;
	            IxvilorApp.app.localTime = SystemClock.elapsedRealtime();
	        }
	    }
    }
    /**
     * Asks the media server for a page of photos (cmd 1): num items from offset start, for the
     * given type, position, device and user. Returns the raw reply. No login is attempted, and
     * both the signature and the DES key use PIC_KEY.
     */
    public byte[] getPhotoList(int type,double lat,double lon,String imei,int uid,int start,int num){
    	String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><cmd>1</cmd><type>%d</type><latitude>%f</latitude><longitude>%f</longitude>" +
    			"<imei>%s</imei><uid>%d</uid><offset>%d</offset><num>%d</num></request>",type,lat,lon,imei,uid,start,num);
    	String desdBase64 = getDESBase64(xmlPost, getPicMd5(xmlPost));
	    String url = String.format("http://media.dealsapp.example/mps/mpServlet") + getPicMd5Param(xmlPost);
	    byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
	    
    	return xmlData;
    }
    
    /**
     * Posts a comment (cmd 4) on item pid to the media server, with the text wrapped in CDATA.
     * Like getPhotoList, it uses PIC_KEY and needs no session.
     */
    public byte[] setIssue(String pid,String writer,String content,String imei,int uid){
    	String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><cmd>4</cmd><pid>%s</pid><writer>%s</writer><content><![CDATA[%s]]></content>" +
    			"<imei>%s</imei><uid>%d</uid></request>",pid,writer,content,imei,uid);
    	String desdBase64 = getDESBase64(xmlPost, getPicMd5(xmlPost));
	    String url = String.format("http://media.dealsapp.example/mps/mpServlet") + getPicMd5Param(xmlPost);
	    byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
	    
    	return xmlData;
    }
    
    /**
     * Asks for the payment status of a deal. It returns null on the same preconditions as doDeal
     * and when there is no reply. Otherwise it returns the PayStatus built during parsing, with
     * whichever fields the reply held.
     */
    public PayStatus alipayResult(String dealId){
    	PayStatus payStatus = null;
    	if (IxvilorApp.app.userInfo == null || IxvilorApp.app.userInfo.getAccount() == null) {
            return null;
        }
    	if(!tryLogin()){
    		return null;
    	}
    	
    	String token = IxvilorApp.app.userInfo.getAccount().getToken();
        if (token == null || token.length() == 0) {
            return null;
        }
    	
    	String xmlPostPay = String.format("<request>" +
    			"<cmd>user-paystatus</cmd>" +
    			"<sid>%s</sid>" +
    			"<token>%s</token>" +
    			"<dealid>%s</dealid>" +
    			"</request>",sessionId,token,dealId);
    	
	    String desdBase64 = getDESBase64(xmlPostPay, getMd5(xmlPostPay));
	    String url = String.format("http://api.dealsapp.example/httpsession/upaystatus") + getMd5Param(xmlPostPay);
	
	    byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
	    if (xmlData == null) {
	    	return null;
        } else {
            String xml = "";
            try {
                xml = new String(xmlData);
            } catch (OutOfMemoryError e) {
            }
            XmlPullParser pullParser = Xml.newPullParser();
            
            try {
				pullParser.setInput(new StringReader(xml));
				int eventCode = pullParser.getEventType();
				
				while(eventCode != XmlPullParser.END_DOCUMENT){
					switch (eventCode) {
					case XmlPullParser.START_DOCUMENT:
						// The PayStatus is created on the START_DOCUMENT event. Every tag handled
						// below therefore has an object to write into, and the method returns
						// non-null once parsing has begun.
						payStatus = new PayStatus();
						break;
					case XmlPullParser.START_TAG:
						// Tag names here must match exactly, while the other parsers in this class
						// ignore case.
						if(pullParser.getName().equals("result")){
							payStatus.setResult(pullParser.nextText());
						}else if(pullParser.getName().equals("dealid")){
							payStatus.setDealId(pullParser.nextText());
						}else if(pullParser.getName().equals("paytime")){
							payStatus.setPayTime(pullParser.nextText());
						}else if(pullParser.getName().equals("paymethod")){
							payStatus.setPayMethod(pullParser.nextText());
						}else if(pullParser.getName().equals("amount")){
							payStatus.setAmount(pullParser.nextText());
						}else if(pullParser.getName().equals("discount")){
							payStatus.setDiscount(pullParser.nextText());
						}
						break;
					}
					eventCode = pullParser.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    
    	return payStatus;
    }
    
    /**
     * Fetches one page of deals of a given type. type is sent to the server, and typeCurrent picks
     * which cached list in IxvilorApp.app.xml2Ticket sets the offset. It returns null on the
     * doDeal preconditions or when there is no reply, otherwise the parsed XML2Ticket.
     */
    public XML2Ticket getTicketList(boolean refresh, int type, int typeCurrent) {
        if (IxvilorApp.app.userInfo == null || IxvilorApp.app.userInfo.getAccount() == null) {
            return null;
        }

        if(!tryLogin()){
        	return null;
        }
        
        String token = IxvilorApp.app.userInfo.getAccount().getToken();
        if (token == null || token.length() == 0) {
            return null;
        }
        int start = 0;
        int limit = 20;
        // Paging: a refresh starts at 0. Otherwise it starts after the items already cached for
        // typeCurrent; with 40 cached items the request asks for "40,20".
        if (!refresh) {
            if (IxvilorApp.app.xml2Ticket != null) {
                if (IxvilorApp.app.xml2Ticket[typeCurrent] != null) {
                    start = IxvilorApp.app.xml2Ticket[typeCurrent].getSize();
                }
            }
        }

        String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<request><cmd>get-deallist</cmd><sid>%s</sid><token>%s</token>" + "<type>%s</type><startlimit>%d,%d</startlimit>" + "</request>",
                sessionId, token, type, start, limit);

        String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
        String url = String.format("http://api.dealsapp.example/httpsession/getdeallist") + getMd5Param(xmlPost);

        byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
        if (xmlData == null) {
            return null;
        }

        String xml = "";
        try {
            xml = new String(xmlData);

        } catch (OutOfMemoryError e) {
        }

        XML2Ticket xml2Ticket = new XML2Ticket();
        try {
            Xml.parse(xml, xml2Ticket);
        } catch (Exception e) {
            Log.d("ixvilor", e.getMessage());
        }
        // Besides the SAX pass, the handler builds its item and product lists straight from the
        // raw text.
        xml2Ticket.setXMLToList(xml);
        xml2Ticket.setProductToList(xml);

        String resultStr = xml2Ticket.result;
        if (resultStr == null || resultStr.length() == 0) {
            return xml2Ticket;
        }
        int result = Integer.valueOf(resultStr).intValue();
        if (result == 0) {
            return xml2Ticket;
        }

        // -10205 and -11008 trigger an account re-login. The same page object is returned either
        // way.
        if (result == -10205 || result == -11008) {
        	doAccountLogin(IxvilorApp.app.userInfo.getAccount());
        }
        return xml2Ticket;
    }
    
    /**
     * Same request and parsing as getTicketList, including the get-deallist command. Only the
     * paging offset comes from the IxvilorApp.app.xml2Deal cache instead.
     */
    public XML2Ticket getDealList(boolean refresh, int type, int typeCurrent) {
        if (IxvilorApp.app.userInfo == null || IxvilorApp.app.userInfo.getAccount() == null) {
            return null;
        }

        if(!tryLogin()){
        	return null;
        }
        
        String token = IxvilorApp.app.userInfo.getAccount().getToken();
        if (token == null || token.length() == 0) {
            return null;
        }
        int start = 0;
        int limit = 20;
        if (!refresh) {
            if (IxvilorApp.app.xml2Deal != null) {
                if (IxvilorApp.app.xml2Deal[typeCurrent] != null) {
                    start = IxvilorApp.app.xml2Deal[typeCurrent].getSize();
                }
            }
        }

        String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<request><cmd>get-deallist</cmd><sid>%s</sid><token>%s</token>" + "<type>%s</type><startlimit>%d,%d</startlimit>" + "</request>",
                sessionId, token, type, start, limit);

        String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
        String url = String.format("http://api.dealsapp.example/httpsession/getdeallist") + getMd5Param(xmlPost);

        byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
        if (xmlData == null) {
            return null;
        }

        String xml = "";
        try {
            xml = new String(xmlData);

        } catch (OutOfMemoryError e) {
        }

        XML2Ticket xml2Ticket = new XML2Ticket();
        try {
            Xml.parse(xml, xml2Ticket);
        } catch (Exception e) {
            Log.d("ixvilor", e.getMessage());
        }
        xml2Ticket.setXMLToList(xml);
        xml2Ticket.setProductToList(xml);

        String resultStr = xml2Ticket.result;
        if (resultStr == null || resultStr.length() == 0) {
            return xml2Ticket;
        }
        int result = Integer.valueOf(resultStr).intValue();
        if (result == 0) {
            return xml2Ticket;
        }

        if (result == -10205 || result == -11008) {
        	doAccountLogin(IxvilorApp.app.userInfo.getAccount());
        }
        return xml2Ticket;
    }
    
    /**
     * Asks the server about a newer build for this app type and version. It returns true only when
     * the result is 0 and a vercode is present, then stores the code, name, download URL and
     * change log on the app and saves the code under "newAppCode". Whether that code is actually
     * newer is left to the caller.
     */
    public boolean checkUpdateVersion() {
        String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<request><cmd>vercheck</cmd><mapptype>%d</mapptype><mappver>%d</mappver></request>", IxvilorApp.app.appVerType, IxvilorApp.app.appVerCode);
        
        String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
        String url = String.format("http://api.dealsapp.example/httpsession/vercheck") + getMd5Param(xmlPost);

        byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
        if (xmlData == null) {
            return false;
        }

        String xml = "";
        try {
            xml = new String(xmlData);
        } catch (OutOfMemoryError e) {
        }
        XmlPullParser parser = Xml.newPullParser();
        String result = "";
        String vercode = "";
        String vername = "";
        String dlurl = "";
        String changelog = "";
        try {
            parser.setInput(new StringReader(xml));
            int eventCode = parser.getEventType();
            while (eventCode != XmlPullParser.END_DOCUMENT) {
                String tag = parser.getName();
                switch (eventCode) {
                case XmlPullParser.START_TAG:
                    if (tag.equalsIgnoreCase("result")) {
                        result = parser.nextText();
                    } else if (tag.equalsIgnoreCase("vercode")) {
                        vercode = parser.nextText();
                    } else if (tag.equalsIgnoreCase("vername")) {
                        vername = parser.nextText();
                    } else if (tag.equalsIgnoreCase("dlurl")) {
                        dlurl = parser.nextText();
                    } else if (tag.equalsIgnoreCase("changelog")) {
                        changelog = parser.nextText();
                    }
                    break;
                }
                eventCode = parser.next();
            }
        } catch (Exception e) {
        }
        if (result == null || result.length() == 0) {
            return false;
        }
        // Integer.valueOf throws NumberFormatException if the result text is not numeric.
        int resultInt = Integer.valueOf(result);
        if (resultInt != 0) {
            return false;
        }
        if (vercode == null || vercode.length() == 0) {
            return false;
        }
        IxvilorApp.app.newAppVerCode = Integer.valueOf(vercode);
        IxvilorApp.app.newAppVerName = vername;
        IxvilorApp.app.newAppUrl = dlurl;
        IxvilorApp.app.changeLog = changelog;
        IxvilorApp.app.saveSharedString("newAppCode", String.valueOf(IxvilorApp.app.newAppVerCode));
        return true;
    }

    /**
     * Sends user feedback with the device id, account user id, contact and device type. It returns
     * -1 on no reply or no result tag, otherwise the server code. Login is attempted first, but
     * its outcome does not block the request.
     */
    public int getFeedBack(String text, String contact) {
        tryLogin();

        int result = -1;
        UserInfo userInfo = IxvilorApp.app.userInfo;
        String celltype = String.format("%s;%s;%s", userInfo.getMobileType(), userInfo.getMobileOs(), userInfo.getMobileSdk());
        String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<request><cmd>feedback</cmd><sid>%s</sid>" + "<imei>%s</imei><uid>%d</uid><content><![CDATA[%s]]></content>"
                + "<contact><![CDATA[%s]]></contact><celltype><![CDATA[%s]]></celltype>" + "</request>", sessionId, userInfo.getIMEI(),
                userInfo.getAccount().getUserId(), text, contact, celltype);

        String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
        String url = String.format("http://api.dealsapp.example/httpsession/feedback") + getMd5Param(xmlPost);

        byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
        if (xmlData == null) {
            return result;
        } else {
            String xml = "";
            try {
                xml = new String(xmlData);
            } catch (OutOfMemoryError e) {
            }
            XmlPullParser parser = Xml.newPullParser();
            String resultCode = "";
            try {
                parser.setInput(new StringReader(xml));
                int eventCode = parser.getEventType();
                while (eventCode != XmlPullParser.END_DOCUMENT) {
                    switch (eventCode) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        if (tag.equalsIgnoreCase("result")) {
                            resultCode = parser.nextText();
                        }
                        break;
                    }
                    eventCode = parser.next();
                }
            } catch (Exception e) {
            }

            if (resultCode == null || resultCode.length() == 0) {
                return result;
            }
            result = Integer.valueOf(resultCode).intValue();
        }
        return result;
    }

    /**
     * Runs the keep-alive loop. Started only through startDeamonThread.
     */
    class DeamonThread extends Thread {
        public DeamonThread() {
        }

        @Override
        public void run() {
            DeamonThreadProc();
        }
    }

    /**
     * Looks up the current deal count of a product. It returns null when there is no reply or when
     * either the pid or currentdealcount tag is missing or empty.
     */
    public ProductInfo getProductInfo(String pid) {
        tryLogin();

        String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<request><cmd>get-pinfo</cmd><sid>%s</sid>"
                + "<pid>%s</pid></request>", sessionId, pid);
        String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
        String url = String.format("http://api.dealsapp.example/httpsession/getpinfo") + getMd5Param(xmlPost);

        byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
        if (xmlData == null) {
            return null;
        }

        String xml = "";
        try {
            xml = new String(xmlData);
        } catch (OutOfMemoryError e) {
        }
        Log.d("ixvilor", xml);

        XmlPullParser parser = Xml.newPullParser();
        String id = "";
        String currentDealCount = "";
        try {
            parser.setInput(new StringReader(xml));
            int eventCode = parser.getEventType();
            while (eventCode != XmlPullParser.END_DOCUMENT) {
                switch (eventCode) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    if (tag.equalsIgnoreCase("pid")) {
                        id = parser.nextText();
                    } else if (tag.equalsIgnoreCase("currentdealcount")) {
                        currentDealCount = parser.nextText();
                    }
                    break;
                }
                eventCode = parser.next();
            }
        } catch (Exception e) {
        }
        if (id == null || id.length() == 0 || currentDealCount == null || currentDealCount.length() == 0) {
            return null;
        }

        ProductInfo productInfo = new ProductInfo();
        productInfo.setId(id);
        productInfo.setCurrentDealCount(currentDealCount);
        return productInfo;
    }
    
    /**
     * Fetches a page of coupons (type 2) from offset start, size entries long. It returns null
     * when tryLogin fails, the token is empty, there is no reply, or the reply cannot become a
     * string. Otherwise it returns the parsed list.
     */
    public XML2DiscountCodeList getDiscountCodeList(int start,int size){
    	XML2DiscountCodeList xml2DiscountCodeList = null;
    	if(!tryLogin()){
        	return xml2DiscountCodeList;
        }
        
        String token = IxvilorApp.app.userInfo.getAccount().getToken();
        if(token == null || token.length() == 0){
        	return xml2DiscountCodeList;
        }
        String xmlPost = String.format("<request>" +
        		"<cmd>get-coupon</cmd>" +
        		"<sid>%s</sid>" +
        		"<token>%s</token>" +
        		"<type>2</type>" +
        		"<startlimit>%d,%d</startlimit>" +
        		"</request>",sessionId,token,start,size);

        Logger.s("-----\ufffd\ufffd\u00f5\ufffd\ufffd\u06ff\ufffd\u022f\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd----"+xmlPost);
        String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
        String url = String.format("http://api.dealsapp.example/httpsession/getcoupon") + getMd5Param(xmlPost);

        byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
        if(xmlData == null){
        	return xml2DiscountCodeList;
        }
        
        String xml = "";
        try {
			xml = new String(xmlData);
		} catch (OutOfMemoryError e) {
			return xml2DiscountCodeList;
		}
        xml2DiscountCodeList = new XML2DiscountCodeList();
        try {
			Xml.parse(xml, xml2DiscountCodeList);
		} catch (Exception e) {
			Log.d("ixvilor", e.toString());
		}
        // After parsing, a -10205 or -11008 result triggers an account re-login, and the parsed
        // list is still returned.
        if(xml2DiscountCodeList.result == -10205 || xml2DiscountCodeList.result == -11008){
        	doAccountLogin(IxvilorApp.app.userInfo.getAccount());
        }
    	return xml2DiscountCodeList;
    }
    
    /**
     * Checks a coupon code against a promotion, count and city. Promotion id and count are
     * formatted as integers. It returns null on the same early exits as getDiscountCodeList,
     * otherwise the parsed result without looking at its code.
     */
    public XML2CheckDiscountCodeResult checkDiscountCode(CheckDiscountCodeInfo info){
    	XML2CheckDiscountCodeResult xml2CheckDiscountCodeResult = null;
    	if(!tryLogin()){
        	return xml2CheckDiscountCodeResult;
        }
        
        String token = IxvilorApp.app.userInfo.getAccount().getToken();
        if(token == null || token.length() == 0){
        	return xml2CheckDiscountCodeResult;
        }
        String xmlPost = String.format("<request>" +
        		"<cmd>check-coupon</cmd>" +
        		"<sid>%s</sid>" +
        		"<token>%s</token>" +
        		"<promotionid>%d</promotionid>" +
        		"<dealnum>%d</dealnum>" +
        		"<couponcode>%s</couponcode>" +
        		"<buycity>%s</buycity>" +
        		"</request>",sessionId,token,info.promotionId,info.dealNum,info.discountCode,info.cityName);
        
        String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
        String url = String.format("http://api.dealsapp.example/httpsession/checkcoupon") + getMd5Param(xmlPost);

        byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
        if(xmlData == null){
        	return xml2CheckDiscountCodeResult;
        }
        
        String xml = "";
        try {
			xml = new String(xmlData);
		} catch (OutOfMemoryError e) {
			return xml2CheckDiscountCodeResult;
		}
        xml2CheckDiscountCodeResult = new XML2CheckDiscountCodeResult();
        try {
			Xml.parse(xml, xml2CheckDiscountCodeResult);
		} catch (Exception e) {
			Log.d("ixvilor", e.getMessage());
		}
    	return xml2CheckDiscountCodeResult;
    }

    // 以签名第7到13位加"mz"作为DES密钥加密请求，再做base64
    private String getDESBase64(String xmlPost, String md5) {
        // For a digest starting "0123456789abcd", indices 7 to 12 give "789abc", and the full key
        // is "789abcmz". The key is always eight characters, and the digest must be at least 13
        // characters long.
        String keys = md5.substring(7, 13) + "mz";

        byte[] desdBuffer = DESCipher.Instance().encryptToDES(keys, xmlPost);
        // This base64 text, turned into bytes by the callers, is the whole POST body.
        String desdBase64 = Base64.encode(desdBuffer);

        return desdBase64;
    }

    /**
     * Returns session state to its starting values without contacting the server. flag goes back
     * to true so a new daemon can loop, and packSeq is left as it is.
     */
    public void reset() {
    	flag = true;
	    sessionId = "";
	    sessionOnline = false;
	    accountOnline = false;
	    lastLoginTick = 0;
	
	    lastAccountLoginTick = 0;
	    lastKeepaliveTick = 0;
    }

    /**
     * Opens a session only when none is marked online, so repeat calls cost no request.
     */
    public boolean trySessionLogin() {
        if (sessionOnline) {
            return true;
        }
        return doLogin();
    }

    /**
     * Logs the stored account in when it is offline and not logged off. On result 0 it fetches the
     * bound-account list and posts it to the main handler as message 3. On -11004 it resets the
     * stored account info. It returns accountOnline, which is already true when the account was
     * online.
     */
    public boolean tryAccountLogin() {
        if (!accountOnline && !IxvilorApp.app.userInfo.getAccount().getLogoffFlag()) {
            int result = doAccountLogin(IxvilorApp.app.userInfo.getAccount());
            if (result == 0) {
                // getBindList calls tryLogin again. accountOnline is true by now, so that nested
                // call only stamps the tick and does not start another account login.
                List<BindInfo> bindList = getBindList();
                Message msg = new Message();
                msg.what = 3;
                msg.obj = bindList;
                IxvilorApp.app.mainHandler.sendMessage(msg);
            } else if (result == -11004) {
                IxvilorApp.app.resetAccountInfo();
            }
        }
        // Stamped on every path, which is what spaces the daemon's account retries 30 s apart.
        lastAccountLoginTick = SystemClock.elapsedRealtime();
        return accountOnline;
    }

    /**
     * The order matters: the account login needs the sid that a session login provides. It returns
     * false as soon as either step fails.
     */
    public boolean tryLogin() {
        if (!trySessionLogin()) {
            return false;
        } else {
            if (!tryAccountLogin()) {
                return false;
            }
        }

        return true;
    }
    /**
     * Sends a bug report to the media server. Unlike other requests, the plain XML is posted
     * without DES, and only the signature uses SESSION_KEY. No login is attempted and the reply is
     * discarded.
     */
    public void submitBug(String bug){
    	UserInfo userInfo = IxvilorApp.app.userInfo;
        String celltype = String.format("%s;%s;%s", userInfo.getMobileType(), userInfo.getMobileOs(), userInfo.getMobileSdk());
        String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                        + "<request><cmd>bugrpt</cmd>"
                        + "<uid>%s</uid><mapptype>%d</mapptype><mappver>%d</mappver>"
                        + "<imei>%s</imei><celltype><![CDATA[%s]]></celltype><wantype><![CDATA[%s]]></wantype><operator>%s</operator>"
                        + "<bug><![CDATA[%s]]></bug>"
                        + "</request>", userInfo.getAccount().getUserId(), IxvilorApp.app.appVerType,
                IxvilorApp.app.appVerCode, userInfo.getIMEI(), 
                celltype, userInfo.getConnType(), userInfo.getOperator(), bug);

        String url = String.format("http://media.dealsapp.example/mps/bugrpt") + getMd5Param(xmlPost);

        HttpPostAgent.get(url, xmlPost.getBytes());
    	
    }
    /** 获取地址
     * @return
     */
    public String getAddress(){
    	// Login is attempted but not required. The method returns the raw address-list reply text,
    	// null when there is no reply, and "" when the text could not be built.
    	tryLogin();
    	UserInfo userInfo = IxvilorApp.app.userInfo;
        String xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
        		"<request><cmd>get-addr</cmd><sid>%s</sid><token>%s</token></request>",
        		sessionId, userInfo.getAccount().getToken());
        String desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
        String url = String.format("http://api.dealsapp.example/httpsession/getaddr") + getMd5Param(xmlPost);
        byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
        String xml = null;
        if (xmlData == null) {
        	
        } else {
        	Logger.s(url);
        	xml = "";
        	try {
        		xml = new String(xmlData);
			} catch (OutOfMemoryError e) {
				
			}
        	Logger.s(xml);
        	
        }		
        return xml;
    }
    /** 添加或修改地址
     * @return
     */
    public List<String> addAddress(Address address, int style){
    	// ADD posts add-addr and MOD posts mod-addr; only MOD sends the address id. It returns
    	// [result, address id] when the reply has a result tag, and null otherwise. The id is
    	// empty when the reply did not carry one.
    	tryLogin();
    	UserInfo userInfo = IxvilorApp.app.userInfo;
    	String xmlPost = "";
    	String url = "";
    	String desdBase64 = "";
    	if (style == Action.ADD) {
    		xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
    				+ "<request><cmd>add-addr</cmd><sid>%s</sid><token>%s</token>"
    				+ "<address><name>%s</name><phone>%s</phone><province>%s</province><city>%s</city><district>%s</district><detail>%s</detail><postcode>%s</postcode>"
    				+ "<default>%s</default></address></request>", 
    				sessionId, userInfo.getAccount().getToken(),address.getName(), address.getPhone(), 
    				address.getProvince(), address.getCity(),address.getDistrict(),
    				address.getDetail(), address.getPostcode(),address.getDefaultAdd());

    		desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
    		url = String.format("http://api.dealsapp.example/httpsession/addaddr") + getMd5Param(xmlPost);
		} else if (style == Action.MOD){
			xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
    				+ "<request><cmd>mod-addr</cmd><sid>%s</sid><token>%s</token>"
    				+ "<address><id>%s</id><name>%s</name><phone>%s</phone><province>%s</province><city>%s</city><district>%s</district><detail>%s</detail><postcode>%s</postcode>"
    				+ "<default>%s</default></address></request>", 
    				sessionId, userInfo.getAccount().getToken(),address.getId(),address.getName(), address.getPhone(), 
    				address.getProvince(), address.getCity(),address.getDistrict(),
    				address.getDetail(), address.getPostcode(),address.getDefaultAdd());

    		desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
    		url = String.format("http://api.dealsapp.example/httpsession/modaddr") + getMd5Param(xmlPost);
		}
    	Logger.s(url);
    	byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
        List<String> list = null;
        if (xmlData == null) {
        	
        } else {
        	String xml = "";
        	try {
        		xml = new String(xmlData);
			} catch (OutOfMemoryError e) {
				return list;
			}
        	Logger.s(xml);
        	XmlPullParser parser = Xml.newPullParser();
        	String addrid = "";
        	String result = "";
        	try {
				parser.setInput(new StringReader(xml));
				int eventCode = parser.getEventType();
				// The new address id comes back in an id tag after ADD but in an addrid tag after
				// MOD, so each style has its own loop.
				if (style == Action.ADD) {
					while (eventCode != XmlPullParser.END_DOCUMENT) {
						switch (eventCode) {
						case XmlPullParser.START_TAG:
							String tag = parser.getName();
							if (tag.equalsIgnoreCase("id")) {
								addrid = parser.nextText();
							}else if (tag.equalsIgnoreCase("result")) {
								result = parser.nextText();
							}
							break;
						}
						eventCode = parser.next();
					}
				}else {
					while (eventCode != XmlPullParser.END_DOCUMENT) {
						switch (eventCode) {
						case XmlPullParser.START_TAG:
							String tag = parser.getName();
							if (tag.equalsIgnoreCase("addrid")) {
								addrid = parser.nextText();
							}else if (tag.equalsIgnoreCase("result")) {
								result = parser.nextText();
							}
							break;
						}
						eventCode = parser.next();
					}
				}
			} catch (Exception e) {
			
			}
        	// Any non-empty result, success or not, yields the two-element list. Callers must
        	// check element 0.
        	if (result == null || result.length() == 0) {
        		return list;
			}else {
				Logger.s(result+"........");
					list = new ArrayList<String>();
					list.add(result);
					list.add(addrid);
			}
 
        }		
        return list;
    }
    
    /** 删除地址或设为默认地址
     * @return
     */
    public List<String> delAddress(Address address,int style){
    	// DEL posts del-addr and SETDEFAULT posts set-addrdf, each with the address id. It returns
    	// [result, addrid] when the reply has a result tag, and null when there is no reply, no
    	// result, or the text could not be built.
    	tryLogin();
    	UserInfo userInfo = IxvilorApp.app.userInfo;
    	String xmlPost = "";
    	String url = "";
    	String desdBase64 = "";
    	if (style == Action.DEL) {
			xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<request><cmd>del-addr</cmd><sid>%s</sid><token>%s</token><addrid>%s</addrid></request>",
					sessionId,userInfo.getAccount().getToken(), address.getId());

			desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
			url = String.format("http://api.dealsapp.example/httpsession/deladdr") + getMd5Param(xmlPost);
		}else if (style == Action.SETDEFAULT) {
			xmlPost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<request><cmd>set-addrdf</cmd><sid>%s</sid><token>%s</token><addrid>%s</addrid></request>", 
					sessionId,userInfo.getAccount().getToken(), address.getId());

			desdBase64 = getDESBase64(xmlPost, getMd5(xmlPost));
			url = String.format("http://api.dealsapp.example/httpsession/setaddrdf") + getMd5Param(xmlPost);
		}
    	
    	byte[] xmlData = HttpPostAgent.get(url, desdBase64.getBytes());
        List<String> list = null;
        if (xmlData == null) {
        	
        } else {
        	Logger.s(url);
        	 String xml="";
        	try {
        		xml = new String(xmlData);
			} catch (OutOfMemoryError e) {
				return list;
			}
        	XmlPullParser parser = Xml.newPullParser();
        	String addrid="";
        	String result="";
        	try {
				parser.setInput(new StringReader(xml));
				int eventCode = parser.getEventType();
				while (eventCode != XmlPullParser.END_DOCUMENT) {
					switch (eventCode) {
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						if (tag.equalsIgnoreCase("addrid")) {
							addrid = parser.nextText();
						}else if (tag.equalsIgnoreCase("result")) {
							result = parser.nextText();
						}
						break;
					}
					eventCode = parser.next();
				}
			} catch (Exception e) {
			
			}
        	
        	Logger.s(xml);
        	Logger.s(result);
        	
        	// As in addAddress, the list is returned for any result code. Callers must test
        	// element 0 for success.
        	if (result == null || result.length() == 0) {
        		return list;
			}else {
				list = new ArrayList<String>();
				list.add(result);
				list.add(addrid);
			}
        }
        
        return list;
    }
}
