package com.ixvilor.group.other.alipay;

/**
 * 功能：设置安全支付包基本信息
 */
public class PartnerConfig {
	// 合作者身份ID
	public static final String PARTNER = "YOUR_PARTNER_ID";
	// 商户收款的支付宝账号
	public static final String SELLER = "YOUR_SELLER_ID";
	// 商户（RSA）私钥
	public static final String RSA_PRIVATE = "YOUR_RSA_PRIVATE_KEY";
	// 支付宝（RSA）公钥
	public static final String RSA_ALIPAY_PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCnxj/9qwVfgoUh/y2W89L6BkRAFljhNhgPdyPuBV64bfQNN1PjbCzkIM6qRdKBoLPXmKKMiFYnkd6rAoprih3/PrQEB/VsW8OoM8fxn67UDYuyBTqA23MML9q1+ilIZwBC2AQ2UBVOrFXfFl75p6/B5KsiNG9zpgmLCUYuLkxpLQIDAQAB";
	// 调用的插件
	public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin223_0309.apk";
}
