/*
 * Parses product details or product lists, where each <promotion> becomes a Product. A product can
 * carry retailer branches, properties with options, stock entries, an extra-options block and
 * nested <subpromotion> products. startElement opens an object for each known container tag, but
 * only once a <promotion> is open. endElement fills fields from the trimmed text and attaches a
 * finished container when its closing tag arrives; the order of its checks gives the innermost
 * open container priority, so shared tag names such as name, flag or value go to the deepest
 * object. Retailer, property, stock and extra blocks attach to the open subproduct if there is
 * one, otherwise to the product, and top-level <curpage> and <cuttotal> are read only when no
 * product is open.
 */
package com.ixvilor.group.mine.parser;

import com.ixvilor.group.mine.domain.Option;
import com.ixvilor.group.mine.domain.Product;
import com.ixvilor.group.mine.domain.ProductExtra;
import com.ixvilor.group.mine.domain.ProductExtraOption;
import com.ixvilor.group.mine.domain.ProductProperty;
import com.ixvilor.group.mine.domain.ProductRetailer;
import com.ixvilor.group.mine.domain.ProductRetailerBranch;
import com.ixvilor.group.mine.domain.ProductStock;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 商品详情/商品列表：每个&lt;promotion&gt;是一个商品，其中可有商家分店、属性、库存、附加选项和子商品&lt;subpromotion&gt;。
 * 团购券列表中每张券也带一个&lt;promotion&gt;，按顺序对应。
 */
public class XML2Product extends XML2Obj<Product> {
	private List<Product> products = new ArrayList<Product>();
	private Product product = null;
	private Product subProduct = null;

	private ProductRetailer retailer = null;
	/**
	 * Collects branches for the open retailer; a new list is made at each <retailer> and handed to
	 * it at </retailer>.
	 */
	private List<ProductRetailerBranch> branchs = null;
	private ProductRetailerBranch branch = null;

	private ProductProperty property = null;
	/**
	 * Same pattern for a property's options: created at <property> and attached at </property>.
	 */
	private List<Option> options = null;
	private Option option = null;

	private ProductStock stock = null;

	private ProductExtra extra = null;
	/**
	 * Created at <extra> and handed to the ProductExtra at </extra>.
	 */
	private List<ProductExtraOption> extraOptions = null;
	private ProductExtraOption extraOption = null;

	private int curPage = 0;
	private int cuttotal = 0;

	private StringBuffer buffer = null;

	public List<Product> getProducts() {
		return products;
	}

	public void setProducts(List<Product> products) {
		this.products = products;
	}

	/**
	 * 按id找商品，没有时返回null
	 */
	public Product getProduct(String id) {
		// Linear search that returns the first product whose id equals the argument, or null when
		// id is null or nothing matches.
		if (products != null && id != null) {
			for (Product p : products) {
				if (id.equals(p.getId())) {
					return p;
				}
			}
		}
		return null;
	}

	public int getCurPage() {
		return curPage;
	}

	/**
	 * 总页数
	 */
	public int getCuttotal() {
		return cuttotal;
	}

	public int getSize() {
		return products == null ? 0 : products.size();
	}

	@Override
	public List<Product> getList() {
		return getProducts();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		// A new list rather than clear(), so a list obtained from getProducts before this parse
		// keeps its old contents.
		products = new ArrayList<Product>();
		product = null;
		subProduct = null;
		retailer = null;
		branch = null;
		property = null;
		option = null;
		stock = null;
		extra = null;
		extraOption = null;
	}

	@Override
	public void endDocument() throws SAXException {
		if (buffer != null) {
			buffer.setLength(0);
			buffer = null;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		buffer.setLength(0);
		if (localName.equals("promotion")) {
			product = new Product();
		} else if (product == null) {
		} else if (localName.equals("subpromotion")) {
			subProduct = new Product();
		} else if (localName.equals("retailer")) {
			retailer = new ProductRetailer();
			branchs = new ArrayList<ProductRetailerBranch>();
		} else if (localName.equals("branch")) {
			branch = new ProductRetailerBranch();
		} else if (localName.equals("property")) {
			property = new ProductProperty();
			options = new ArrayList<Option>();
		} else if (localName.equals("option")) {
			option = new Option();
		} else if (localName.equals("stock")) {
			stock = new ProductStock();
		} else if (localName.equals("extra")) {
			extra = new ProductExtra();
			extraOptions = new ArrayList<ProductExtraOption>();
		} else if (localName.equals("extraoption")) {
			extraOption = new ProductExtraOption();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String text = buffer.toString().trim();

		// Example: in <retailer><name>A</name><branch><name>B</name></branch></retailer>, B
		// arrives while branch is open and goes to the branch, while A arrives with only the
		// retailer open and goes to the retailer.
		if (extraOption != null) {
			if (localName.equals("extraoption")) {
				extraOptions.add(extraOption);
				extraOption = null;
			} else if (localName.equals("name")) {
				extraOption.setName(text);
			} else if (localName.equals("value")) {
				extraOption.setValue(text);
			} else if (localName.equals("limit")) {
				extraOption.setLimit(text);
			} else if (localName.equals("current")) {
				extraOption.setCurrent(text);
			}
		} else if (option != null) {
			if (localName.equals("option")) {
				options.add(option);
				option = null;
			} else if (localName.equals("optionid")) {
				option.setOptionid(text);
			} else if (localName.equals("optionvalue")) {
				option.setOptionvalue(text);
			}
		} else if (branch != null) {
			if (localName.equals("branch")) {
				branchs.add(branch);
				branch = null;
			} else if (localName.equals("name")) {
				branch.setName(text);
			} else if (localName.equals("siteurl")) {
				branch.setSiteUrl(text);
			} else if (localName.equals("tel")) {
				branch.setTel(text);
			} else if (localName.equals("address")) {
				branch.setAddress(text);
			} else if (localName.equals("lat")) {
				branch.setLat(text);
			} else if (localName.equals("lon")) {
				branch.setLon(text);
			}
		} else if (stock != null) {
			if (localName.equals("stock")) {
				// Stocks belong to the subproduct when one is open, otherwise to the top-level
				// product.
				curProduct().getListStocks().add(stock);
				stock = null;
			} else if (localName.equals("stockids")) {
				stock.setStockids(text);
			} else if (localName.equals("stockcount")) {
				stock.setStockcount(text);
			} else if (localName.equals("flag")) {
				stock.setFlag(text);
			} else if (localName.equals("expiretime")) {
				stock.setExpiretime(text);
			}
		} else if (property != null) {
			if (localName.equals("property")) {
				// The options built since <property> are attached before the property is added to
				// the current product.
				property.setListOptions(options);
				curProduct().getListProperty().add(property);
				property = null;
			} else if (localName.equals("attrid")) {
				property.setAttrid(text);
			} else if (localName.equals("showlabel")) {
				property.setShowlabel(text);
			}
		} else if (extra != null) {
			if (localName.equals("extra")) {
				extra.setOptionList(extraOptions);
				curProduct().setProductExtra(extra);
				extra = null;
			} else if (localName.equals("text")) {
				extra.setText(text);
			}
		} else if (retailer != null) {
			if (localName.equals("retailer")) {
				// The branch list built since <retailer> is attached here, then the retailer is
				// set on the current product.
				retailer.setBranchList(branchs);
				curProduct().setProductRetailer(retailer);
				retailer = null;
			} else if (localName.equals("name")) {
				retailer.setName(text);
			}
		} else if (subProduct != null) {
			if (localName.equals("subpromotion")) {
				// A closing </subpromotion> adds to the top-level product that is open, not to
				// another subproduct.
				product.getSubProductList().add(subProduct);
				subProduct = null;
			} else {
				// While a subproduct is open, every other tag fills the subproduct, so its <id>
				// and <name> leave the parent untouched.
				setProductValue(subProduct, localName, text);
			}
		} else if (product != null) {
			if (localName.equals("promotion")) {
				products.add(product);
				product = null;
			} else {
				setProductValue(product, localName, text);
			}
		} else if (localName.equals("curpage")) {
			// Page fields are read only with no product open; non-numeric text gives 0.
			curPage = parseInt(text);
		} else if (localName.equals("cuttotal")) {
			cuttotal = parseInt(text);
		}

		buffer.setLength(0);
	}

	private Product curProduct() {
		// Decides where nested containers attach; those containers are opened only after a
		// <promotion> starts.
		return subProduct != null ? subProduct : product;
	}

	private static int parseInt(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Stores the trimmed strings as they are, with three exceptions: typecode is parsed with 0 as
	 * fallback, and issk and ismobile become true only for exactly "1". Unknown tags are ignored.
	 */
	private static void setProductValue(Product p, String localName, String text) {
		if (localName.equals("id")) {
			p.setId(text);
		} else if (localName.equals("name")) {
			p.setName(text);
		} else if (localName.equals("type")) {
			p.setType(text);
		} else if (localName.equals("typecode")) {
			p.setTypeCode(parseInt(text));
		} else if (localName.equals("surl")) {
			p.setSurl(text);
		} else if (localName.equals("durl")) {
			p.setDurl(text);
		} else if (localName.equals("price")) {
			p.setPrice(text);
		} else if (localName.equals("priceoff")) {
			p.setPriceOff(text);
		} else if (localName.equals("discount")) {
			p.setDiscount(text);
		} else if (localName.equals("cut")) {
			p.setCut(text);
		} else if (localName.equals("currentdealcount")) {
			p.setCurrentDealCount(text);
		} else if (localName.equals("dealsuccessnum")) {
			p.setDealsuccessnum(text);
		} else if (localName.equals("flag")) {
			p.setFlag(text);
		} else if (localName.equals("district")) {
			p.setDistrict(text);
		} else if (localName.equals("starttime")) {
			p.setStartTime(text);
		} else if (localName.equals("endtime")) {
			p.setEndTime(text);
		} else if (localName.equals("closetime")) {
			p.setCloseTime(text);
		} else if (localName.equals("dealendtime")) {
			p.setDealEndTime(text);
		} else if (localName.equals("issk")) {
			p.setIsSk(text.equals("1"));
		} else if (localName.equals("sktime")) {
			p.setSkTime(text);
		} else if (localName.equals("skprefix")) {
			p.setSkPrefix(text);
		} else if (localName.equals("descurl")) {
			p.setDescUrl(text);
		} else if (localName.equals("highlights")) {
			p.setHighlights(text);
		} else if (localName.equals("fineprint")) {
			p.setFinePrint(text);
		} else if (localName.equals("multipagetitle")) {
			p.setMultipagetitle(text);
		} else if (localName.equals("displayshortname")) {
			p.setDisplayshortname(text);
		} else if (localName.equals("wcmimg")) {
			p.setWcmimg(text);
		} else if (localName.equals("wmnimg")) {
			p.setWmnimg(text);
		} else if (localName.equals("wsdimg")) {
			p.setWsdImg(text);
		} else if (localName.equals("promotionurl")) {
			p.setPromotionUrl(text);
		} else if (localName.equals("sevenrefundallowed")) {
			p.setSevenrefundallowed(text);
		} else if (localName.equals("expirerefundallowed")) {
			p.setExpirerefundallowed(text);
		} else if (localName.equals("hassub")) {
			p.setHassub(text);
		} else if (localName.equals("ismobile")) {
			p.setMobileProduct(text.equals("1"));
		} else if (localName.equals("needdelivery")) {
			p.setNeedDelivery(text);
		} else if (localName.equals("extralabel")) {
			p.setExtraLabel(text);
		} else if (localName.equals("extracharge")) {
			p.setExtraCharge(text);
		} else if (localName.equals("extrachargelabel")) {
			p.setExtraChargeLabel(text);
		} else if (localName.equals("extrafreecount")) {
			p.setExtraFreeCount(text);
		} else if (localName.equals("perdeallimit")) {
			p.setPerDealLimit(text);
		} else if (localName.equals("lowerlimit")) {
			p.setLowerLimit(text);
		} else if (localName.equals("allowsplit")) {
			p.setAllowSplit(text);
		} else if (localName.equals("restrictlevel")) {
			p.setRestrictlevel(text);
		}
	}
}
