/*
 * Holds the signed-in user's account state: login name and password, token, balance, profile,
 * phone binding, saved addresses and a flag that says whether the user has logged off. reset
 * returns every field to the value its declaration gives, so a reset instance matches a new one.
 * Account type and bind info have getters but no setters, so within this class only reset changes
 * them.
 */
package com.ixvilor.group.mine.domain;

import java.util.ArrayList;
import java.util.List;

public class UserAccount {

	/**
	 * Account type codes stored in accountType; 0 is both the default and the value reset
	 * restores.
	 */
	public static final int ACCOUNT_TYPE_IXVILOR = 0;
	public static final int ACCOUNT_TYPE_QQ = 1;
	public static final int ACCOUNT_TYPE_SINA = 2;

	private int accountType = ACCOUNT_TYPE_IXVILOR;
	private BindInfo bindAccount = null;	// 第三方账号登录时的绑定信息
	private String name = "";
	private String password = "";
	private String mail = "";
	private String token = "";
	/**
	 * A float; getBalanceString formats it with String.valueOf, so 12.5 shows as "12.5" and 10
	 * shows as "10.0".
	 */
	private float balance = 0;
	private String realName = "";
	private String nick = "";
	private String mobile = "";
	private String bindMobile = "";	// "1" 已绑定手机
	private int userId = 0;
	private int alipayType = 0;
	private List<String> addressList = new ArrayList<String>();
	/**
	 * Kept beside addressList, but nothing here ties the sizes or contents of the two lists
	 * together.
	 */
	private List<String> defaulIndextList = new ArrayList<String>();	// sic
	/**
	 * Starts true, so a new account counts as logged off until the flag is cleared.
	 */
	private boolean logoffFlag = true;	// true: 已注销，不自动登录

	public int getAccountType() {
		return accountType;
	}

	public BindInfo getBindAccount() {
		return bindAccount;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public float getBalance() {
		return balance;
	}

	public void setBalance(float balance) {
		this.balance = balance;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getBindMobile() {
		return bindMobile;
	}

	public void setBindMobile(String bindMobile) {
		this.bindMobile = bindMobile;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getAlipayType() {
		return alipayType;
	}

	public void setAlipayType(int alipayType) {
		this.alipayType = alipayType;
	}

	public List<String> getAddressList() {
		return addressList;
	}

	public void setAddressList(List<String> addressList) {
		this.addressList = addressList;
	}

	public List<String> getDefaulIndextList() {
		return defaulIndextList;
	}

	public void setDefaulIndextList(List<String> defaulIndextList) {
		this.defaulIndextList = defaulIndextList;
	}

	public boolean getLogoffFlag() {
		return logoffFlag;
	}

	public void setLogoffFlag(boolean logoffFlag) {
		this.logoffFlag = logoffFlag;
	}

	public String getBalanceString() {
		return String.valueOf(balance);
	}

	/**
	 * 注销后清空账号信息
	 */
	public void reset() {
		accountType = ACCOUNT_TYPE_IXVILOR;
		bindAccount = null;
		name = "";
		password = "";
		mail = "";
		token = "";
		balance = 0;
		realName = "";
		nick = "";
		mobile = "";
		bindMobile = "";
		userId = 0;
		alipayType = 0;
		// New lists rather than clear(), so a list a caller still holds from an earlier getter
		// call keeps its old contents.
		addressList = new ArrayList<String>();
		defaulIndextList = new ArrayList<String>();
		logoffFlag = true;
	}
}
