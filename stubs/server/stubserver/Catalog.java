/*
 * Answers the group-buy client's catalogue requests from local XML data files rather than a live
 * service: the constructor loads every file in dir once into Rec trees and indexes deals and
 * sub-deals by pid, and get then routes each path to a builder that produces XML or a small HTML
 * page from those records. Sales counts and sold-out state come from the StubServer passed in, and
 * the list builders read them while synchronized on it. Dates in the data are day offsets that
 * time() resolves against day0.
 */
package stubserver;

import static stubserver.StubServer.el;
import static stubserver.StubServer.esc;
import static stubserver.StubServer.money;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 数据文件（data/*.xml）里的团购、城市、分类、专题、热词、影片影院、推荐应用、每日消息，
 * 以及按路径回答的静态文件和搜索类请求。
 */
class Catalog {

	/** 数据记录：属性和纯文本子元素都进 a，带属性或子元素的子元素进 kids。 */
	static class Rec {
		String tag;
		final Map<String, String> a = new LinkedHashMap<>();
		final List<Rec> kids = new ArrayList<>();

		String get(String k) {
			String v = a.get(k);
			return v == null ? "" : v;
		}

		List<Rec> kids(String tag) {
			List<Rec> l = new ArrayList<>();
			for (Rec r : kids) {
				if (r.tag.equals(tag)) {
					l.add(r);
				}
			}
			return l;
		}
	}

	final File dir;
	final List<Rec> deals = new ArrayList<>();
	final Map<String, Rec> dealById = new LinkedHashMap<>();
	final List<Rec> cities = new ArrayList<>();
	final List<Rec> categories = new ArrayList<>();
	final List<Rec> topics = new ArrayList<>();
	final List<Rec> hotwords = new ArrayList<>();
	final List<Rec> apps = new ArrayList<>();
	final List<Rec> dailymsgs = new ArrayList<>();
	final List<Rec> movies = new ArrayList<>();
	final List<Rec> cinemas = new ArrayList<>();
	final Map<String, String> shakeCfg = new LinkedHashMap<>();
	final Map<String, String> versionCfg = new LinkedHashMap<>();
	final byte[] png;
	final byte[] apk;
	/**
	 * Deal, stock and skTime values in the data are day offsets from this midnight, not fixed
	 * dates, so served times move with the day the server starts; for example, an end of "3+18"
	 * becomes 18:00 three days after that day.
	 */
	final long day0; // 服务启动当天零点

	Catalog(String path) {
		dir = new File(path);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		day0 = c.getTimeInMillis();
		for (Rec r : load("deals.xml")) {
			deals.add(r);
			dealById.put(r.get("pid"), r);
			for (Rec s : r.kids("sub")) {
				s.a.putIfAbsent("city", r.get("city"));
				s.a.putIfAbsent("cat", r.get("cat"));
				s.a.putIfAbsent("sub", r.get("sub"));
				dealById.put(s.get("pid"), s);
			}
		}
		cities.addAll(load("cities.xml"));
		categories.addAll(load("categories.xml"));
		topics.addAll(load("topics.xml"));
		hotwords.addAll(load("hotwords.xml"));
		apps.addAll(load("apps.xml"));
		dailymsgs.addAll(load("dailymsg.xml"));
		for (Rec r : load("movies.xml")) {
			(r.tag.equals("movie") ? movies : cinemas).add(r);
		}
		for (Rec r : load("shake.xml")) {
			shakeCfg.putAll(r.a);
		}
		for (Rec r : load("version.xml")) {
			versionCfg.putAll(r.a);
		}
		png = placeholderPng();
		apk = smallApk();
	}

	private List<Rec> load(String name) {
		List<Rec> l = new ArrayList<>();
		File f = new File(dir, name);
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
			NodeList nl = root.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				if (nl.item(i) instanceof Element) {
					l.add(rec((Element) nl.item(i)));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read data file " + f.getAbsolutePath() + ": " + e, e);
		}
		return l;
	}

	private static Rec rec(Element e) {
		Rec r = new Rec();
		r.tag = e.getTagName();
		for (int i = 0; i < e.getAttributes().getLength(); i++) {
			Node n = e.getAttributes().item(i);
			r.a.put(n.getNodeName(), n.getNodeValue());
		}
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (!(nl.item(i) instanceof Element)) {
				continue;
			}
			Element k = (Element) nl.item(i);
			boolean plain = k.getAttributes().getLength() == 0;
			NodeList kn = k.getChildNodes();
			for (int j = 0; j < kn.getLength() && plain; j++) {
				plain = !(kn.item(j) instanceof Element);
			}
			if (plain) {
				r.a.put(k.getTagName(), k.getTextContent().trim());
			} else {
				r.kids.add(rec(k));
			}
		}
		return r;
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static double dnum(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	// ---------------- NetAgent 用到的数据 ----------------

	Map<String, String> deal(String pid) {
		Rec r = dealById.get(pid == null ? "" : pid.trim());
		return r == null ? null : r.a;
	}

	Map<String, String> shake() {
		return shakeCfg;
	}

	Map<String, String> version() {
		return versionCfg;
	}

	/** 数据里的时间是相对服务启动当天的天数（可带 "+小时"，如 "-2" 或 "3+18"），这里换成 yyyy-MM-dd HH:mm:ss。 */
	String time(Map<String, String> d, String key) {
		String v = d.get(key);
		if (v == null || v.isEmpty()) {
			return "";
		}
		String[] p = v.split("\\+(?=[^+]*$)", 2);
		int days = num(p[0].startsWith("+") ? p[0].substring(1) : p[0]);
		int hours = p.length > 1 && !p[0].isEmpty() ? num(p[1]) : (key.startsWith("end") || key.startsWith("close") ? 23 : 10);
		long t = day0 + days * 86400000L + hours * 3600000L + (hours == 23 ? 59 * 60000L + 59000L : 0);
		return new SimpleDateFormat(StubServer.TIME_FORMAT, Locale.US).format(t);
	}

	// ---------------- 路由 ----------------

	StubServer.Reply get(String path, Map<String, String> q, StubServer srv) {
		String p = path;
		String lower = p.toLowerCase(Locale.ROOT);
		if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif")
				|| p.startsWith("/pic/")) {
			// Every image path, whatever its name or extension, gets the same 64×64 grey PNG
			// labelled image/png, so the client never receives a real picture of a deal, topic,
			// movie or app.
			return new StubServer.Reply(200, "image/png", png);
		}
		if (lower.endsWith(".apk")) {
			// Any .apk path returns a zip with only a README that names the vername from
			// version.xml; it is not an installable Android package.
			return new StubServer.Reply(200, "application/vnd.android.package-archive", apk);
		}
		if (p.endsWith("/mps/cate")) {
			return xml(cate(q, srv));
		}
		if (p.endsWith("/mps/nearby")) {
			return xml(nearby(q, srv));
		}
		if (p.endsWith("/mps/search")) {
			return xml(search(q, srv));
		}
		if (p.endsWith("/mps/suggest")) {
			return xml(suggest(q.getOrDefault("pre", "")));
		}
		if (p.endsWith("/mps/stat")) {
			// Statistics pings only receive result 0, and nothing about the request is recorded.
			return xml(StubServer.result(0));
		}
		String[] s = p.replaceAll("^/+", "").split("/");
		if (s.length >= 2 && s[0].equals("china")) {
			String r = china(s, srv);
			if (r != null) {
				return xml(r);
			}
			if (p.endsWith("about.html")) {
				// The about page text and the service phone number are fixed strings, not read
				// from the data files.
				return html("关于", "<p>团购客户端。每天精选本地团购，吃喝玩乐一网打尽。</p><p>客服电话：400-000-0000</p>");
			}
		}
		if (s.length >= 4 && s[0].equals("cn")) {
			String r = movie(s, srv);
			if (r != null) {
				return xml(r);
			}
		}
		if (p.startsWith("/deal/") && p.endsWith(".html")) {
			Map<String, String> d = deal(p.substring(6, p.length() - 5));
			if (d != null) {
				return html(d.get("name"), "<h2>" + esc(d.get("title")) + "</h2><p>" + esc(d.get("highlights")) + "</p><p>"
						+ esc(d.get("finePrint")) + "</p>");
			}
		}
		if (p.startsWith("/topic/") && p.endsWith(".html")) {
			for (Rec t : topics) {
				if (p.equals("/topic/" + t.get("id") + ".html")) {
					return html(t.get("name"), "<p>" + esc(t.get("brief")) + "</p>");
				}
			}
		}
		if (p.startsWith("/alipay/wap")) {
			// The payment page only echoes dealid and amount from the query. No payment is made,
			// and this method does not change any order.
			return html("支付宝", "<p>订单 " + esc(q.get("dealid")) + " 待支付 " + esc(q.get("amount")) + " 元</p>");
		}
		if (p.equals("/yyw")) {
			// The shake page shows only the rules text from shake.xml.
			return html("摇一摇", "<p>" + esc(shakeCfg.get("rules")) + "</p>");
		}
		return StubServer.Reply.notFound();
	}

	private static StubServer.Reply xml(String s) {
		return s == null ? StubServer.Reply.notFound() : StubServer.Reply.xml(s);
	}

	private static StubServer.Reply html(String title, String body) {
		String h = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body>" + body
				+ "</body></html>";
		return new StubServer.Reply(200, "text/html; charset=UTF-8", h.getBytes(StandardCharsets.UTF_8));
	}

	static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	/** /china/... 下的静态文件；不认识返回 null。 */
	private String china(String[] s, StubServer srv) {
		String last = s[s.length - 1];
		if (s.length == 2) {
			switch (last) {
			case "citylist2.xml":
				return cityList();
			case "coopapps.xml":
				return appList();
			default:
				return null;
			}
		}
		String cc = s[1];
		if (s.length == 3) {
			switch (last) {
			case "categories.xml":
				return categoryList(cc);
			case "home_1.xml":
				return topicList(cc);
			case "hotkey.xml":
				return hotkeys(cc);
			case "mobile_0.xml":
				return mobileList(cc, srv);
			case "dailymsg_1.xml":
				return dailyMsg(cc);
			case "recommend_new.xml":
				return recommend(cc, srv);
			default:
				break;
			}
			// 专题的团购列表：/china/<城市>/<专题id>_<页>.xml（不带页就是第一页）
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.+?)(_(\\d+))?\\.xml").matcher(last);
			if (m.matches()) {
				return topicDeals(cc, m.group(1), m.group(3) == null ? 1 : Integer.parseInt(m.group(3)), srv);
			}
			return null;
		}
		// 单个团购：/china/prm/<pid/10000>/<pid>.xml（"phs" 同样）
		if (s.length == 4 && (s[1].equals("prm") || s[1].equals("phs")) && last.endsWith(".xml")) {
			Rec d = dealById.get(last.substring(0, last.length() - 4));
			return d == null ? null : productDoc(List.of(d), 1, 1, srv);
		}
		return null;
	}

	// ---------------- 城市、分类、专题、热词、应用、每日消息 ----------------

	private String cityList() {
		StringBuilder b = new StringBuilder(HEAD + "<cities>" + el("result", 0));
		for (Rec c : cities) {
			b.append("<city>").append(el("name", c.get("name"))).append(el("code", c.get("code"))).append("</city>");
		}
		return b.append("</cities>").toString();
	}

	/** 城市名或城市代码（搜索请求里带的是去掉“市”的城市名）都认。 */
	String cityCode(String cc) {
		if (cc == null) {
			return "";
		}
		for (Rec c : cities) {
			String n = c.get("name");
			if (c.get("code").equalsIgnoreCase(cc) || n.equals(cc) || (n.endsWith("市") && n.substring(0, n.length() - 1).equals(cc))
					|| (cc.endsWith("市") && cc.substring(0, cc.length() - 1).equals(n))) {
				return c.get("code");
			}
		}
		return cc;
	}

	private List<Rec> cityDeals(String cc) {
		String code = cityCode(cc);
		List<Rec> l = new ArrayList<>();
		for (Rec d : deals) {
			if (code.equals("all") || d.get("city").equals(code)) {
				l.add(d);
			}
		}
		return l;
	}

	private boolean onSale(Rec d) {
		String t = StubServer.now();
		return time(d.a, "start").compareTo(t) <= 0 && time(d.a, "end").compareTo(t) >= 0;
	}

	private String categoryList(String cc) {
		List<Rec> ds = new ArrayList<>();
		for (Rec d : cityDeals(cc)) {
			if (onSale(d)) {
				ds.add(d);
			}
		}
		StringBuilder b = new StringBuilder(HEAD + "<categories>" + el("result", 0));
		for (Rec c : categories) {
			String id = c.get("id");
			b.append("<category1>").append(el("id", id)).append(el("number", countCat(ds, id))).append(el("name", c.get("name")))
					.append(el("code", c.get("code")));
			for (Rec s : c.kids("category2")) {
				b.append("<category2>").append(el("id", s.get("id"))).append(el("number", countCat(ds, s.get("id"))))
						.append(el("name", s.get("name"))).append(el("code", s.get("code"))).append("</category2>");
			}
			b.append("</category1>");
		}
		return b.append("</categories>").toString();
	}

	private static int countCat(List<Rec> ds, String id) {
		int n = 0;
		for (Rec d : ds) {
			if (inCategory(d, id)) {
				n++;
			}
		}
		return n;
	}

	/** pt：all、一级分类 id、二级分类 id，或逗号分隔的几个。 */
	static boolean inCategory(Rec d, String pt) {
		if (pt == null || pt.isEmpty() || pt.equals("all") || pt.equals("0")) {
			return true;
		}
		for (String p : pt.split(",")) {
			p = p.trim();
			if (p.equals("all") || p.equals(d.get("cat")) || p.equals(d.get("sub"))) {
				return true;
			}
		}
		return false;
	}

	private String topicList(String cc) {
		String code = cityCode(cc);
		StringBuilder b = new StringBuilder(HEAD + "<topics>" + el("result", 0));
		for (Rec t : topics) {
			if (!t.get("city").equals(code) && !t.get("city").equals("all")) {
				continue;
			}
			b.append(topicXml(t, code));
		}
		return b.append("</topics>").toString();
	}

	private String topicXml(Rec t, String code) {
		String type = t.get("type");
		String url;
		if (type.startsWith("1")) {
			url = "http://mp.groupbuy.example/china/" + code + "/" + t.get("id") + ".xml";
		} else if (type.startsWith("2")) {
			url = "http://m.groupbuy.example/topic/" + t.get("id") + ".html";
		} else {
			url = t.get("url");
		}
		String target = t.get("target");
		if (type.equals("33") && dealById.containsKey(target)) {
			target = durl(dealById.get(target));
		}
		return "<topic>" + el("id", t.get("id")) + el("name", t.get("name")) + el("img", "http://media.dealsapp.example/pic/topic_"
				+ t.get("id") + ".jpg") + el("surl", "http://mps.groupbuy.example/mps/stat?tid=" + t.get("id")) + el("type", type)
				+ el("target", target) + el("url", url) + "</topic>";
	}

	private String hotkeys(String cc) {
		String code = cityCode(cc);
		StringBuilder b = new StringBuilder(HEAD + "<hotkeys>" + el("result", 0));
		for (Rec h : hotwords) {
			if (h.get("city").equals(code) || h.get("city").equals("all")) {
				b.append(el("hot", h.get("word")));
			}
		}
		return b.append("</hotkeys>").toString();
	}

	private String suggest(String pre) {
		List<String> words = new ArrayList<>();
		if (!pre.trim().isEmpty()) {
			String p = pre.trim();
			for (Rec h : hotwords) {
				addWord(words, h.get("word"), p);
			}
			for (Rec d : deals) {
				addWord(words, d.get("name"), p);
			}
			for (Rec h : hotwords) {
				if (h.get("word").contains(p) && !words.contains(h.get("word"))) {
					words.add(h.get("word"));
				}
			}
		}
		StringBuilder b = new StringBuilder(HEAD + "<suggest>" + el("result", 0));
		for (int i = 0; i < words.size() && i < 10; i++) {
			b.append(el("w", words.get(i)));
		}
		return b.append("</suggest>").toString();
	}

	private static void addWord(List<String> words, String w, String pre) {
		if (w.startsWith(pre) && !words.contains(w)) {
			words.add(w);
		}
	}

	private String appList() {
		StringBuilder b = new StringBuilder(HEAD + "<apps>");
		for (Rec a : apps) {
			b.append("<app>").append(el("name", a.get("name"))).append(el("ver", a.get("ver"))).append(el("size", a.get("size")))
					.append(el("img", "http://media.dealsapp.example/pic/app_" + a.get("id") + ".png"))
					.append(el("durl", "http://media.dealsapp.example/apps/" + a.get("id") + ".apk")).append(el("brief", a.get("brief")))
					.append(el("intro", a.get("intro"))).append("</app>");
		}
		return b.append("</apps>").toString();
	}

	private String dailyMsg(String cc) {
		String code = cityCode(cc);
		StringBuilder b = new StringBuilder(HEAD + "<dailymsg>" + el("result", 0));
		for (Rec m : dailymsgs) {
			if (m.get("city").equals(code) || m.get("city").equals("all")) {
				String val = m.get("val");
				if (m.get("type").equals("4") && val.isEmpty()) {
					val = versionCfg.get("vercode");
				}
				b.append("<remind>").append(el("id", m.get("id"))).append(el("type", m.get("type"))).append(el("val", val))
						.append(el("alert", m.get("alert"))).append("</remind>");
			}
		}
		return b.append("</dailymsg>").toString();
	}

	// ---------------- 团购列表 ----------------

	/** st：1/-1 默认（销量从高到低），2 价格从低到高，-2 价格从高到低，3/-3 最新发布（搜索发 3，首页发 -3），4 折扣从低到高，-4 折扣从高到低。 */
	private Comparator<Rec> sorter(int st, StubServer srv) {
		Comparator<Rec> bySold = Comparator.comparingInt(d -> -srv.sold(d.a));
		switch (st) {
		case 2: return Comparator.comparingDouble((Rec d) -> dnum(d.get("priceOff"))).thenComparing(bySold);
		case -2: return Comparator.comparingDouble((Rec d) -> -dnum(d.get("priceOff"))).thenComparing(bySold);
		case 3:
		case -3: return Comparator.comparing((Rec d) -> time(d.a, "start")).reversed().thenComparing(bySold);
		case 4: return Comparator.comparingDouble(Catalog::discount).thenComparing(bySold);
		case -4: return Comparator.comparingDouble((Rec d) -> -discount(d)).thenComparing(bySold);
		default: return bySold;
		}
	}

	static double discount(Rec d) {
		double p = dnum(d.get("price"));
		return p <= 0 ? 10 : Math.round(dnum(d.get("priceOff")) / p * 100) / 10.0;
	}

	private static int pages(int total, int per) {
		return per <= 0 ? 0 : (total + per - 1) / per;
	}

	private String cate(Map<String, String> q, StubServer srv) {
		String cc = q.getOrDefault("cc", "");
		String pt = q.getOrDefault("pt", "all");
		int st = num(q.getOrDefault("st", "-1"));
		int ffst = Math.max(0, num(q.getOrDefault("ffst", "0")));
		int mnt = num(q.getOrDefault("mnt", "15"));
		if (mnt <= 0) {
			mnt = 15;
		}
		List<Rec> l = new ArrayList<>();
		synchronized (srv) {
			for (Rec d : cityDeals(cc)) {
				if (onSale(d) && inCategory(d, pt)) {
					l.add(d);
				}
			}
			l.sort(sorter(st, srv));
			return simpleDoc(l, ffst, mnt, srv);
		}
	}

	private String search(Map<String, String> q, StubServer srv) {
		String kw = q.getOrDefault("kw", "").trim();
		String cc = q.getOrDefault("cc", "");
		int st = num(q.getOrDefault("st", "-1"));
		int ffst = Math.max(0, num(q.getOrDefault("ffst", "0")));
		int mnt = num(q.getOrDefault("mnt", "15"));
		if (mnt <= 0) {
			mnt = 15;
		}
		List<Rec> l = new ArrayList<>();
		synchronized (srv) {
			if (!kw.isEmpty()) {
				for (Rec d : cityDeals(cc)) {
					if (onSale(d) && matches(d, kw)) {
						l.add(d);
					}
				}
			}
			l.sort(sorter(st, srv));
			if (l.isEmpty()) {
				return HEAD + "<search>" + el("result", 1) + el("total", 0) + el("cuttotal", 0) + "</search>";
			}
			return simpleDoc(l, ffst, mnt, srv);
		}
	}

	private boolean matches(Rec d, String kw) {
		for (String w : kw.split("\\s+")) {
			if (!(d.get("name").contains(w) || d.get("title").contains(w) || d.get("district").contains(w) || catName(d).contains(w))) {
				return false;
			}
		}
		return true;
	}

	private String catName(Rec d) {
		StringBuilder b = new StringBuilder();
		for (Rec c : categories) {
			if (c.get("id").equals(d.get("cat"))) {
				b.append(c.get("name"));
			}
			for (Rec s : c.kids("category2")) {
				if (s.get("id").equals(d.get("sub"))) {
					b.append(s.get("name"));
				}
			}
		}
		return b.toString();
	}

	/** 两点间距离（米）。 */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double r = 6371000;
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.asin(Math.sqrt(a));
	}

	/** 附近：按分店离 (lati, longi) 的距离由近到远，每个分店带它的团购。 */
	private String nearby(Map<String, String> q, StubServer srv) {
		String cc = q.getOrDefault("cc", "");
		String pt = q.getOrDefault("pt", "all");
		int ffst = Math.max(0, num(q.getOrDefault("ffst", "0")));
		int mnt = num(q.getOrDefault("mnt", "15"));
		if (mnt <= 0) {
			mnt = 15;
		}
		double lat = dnum(q.getOrDefault("lati", "0")), lon = dnum(q.getOrDefault("longi", "0"));
		double radius = dnum(shakeCfg.getOrDefault("nearbyradius", "30000"));
		List<Object[]> branches = new ArrayList<>(); // {距离, 分店, 团购}
		synchronized (srv) {
			for (Rec d : cityDeals(cc)) {
				if (!onSale(d) || !inCategory(d, pt)) {
					continue;
				}
				for (Rec br : d.kids("branch")) {
					if (br.get("lat").isEmpty()) {
						continue;
					}
					double dist = distance(lat, lon, dnum(br.get("lat")), dnum(br.get("lon")));
					if (dist <= radius) {
						branches.add(new Object[] { dist, br, d });
					}
				}
			}
			branches.sort(Comparator.comparingDouble(o -> (Double) o[0]));
			int total = branches.size();
			StringBuilder b = new StringBuilder(HEAD + "<nearby>");
			b.append(el("result", total == 0 ? 1 : 0)).append(el("total", total))
					.append(el("cuttotal", pages(total, mnt))).append(el("curpage", ffst / mnt + 1));
			for (int i = ffst; i < total && i < ffst + mnt; i++) {
				Rec br = (Rec) branches.get(i)[1];
				Rec d = (Rec) branches.get(i)[2];
				b.append("<branch>").append(el("name", br.get("name"))).append(el("lat", br.get("lat"))).append(el("lon", br.get("lon")))
						.append(el("producttype", d.get("cat"))).append(simpleXml(d, srv, br)).append("</branch>");
			}
			return b.append("</nearby>").toString();
		}
	}

	private String mobileList(String cc, StubServer srv) {
		List<Rec> l = new ArrayList<>();
		synchronized (srv) {
			for (Rec d : cityDeals(cc)) {
				if (onSale(d) && "1".equals(d.get("mobile"))) {
					l.add(d);
				}
			}
			return productDoc(l, 1, 1, srv);
		}
	}

	private String recommend(String cc, StubServer srv) {
		List<Rec> l = new ArrayList<>();
		synchronized (srv) {
			for (Rec d : cityDeals(cc)) {
				if (onSale(d)) {
					l.add(d);
				}
			}
			l.sort(sorter(-1, srv));
			return productDoc(l.subList(0, Math.min(5, l.size())), 1, 1, srv);
		}
	}

	/** 专题的团购，每页 per（数据里的 perpage，默认 10）条。 */
	private String topicDeals(String cc, String id, int page, StubServer srv) {
		Rec t = null;
		for (Rec x : topics) {
			if (x.get("id").equals(id)) {
				t = x;
			}
		}
		if (t == null) {
			return null;
		}
		int per = num(t.get("perpage"));
		if (per <= 0) {
			per = 10;
		}
		List<Rec> l = new ArrayList<>();
		synchronized (srv) {
			for (String pid : t.get("deals").split(",")) {
				Rec d = dealById.get(pid.trim());
				if (d != null && onSale(d)) {
					l.add(d);
				}
			}
			int from = (Math.max(page, 1) - 1) * per;
			return productDoc(from >= l.size() ? List.of() : l.subList(from, Math.min(l.size(), from + per)), Math.max(page, 1),
					pages(l.size(), per), srv);
		}
	}

	// ---------------- 团购的两种写法：列表项（SimpleProduct）和完整团购（Product） ----------------

	String durl(Rec d) {
		int pid = num(d.get("pid"));
		return "http://mp.groupbuy.example/china/prm/" + (pid / 10000) + "/" + pid + ".xml";
	}

	static String img(Rec d, String kind) {
		return "http://media.dealsapp.example/pic/" + d.get("pid") + "_" + kind + ".jpg";
	}

	private String simpleDoc(List<Rec> l, int ffst, int mnt, StubServer srv) {
		StringBuilder b = new StringBuilder(HEAD + "<products>");
		b.append(el("result", 0)).append(el("total", l.size())).append(el("cuttotal", pages(l.size(), mnt)))
				.append(el("curpage", ffst / mnt + 1));
		for (int i = ffst; i < l.size() && i < ffst + mnt; i++) {
			b.append(simpleXml(l.get(i), srv, null));
		}
		return b.append("</products>").toString();
	}

	String simpleXml(Rec d, StubServer srv, Rec branch) {
		Rec br = branch;
		if (br == null && !d.kids("branch").isEmpty()) {
			br = d.kids("branch").get(0);
		}
		boolean hasSub = !d.kids("sub").isEmpty();
		StringBuilder b = new StringBuilder("<product>");
		b.append(el("pid", d.get("pid"))).append(el("name", d.get("name"))).append(el("title", d.get("title")))
				.append(el("price", d.get("price"))).append(el("priceoff", d.get("priceOff")))
				.append(el("currentdealcount", srv.sold(d.a))).append(el("flag", soldOut(d, srv) ? "1" : "0"))
				.append(el("district", d.get("district"))).append(el("starttime", time(d.a, "start")))
				.append(el("endtime", time(d.a, "end"))).append(el("sevenrefundallowed", d.get("seven")))
				.append(el("expirerefundallowed", d.get("expire"))).append(el("wsdimg", img(d, "s")))
				.append(el("lat", br == null ? "" : br.get("lat"))).append(el("lon", br == null ? "" : br.get("lon")))
				.append(el("hassub", hasSub ? "0" : "1")).append(el("durl", durl(d)))
				.append(el("surl", "http://mps.groupbuy.example/mps/stat?pid=" + d.get("pid")));
		return b.append("</product>").toString();
	}

	boolean soldOut(Rec d, StubServer srv) {
		int stock = num(d.get("stock"));
		return "1".equals(d.get("flag")) || (stock > 0 && srv.soldExtra.getOrDefault(d.get("pid"), 0) >= stock);
	}

	String productDoc(List<Rec> l, int page, int cuttotal, StubServer srv) {
		StringBuilder b = new StringBuilder(HEAD + "<promotions>");
		b.append(el("result", 0)).append(el("curpage", page)).append(el("cuttotal", cuttotal)).append(el("total", l.size()));
		for (Rec d : l) {
			b.append(productXml(d, srv));
		}
		return b.append("</promotions>").toString();
	}

	String productXml(Rec d, StubServer srv) {
		return "<promotion>" + productFields(d, srv, true) + "</promotion>";
	}

	/** XML2Product 读的 promotion 子元素；子团购（subpromotion）里是同样的子元素，只是不再嵌套子团购。 */
	private String productFields(Rec d, StubServer srv, boolean withSubs) {
		StringBuilder b = new StringBuilder();
		b.append(el("id", d.get("pid"))).append(el("name", d.get("name"))).append(el("multipagetitle", d.get("title")))
				.append(el("displayshortname", d.get("short"))).append(el("type", d.get("type")))
				.append(el("typecode", num(d.get("type")))).append(el("surl", "http://mps.groupbuy.example/mps/stat?pid=" + d.get("pid")))
				.append(el("durl", durl(d))).append(el("price", d.get("price"))).append(el("priceoff", d.get("priceOff")))
				.append(el("discount", discount(d))).append(el("cut", money(dnum(d.get("price")) - dnum(d.get("priceOff")))))
				.append(el("currentdealcount", srv.sold(d.a))).append(el("dealsuccessnum", d.get("min")))
				.append(el("flag", soldOut(d, srv) ? "1" : "0")).append(el("district", d.get("district")))
				.append(el("starttime", time(d.a, "start"))).append(el("endtime", time(d.a, "end")))
				.append(el("closetime", time(d.a, "end"))).append(el("dealendtime", time(d.a, "close")))
				.append(el("issk", d.get("sk"))).append(el("sktime", time(d.a, "skTime"))).append(el("skprefix", d.get("skPrefix")))
				.append(el("descurl", "http://m.groupbuy.example/deal/" + d.get("pid") + ".html"))
				.append(el("highlights", d.get("highlights"))).append(el("fineprint", d.get("finePrint")))
				.append(el("wcmimg", img(d, "m"))).append(el("wmnimg", img(d, "n"))).append(el("wsdimg", img(d, "s")))
				.append(el("promotionurl", "http://m.groupbuy.example/deal/" + d.get("pid") + ".html"))
				.append(el("sevenrefundallowed", d.get("seven"))).append(el("expirerefundallowed", d.get("expire")))
				.append(el("hassub", d.kids("sub").isEmpty() ? "1" : "0")).append(el("ismobile", d.get("mobile")))
				.append(el("needdelivery", d.get("needDelivery"))).append(el("extralabel", d.get("extraLabel")))
				.append(el("extracharge", d.get("extraCharge"))).append(el("extrachargelabel", d.get("extraChargeLabel")))
				.append(el("extrafreecount", d.get("extraFreeCount"))).append(el("perdeallimit", d.get("perDealLimit")))
				.append(el("lowerlimit", d.get("lowerLimit"))).append(el("allowsplit", d.get("allowSplit")))
				.append(el("restrictlevel", d.get("restrictlevel")));
		b.append("<retailer>").append(el("name", d.get("retailer")));
		for (Rec br : d.kids("branch")) {
			b.append("<branch>").append(el("name", br.get("name"))).append(el("siteurl", br.get("site")))
					.append(el("tel", br.get("tel"))).append(el("address", br.get("addr"))).append(el("lat", br.get("lat")))
					.append(el("lon", br.get("lon"))).append("</branch>");
		}
		b.append("</retailer>");
		for (Rec p : d.kids("property")) {
			b.append("<property>").append(el("attrid", p.get("id"))).append(el("showlabel", p.get("label")));
			for (Rec o : p.kids("option")) {
				b.append("<option>").append(el("optionid", o.get("id"))).append(el("optionvalue", o.get("value"))).append("</option>");
			}
			b.append("</property>");
		}
		for (Rec s : d.kids("stock")) {
			int left = num(s.get("count"));
			if (left >= 0) {
				left = Math.max(0, left - srv.soldExtra.getOrDefault(d.get("pid") + "#" + s.get("ids"), 0));
			}
			b.append("<stock>").append(el("stockids", s.get("ids"))).append(el("stockcount", left))
					.append(el("flag", s.get("flag"))).append(el("expiretime", time(s.a, "expire"))).append("</stock>");
		}
		if (!d.kids("extra").isEmpty()) {
			b.append("<extra>").append(el("text", d.get("extraLabel")));
			for (Rec o : d.kids("extra")) {
				b.append("<extraoption>").append(el("name", o.get("name"))).append(el("value", o.get("value")))
						.append(el("limit", o.get("limit"))).append(el("current", o.get("current"))).append("</extraoption>");
			}
			b.append("</extra>");
		}
		if (withSubs) {
			for (Rec s : d.kids("sub")) {
				b.append("<subpromotion>").append(productFields(s, srv, false)).append("</subpromotion>");
			}
		}
		return b.toString();
	}

	/** getdeallist 的一项：订单/券和它的团购。 */
	String ticketXml(StubServer.Order o, StubServer srv) {
		Rec d = dealById.get(o.pid);
		StringBuilder b = new StringBuilder("<deal>");
		b.append(el("dealid", o.id)).append(el("ordertime", o.orderTime)).append(el("paytime", o.payTime))
				.append(el("dealnum", o.count)).append(el("totalprice", String.format(Locale.US, "%.2f", o.total))).append(el("expname", o.expName))
				.append(el("expid", o.expId)).append(el("trace", o.trace)).append(el("deliveraddress", o.address))
				.append(el("delivertime", o.deliveryTime)).append(el("username", o.userName)).append(el("userphone", o.userPhone))
				.append(el("isfreeze", o.isFreeze)).append("<codes>");
		for (String c : o.codes) {
			b.append(el("code", c));
		}
		b.append("</codes>");
		if (d != null) {
			b.append(productXml(d, srv));
		}
		return b.append("</deal>").toString();
	}

	// ---------------- 电影 ----------------

	private String movie(String[] s, StubServer srv) {
		String cc = cityCode(s[1]);
		String kind = s[2];
		String last = s[s.length - 1];
		if (kind.equals("movie")) {
			if (s.length == 4 && last.equals("all_0.xml")) {
				return movieList(cc, null);
			}
			if (s.length == 5 && last.equals("cinemas_0.xml")) {
				return cinemaList(cc, s[3], srv);
			}
			if (s.length == 4 && last.endsWith(".xml")) {
				Rec m = movieById(last.substring(0, last.length() - 4));
				return m == null ? null : HEAD + "<movies>" + el("result", 0) + movieXml(m) + "</movies>";
			}
		} else if (kind.equals("cinema")) {
			if (s.length == 4 && last.equals("all_0.xml")) {
				return cinemaList(cc, null, srv);
			}
			if (s.length == 5 && last.equals("movies_0.xml")) {
				return movieList(cc, s[3]);
			}
			if (s.length == 4 && last.endsWith(".xml")) {
				return cinemaDesc(cc, last.substring(0, last.length() - 4), srv);
			}
		}
		return null;
	}

	private Rec movieById(String id) {
		for (Rec m : movies) {
			if (m.get("id").equals(id)) {
				return m;
			}
		}
		return null;
	}

	private String day(int offset) {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(day0 + offset * 86400000L);
	}

	private String movieXml(Rec m) {
		return "<movie>" + el("mid", m.get("id")) + el("name", m.get("name")) + el("img", "http://media.dealsapp.example/pic/movie_"
				+ m.get("id") + ".jpg") + el("showdate", m.get("showdate")) + el("star", m.get("star")) + el("director", m.get("director"))
				+ el("type", m.get("type")) + el("duration", m.get("duration")) + el("intro", m.get("intro")) + "</movie>";
	}

	/** 排期（XML2Cinema）：schedule 里每天一个 day，同一天的场次按版本（2d/3d/iMax）各一个 show。 */
	private String scheduleXml(List<Rec> shows) {
		Map<String, Map<String, String>> days = new java.util.TreeMap<>();
		for (Rec sh : shows) {
			days.computeIfAbsent(day(num(sh.get("day"))), k -> new LinkedHashMap<>()).merge(sh.get("type"), sh.get("times"),
					(x, y) -> x + "," + y);
		}
		StringBuilder b = new StringBuilder("<schedule>");
		for (Map.Entry<String, Map<String, String>> e : days.entrySet()) {
			b.append("<day>").append(el("date", e.getKey()));
			for (Map.Entry<String, String> t : e.getValue().entrySet()) {
				b.append("<show>").append(el("type", t.getKey())).append(el("tlist", t.getValue())).append("</show>");
			}
			b.append("</day>");
		}
		return b.append("</schedule>").toString();
	}

	/** 某城的影片（XML2Movie）；给了影院就是这家影院在放的影片。 */
	private String movieList(String cc, String cid) {
		StringBuilder b = new StringBuilder(HEAD + "<movies>" + el("result", 0));
		for (Rec m : movies) {
			List<Rec> shows = new ArrayList<>();
			for (Rec c : cinemas) {
				if (!c.get("city").equals(cc) || (cid != null && !c.get("cid").equals(cid))) {
					continue;
				}
				for (Rec sh : c.kids("show")) {
					if (sh.get("movie").equals(m.get("id"))) {
						shows.add(sh);
					}
				}
			}
			if (shows.isEmpty()) {
				continue;
			}
			b.append(movieXml(m));
		}
		return b.append("</movies>").toString();
	}

	private String cinemaXml(Rec c, String body) {
		return "<cinema>" + el("cid", c.get("cid")) + el("name", c.get("name")) + el("addr", c.get("addr")) + el("geo", c.get("geo"))
				+ el("tel", c.get("tel")) + el("img", "http://media.dealsapp.example/pic/cinema_" + c.get("cid") + ".jpg") + body
				+ "</cinema>";
	}

	/** 某城的影院；给了影片就是放这部影片的影院，带排期。 */
	private String cinemaList(String cc, String mid, StubServer srv) {
		StringBuilder b = new StringBuilder(HEAD + "<cinemas>" + el("result", 0));
		for (Rec c : cinemas) {
			if (!c.get("city").equals(cc)) {
				continue;
			}
			if (mid == null) {
				b.append(cinemaXml(c, ""));
				continue;
			}
			List<Rec> shows = new ArrayList<>();
			for (Rec sh : c.kids("show")) {
				if (sh.get("movie").equals(mid)) {
					shows.add(sh);
				}
			}
			if (!shows.isEmpty()) {
				b.append(cinemaXml(c, scheduleXml(shows)));
			}
		}
		return b.append("</cinemas>").toString();
	}

	/** 影院详情（XML2CinemaDesc 读 cinema 里的 cid/name/addr/geo/tel/img，跳过 promotion）以及它的团购。 */
	private String cinemaDesc(String cc, String cid, StubServer srv) {
		for (Rec c : cinemas) {
			if (c.get("cid").equals(cid) && c.get("city").equals(cc)) {
				StringBuilder b = new StringBuilder(HEAD + "<cinemadesc>" + el("result", 0) + cinemaXml(c, ""));
				synchronized (srv) {
					for (String pid : c.get("deals").split(",")) {
						Rec d = dealById.get(pid.trim());
						if (d != null) {
							b.append(productXml(d, srv));
						}
					}
				}
				return b.append("</cinemadesc>").toString();
			}
		}
		return null;
	}

	// ---------------- 占位图与安装包 ----------------

	private static byte[] placeholderPng() {
		try {
			BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 64; y++) {
				for (int x = 0; x < 64; x++) {
					// 0xCCCCCC fills every pixel with one light grey, so the image has no content
					// beyond its size.
					im.setRGB(x, y, 0xCCCCCC);
				}
			}
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ImageIO.write(im, "png", bo);
			return bo.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private byte[] smallApk() {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(bo)) {
				z.putNextEntry(new ZipEntry("README.txt"));
				z.write(("新版本 " + versionCfg.get("vername") + " 的占位安装包\n").getBytes(StandardCharsets.UTF_8));
				z.closeEntry();
			}
			return bo.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
