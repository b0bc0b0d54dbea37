/*
 * Holds one group-buy item as parsed data. Most fields are strings that default to empty; beside
 * them sit a retailer with branches, selectable properties, stock entries, extra options and
 * nested sub-items of the same class. A few helpers derive values from fields: hasSub and
 * isSellOut compare string codes, getExtraFreeCountValue parses a count, and getBranchAddressList
 * keeps only branches with coordinates. Properties and stock work as a pair: each ProductProperty
 * keeps an option index, getPropertyString joins the chosen option ids with commas, and
 * stockCanBuy looks that exact string up among the stock entries.
 */
package com.ixvilor.group.mine.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable, so an instance and its nested retailer, lists and sub-items are written out as one
 * object graph; Java serialization succeeds only if each of those nested types is serializable
 * too.
 */
public class Product implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Fields default to empty strings rather than null, but the setters store whatever they are
	 * given, null included.
	 */
	private String id = "";
	private String name = "";
	private String type = "";	// "5" 不做到期提醒
	/**
	 * Numeric, unlike type, which is kept as a string; the two are set separately and nothing here
	 * keeps them consistent.
	 */
	private long typeCode = 0;	// 地图图钉类型：1、2、5、其他
	private String surl = "";	// 统计地址
	private String durl = "";	// 子商品列表地址
	private String price = "";
	private String priceOff = "";
	private String discount = "";
	private String cut = "";
	private String currentDealCount = "";
	private String dealsuccessnum = "";	// 成团人数
	/**
	 * Read by isSellOut, which treats only the exact string "1" as sold out; any other value,
	 * empty included, counts as buyable there.
	 */
	private String flag = "";	// "0" 可购买 / "1" 售罄
	private String district = "";
	private String startTime = "";
	private String endTime = "";
	private String closeTime = "";
	private String dealEndTime = "";	// 团购券到期时间
	private boolean isSk = false;	// 秒杀
	private String skTime = "";
	private String skPrefix = "";
	private String descUrl = "";
	private String highlights = "";
	private String finePrint = "";
	private String multipagetitle = "";
	private String displayshortname = "";
	private String wcmimg = "";
	private String wmnimg = "";
	private String wsdImg = "";
	private String promotionUrl = "";
	private String sevenrefundallowed = "";
	private String expirerefundallowed = "";
	/**
	 * Read by hasSub, where "0" is the value that returns true, so the empty default reports no
	 * sub-items.
	 */
	private String hassub = "";	// "0" 有子商品
	private boolean mobileProduct = false;	// 电话团购
	private String needDelivery = "";	// "1" 需要配送
	private String extraLabel = "";
	private String extraCharge = "";
	private String extraChargeLabel = "";
	/**
	 * Kept as text; getExtraFreeCountValue converts it and yields 0 when it is empty or not an
	 * integer.
	 */
	private String extraFreeCount = "";	// 买满几份免运费
	private String perDealLimit = "";
	private String lowerLimit = "";
	private String allowSplit = "";
	private String restrictlevel = "";	// "7" 只能用支付宝 / "8" 只能用支付宝且限购一份
	/**
	 * Starts as a new instance, but the setter accepts null, and getBranchAddressList checks for
	 * that.
	 */
	private ProductRetailer productRetailer = new ProductRetailer();
	/**
	 * Order matters: getPropertyString joins the selected option ids in this list's order, and the
	 * result must equal a stock's ids exactly to match.
	 */
	private List<ProductProperty> listProperty = new ArrayList<ProductProperty>();
	/**
	 * Searched by stockCanBuy with exact string equality; the first matching entry decides.
	 */
	private List<ProductStock> listStocks = new ArrayList<ProductStock>();
	private ProductExtra productExtra = new ProductExtra();
	/**
	 * Nested items of this same class, so serializing a Product carries the whole tree of
	 * sub-items.
	 */
	private List<Product> subProductList = new ArrayList<Product>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(long typeCode) {
		this.typeCode = typeCode;
	}

	public String getSurl() {
		return surl;
	}

	public void setSurl(String surl) {
		this.surl = surl;
	}

	public String getDurl() {
		return durl;
	}

	public void setDurl(String durl) {
		this.durl = durl;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPriceOff() {
		return priceOff;
	}

	public void setPriceOff(String priceOff) {
		this.priceOff = priceOff;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public String getCut() {
		return cut;
	}

	public void setCut(String cut) {
		this.cut = cut;
	}

	public String getCurrentDealCount() {
		return currentDealCount;
	}

	public void setCurrentDealCount(String currentDealCount) {
		this.currentDealCount = currentDealCount;
	}

	public String getDealsuccessnum() {
		return dealsuccessnum;
	}

	public void setDealsuccessnum(String dealsuccessnum) {
		this.dealsuccessnum = dealsuccessnum;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getCloseTime() {
		return closeTime;
	}

	public void setCloseTime(String closeTime) {
		this.closeTime = closeTime;
	}

	public String getDealEndTime() {
		return dealEndTime;
	}

	public void setDealEndTime(String dealEndTime) {
		this.dealEndTime = dealEndTime;
	}

	public boolean getIsSk() {
		return isSk;
	}

	public void setIsSk(boolean isSk) {
		this.isSk = isSk;
	}

	public String getSkTime() {
		return skTime;
	}

	public void setSkTime(String skTime) {
		this.skTime = skTime;
	}

	public String getSkPrefix() {
		return skPrefix;
	}

	public void setSkPrefix(String skPrefix) {
		this.skPrefix = skPrefix;
	}

	public String getDescUrl() {
		return descUrl;
	}

	public void setDescUrl(String descUrl) {
		this.descUrl = descUrl;
	}

	public String getHighlights() {
		return highlights;
	}

	public void setHighlights(String highlights) {
		this.highlights = highlights;
	}

	public String getFinePrint() {
		return finePrint;
	}

	public void setFinePrint(String finePrint) {
		this.finePrint = finePrint;
	}

	public String getMultipagetitle() {
		return multipagetitle;
	}

	public void setMultipagetitle(String multipagetitle) {
		this.multipagetitle = multipagetitle;
	}

	public String getDisplayshortname() {
		return displayshortname;
	}

	public void setDisplayshortname(String displayshortname) {
		this.displayshortname = displayshortname;
	}

	public String getWcmimg() {
		return wcmimg;
	}

	public void setWcmimg(String wcmimg) {
		this.wcmimg = wcmimg;
	}

	public String getWmnimg() {
		return wmnimg;
	}

	public void setWmnimg(String wmnimg) {
		this.wmnimg = wmnimg;
	}

	public String getWsdImg() {
		return wsdImg;
	}

	public void setWsdImg(String wsdImg) {
		this.wsdImg = wsdImg;
	}

	public String getPromotionUrl() {
		return promotionUrl;
	}

	public void setPromotionUrl(String promotionUrl) {
		this.promotionUrl = promotionUrl;
	}

	public String getSevenrefundallowed() {
		return sevenrefundallowed;
	}

	public void setSevenrefundallowed(String sevenrefundallowed) {
		this.sevenrefundallowed = sevenrefundallowed;
	}

	public String getExpirerefundallowed() {
		return expirerefundallowed;
	}

	public void setExpirerefundallowed(String expirerefundallowed) {
		this.expirerefundallowed = expirerefundallowed;
	}

	public String getHassub() {
		return hassub;
	}

	public void setHassub(String hassub) {
		this.hassub = hassub;
	}

	public boolean isMobileProduct() {
		return mobileProduct;
	}

	public void setMobileProduct(boolean mobileProduct) {
		this.mobileProduct = mobileProduct;
	}

	public String getNeedDelivery() {
		return needDelivery;
	}

	public void setNeedDelivery(String needDelivery) {
		this.needDelivery = needDelivery;
	}

	public String getExtraLabel() {
		return extraLabel;
	}

	public void setExtraLabel(String extraLabel) {
		this.extraLabel = extraLabel;
	}

	public String getExtraCharge() {
		return extraCharge;
	}

	public void setExtraCharge(String extraCharge) {
		this.extraCharge = extraCharge;
	}

	public String getExtraChargeLabel() {
		return extraChargeLabel;
	}

	public void setExtraChargeLabel(String extraChargeLabel) {
		this.extraChargeLabel = extraChargeLabel;
	}

	public String getExtraFreeCount() {
		return extraFreeCount;
	}

	public void setExtraFreeCount(String extraFreeCount) {
		this.extraFreeCount = extraFreeCount;
	}

	public String getPerDealLimit() {
		return perDealLimit;
	}

	public void setPerDealLimit(String perDealLimit) {
		this.perDealLimit = perDealLimit;
	}

	public String getLowerLimit() {
		return lowerLimit;
	}

	public void setLowerLimit(String lowerLimit) {
		this.lowerLimit = lowerLimit;
	}

	public String getAllowSplit() {
		return allowSplit;
	}

	public void setAllowSplit(String allowSplit) {
		this.allowSplit = allowSplit;
	}

	public String getRestrictlevel() {
		return restrictlevel;
	}

	public void setRestrictlevel(String restrictlevel) {
		this.restrictlevel = restrictlevel;
	}

	public ProductRetailer getProductRetailer() {
		return productRetailer;
	}

	public void setProductRetailer(ProductRetailer productRetailer) {
		this.productRetailer = productRetailer;
	}

	/**
	 * Returns the internal list itself, so changes a caller makes to it affect getPropertyString
	 * and resetPropertyIndex.
	 */
	public List<ProductProperty> getListProperty() {
		return listProperty;
	}

	public void setListProperty(List<ProductProperty> listProperty) {
		this.listProperty = listProperty;
	}

	public List<ProductStock> getListStocks() {
		return listStocks;
	}

	public void setListStocks(List<ProductStock> listStocks) {
		this.listStocks = listStocks;
	}

	public ProductExtra getProductExtra() {
		return productExtra;
	}

	public void setProductExtra(ProductExtra productExtra) {
		this.productExtra = productExtra;
	}

	public List<Product> getSubProductList() {
		return subProductList;
	}

	public void setSubProductList(List<Product> subProductList) {
		this.subProductList = subProductList;
	}

	public boolean hasSub() {
		// Null-safe because the literal is the receiver of equals.
		return "0".equals(hassub);
	}

	public boolean isSellOut() {
		// Null-safe; only the exact string "1" counts as sold out.
		return "1".equals(flag);
	}

	public int getExtraFreeCountValue() {
		// Any parse failure returns 0, whether the text is empty, null, non-numeric or beyond int
		// range; so 0 means both "not set" and "unreadable". For example "3" gives 3, while "3.5"
		// gives 0.
		try {
			return Integer.parseInt(extraFreeCount);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 有经纬度的分店，供地图显示
	 */
	public ArrayList<ProductRetailerBranch> getBranchAddressList() {
		// Builds a new list on each call, so a caller may change it without touching the
		// retailer's own branch list.
		ArrayList<ProductRetailerBranch> list = new ArrayList<ProductRetailerBranch>();
		if (productRetailer != null && productRetailer.getBranchList() != null) {
			for (ProductRetailerBranch branch : productRetailer.getBranchList()) {
				// A branch is kept only when lat and lon are both non-null and non-empty; their
				// content is not checked as numbers, so any non-empty text passes.
				if (branch.getLat() != null && branch.getLat().length() > 0
						&& branch.getLon() != null && branch.getLon().length() > 0) {
					list.add(branch);
				}
			}
		}
		return list;
	}

	/**
	 * 每个属性都选回第一个可选值
	 */
	public void resetPropertyIndex() {
		// Every index goes back to 0, the first option, so getPropertyString then yields the first
		// option id of each property that has at least one option.
		for (ProductProperty property : listProperty) {
			property.setOptionIndex(0);
		}
	}

	/**
	 * 各属性所选值的id，以","连接，即库存的stockids
	 */
	public String getPropertyString() {
		// For two properties whose selected options have ids 12 and 34, the result is "12,34";
		// with no properties it is the empty string.
		StringBuilder sb = new StringBuilder();
		for (ProductProperty property : listProperty) {
			List<Option> options = property.getListOptions();
			// A property with no option list, or with an index past the end of it, is skipped
			// entirely, so the result then holds fewer ids than there are properties.
			if (options == null || property.getOptionIndex() >= options.size()) {
				continue;
			}
			// The comma goes before every id except the first one written, so skipped properties
			// leave no empty slot such as "12,,34".
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(options.get(property.getOptionIndex()).getOptionid());
		}
		return sb.toString();
	}

	/**
	 * 所选属性组合的库存能否购买；没有这个组合的库存时不能购买
	 */
	public boolean stockCanBuy(String stockids) {
		// Linear scan comparing with equals, so the order and spacing of the ids must match
		// exactly; for example "12,34" does not match "34,12".
		for (ProductStock stock : listStocks) {
			if (stock.getStockids().equals(stockids)) {
				return stock.canBuy();
			}
		}
		// No stock with this combination, which includes an empty stock list, means the
		// combination cannot be bought.
		return false;
	}
}
