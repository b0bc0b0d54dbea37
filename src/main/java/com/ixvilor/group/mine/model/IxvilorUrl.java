/*
 * Central table of endpoint strings, some fixed and some templates whose %s and %d slots follow
 * java.util.Formatter syntax. Addresses on the static host name .xml or .html files, while the
 * session and search hosts take service paths or query strings. Nothing is computed here, so
 * callers must pass arguments in slot order and with matching types.
 */
package com.ixvilor.group.mine.model;

public class IxvilorUrl {

	/**
	 * Has no slots and no trailing slash.
	 */
	public static final String urlPicRoot = "http://static.example/pic";
	/**
	 * One %s slot; for example String.format(urlTopicsList, "x") ends in /china/x/home_1.xml.
	 */
	public static final String urlTopicsList = "http://static.example/china/%s/home_1.xml";
	public static final String urlCity = "http://static.example/china/citylist2.xml";
	public static final String urlChannel = "http://static.example/china/channel.xml";
	public static final String urlSearchHot = "http://static.example/china/%s/hotkey.xml";
	public static final String urlMovieList = "http://static.example/cn/%s/movie/all_0.xml";
	public static final String urlMobileList = "http://static.example/china/%s/mobile_0.xml";
	/**
	 * Two %s slots in order: the first sits after /cn/, the second after /movie/.
	 */
	public static final String urlMovieCinema = "http://static.example/cn/%s/movie/%s/cinemas_0.xml";
	public static final String urlCinemaList = "http://static.example/cn/%s/cinema/all_0.xml";
	public static final String urlCinemaMovie = "http://static.example/cn/%s/cinema/%s/movies_0.xml";
	public static final String urlCinemaDesc = "http://static.example/cn/%s/cinema/%s.xml";
	public static final String urlMovieDesc = "http://static.example/cn/%s/movie/%s.xml";
	public static final String urlSinglePromotion = "http://static.example/china/prm/%s/%s.xml";
	/**
	 * Three %s slots: String.format(urlPromotion, "a", "b", "c") yields a path ending in
	 * /china/a/b_c.xml.
	 */
	public static final String urlPromotion = "http://static.example/china/%s/%s_%s.xml";
	/**
	 * Four %s slots; the last two are joined by an underscore in the file name.
	 */
	public static final String urlDailyPromotion = "http://static.example/china/%s/%s/%s_%s.xml";
	public static final String urlRecommondList = "http://static.example/china/%s/recommend_new.xml";
	public static final String urlDailyMsg = "http://static.example/china/%s/dailymsg_1.xml";
	/**
	 * The %d slot needs an integer argument; a String there makes String.format throw
	 * IllegalFormatConversionException.
	 */
	public static final String urlInnerMsg = "http://static.example/china/innermsg_1_%d.xml";
	public static final String urlAbout = "http://static.example/china/about.html";
	public static final String urlAppRecommend = "http://static.example/china/coopapps.xml";
	public static final String urlPromotionType = "http://static.example/china/promotiontype.xml";

	// 图片上传
	public static final String servUrlPicList = "http://search.example/mps/mpServlet";
	public static final String servUrllPicUpload = "http://search.example/mps/FileUpload";

	// 业务服务
	public static final String servUrlLogin = "http://session.example/httpsession/alogin";
	public static final String servUrlLogout = "http://session.example/httpsession/alogout";

	public static final String servUrlGetAuthcode = "http://session.example/httpsession/sdcode";
	public static final String servUrlCheckAuthcode = "http://session.example/httpsession/chcode";

	public static final String servUrlBindMobile = "http://session.example/httpsession/bcphone";
	public static final String servUrlshakeMobile = "http://session.example/httpsession/shake";
	public static final String servUrlDeal = "http://session.example/httpsession/makedeal";
	public static final String servUrlTicket = "http://session.example/httpsession/getdeallist";
	public static final String servUrlUpdate = "http://session.example/httpsession/vercheck";
	/**
	 * Six slots in order: sid, id, cc and pt as %s, then ffst and st as %d; mnt is fixed at 15
	 * here, while the nearby and search templates take it as a slot.
	 */
	public static final String servUrlGetSimpleProduct = "http://search.example/mps/cate?sid=%s&id=%s&cc=%s&pt=%s&ffst=%d&mnt=15&st=%d&hp=1&hs=1";
	/**
	 * Seven slots: id, cc and pt as %s, ffst and mnt as %d, then lati and longi as %s, so
	 * coordinates go in as preformatted strings.
	 */
	public static final String urlNearBranch = "http://search.example/mps/nearby?id=%s&cc=%s&pt=%s&ffst=%d&mnt=%d&lati=%s&longi=%s&cv=1&hs=1";
	/**
	 * Eight slots: id and cc as %s, ffst and mnt as %d, kw as %s, st as %d, then lati and longi as
	 * %s; String.format inserts kw exactly as passed.
	 */
	public static final String urlSearch = "http://search.example/mps/search?id=%s&cc=%s&ffst=%d&mnt=%d&kw=%s&st=%d&lati=%s&longi=%s";

	public static final String servUrlCancelDeal = "http://session.example/httpsession/canceldeal";
	/**
	 * Single %s slot after pre=, inserted as passed.
	 */
	public static final String urlSearchmind = "http://search.example/mps/suggest?pre=%s";
	public static final String servUrlSynTime = "http://session.example/httpsession/synchtime";
	public static final String servRulUpaystatus = "http://session.example/httpsession/upaystatus";
	
	public static final String servUrlAccountLogin = "http://session.example/httpsession/login";
	public static final String servUrlAct = "http://session.example/httpsession/act";
	public static final String servUrlBug = "http://search.example/mps/bugrpt";
	public static final String servUrlStt = "http://session.example/httpsession/stt";
	public static final String servUrlAccountLoginBind = "http://session.example/httpsession/loginbind";
	public static final String servUrlBind = "http://session.example/httpsession/bind";
	public static final String servUrlGetbind = "http://session.example/httpsession/getbind";
	public static final String servUrlAccountRegister = "http://session.example/httpsession/register";
	public static final String servUrlAccountLogout = "http://session.example/httpsession/logout";
	
	public static final String urlDelAddress = "http://session.example/httpsession/deladdr";
	public static final String urlModAddress = "http://session.example/httpsession/modaddr";
	public static final String urlSetAddress = "http://session.example/httpsession/setaddrdf";
	public static final String urlAddAddress = "http://session.example/httpsession/addaddr";
	public static final String urlGetAddress = "http://session.example/httpsession/getaddr";
	
	public static final String servUrlChangeCity = "http://session.example/httpsession/changecity";
	public static final String servUrlFeedback = "http://session.example/httpsession/feedback";
	public static final String servUrlCheckDiscountCode = "http://session.example/httpsession/checkcoupon";
	public static final String servUrlDiscountCodeList = "http://session.example/httpsession/getcoupon";
	/**
	 * Sits on the static host with one %s slot before categories.xml.
	 */
	public static final String servUrlGetCategorie = "http://static.example/china/%s/categories.xml";
	public static final String servUrlGetProductInfo = "http://session.example/httpsession/getpinfo";

}
