package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 团购客户端的替代后台：应用把它当作 HTTP 代理（http.proxyHost/http.proxyPort），
 * 它按路径回答，不管主机名。会话、账号、订单等状态都在内存里；团购、城市、分类等来自 data 目录。
 *
 * 启动：java -cp target/classes stubserver.StubServer 18080
 * 数据目录默认 stubs/server/data（相对工作目录），可用 -Dstubserver.data=... 改。
 */
public class StubServer {

	public static final String DATA_PROPERTY = "stubserver.data";

	static final byte[] IV = { 0x12, 0x34, 0x56, 0x78, (byte) 0x90, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF };

	private final HttpServer http;
	final Catalog catalog;
	final SecureRandom random = new SecureRandom();

	// ---------------- 内存状态 ----------------
	final Map<String, Session> sessions = new LinkedHashMap<>();
	final Map<String, Account> accounts = new LinkedHashMap<>(); // 以用户名为键
	final Map<String, Order> orders = new LinkedHashMap<>();     // 以订单号为键
	final List<Map<String, String>> feedbacks = new ArrayList<>();
	final List<Map<String, String>> bugReports = new ArrayList<>();
	final List<String> smsLog = new ArrayList<>();
	final List<String> commandLog = new ArrayList<>();
	final Map<String, Integer> soldExtra = new LinkedHashMap<>(); // pid -> 本服务卖出的份数
	int nextUid = 10001;
	long nextOrderId = 880001;
	long nextAddrId = 1;

	static class Session {
		String sid;
		String city = "";
		String cityCode = "";
		String lat = "";
		String lon = "";
		Account account;
		/** scope -> {手机号, 验证码} */
		final Map<String, String[]> codes = new LinkedHashMap<>();
		final List<Map<String, String>> feedback = new ArrayList<>();
	}

	static class Account {
		int uid;
		String name = "";
		String mail = "";
		String password = "";
		String token = "";
		double balance;
		String realName = "";
		String phone = "";
		String bindMobile = "0";
		String city = "";
		final List<Address> addresses = new ArrayList<>();
		final List<Coupon> coupons = new ArrayList<>();
		/** usersrc -> 绑定（puid, token, secret, expires_in 毫秒） */
		final Map<String, Map<String, String>> bindings = new LinkedHashMap<>();
		final Map<String, Integer> shakes = new LinkedHashMap<>(); // 日期 -> 次数
		boolean shakeWon;
	}

	static class Address {
		String id = "", name = "", phone = "", province = "", city = "", district = "", detail = "", postcode = "";
		boolean isDefault;

		String oneLine() {
			return name + "，" + phone + "，" + province + "，" + city + "，" + district + "，" + detail + "，" + postcode;
		}
	}

	static class Coupon {
		String code = "";
		double value;
		double lowerLimit;
		String start = "";
		String end = "";
		String note = "";
		String pid = ""; // 空 = 所有团购可用
		int status;      // 0 未用，1 已用
	}

	static class Order {
		String id;
		int uid;
		String pid;
		int count;
		double unitPrice;
		double total;
		double balanceUsed;
		double couponValue;
		String couponCode = "";
		double remain;
		boolean paid;
		String payTime = "";
		String orderTime;
		String address = "";
		String deliveryTime = "0";
		String userName = "";
		String userPhone = "";
		String extra = "";
		String isFreeze = "0"; // 0 正常，1 退款中，2 已退款
		final List<String> codes = new ArrayList<>();
		String expName = "", expId = "", trace = "";
		String payMethod = "";
		String stockKey;
	}

	// ---------------- 启动与停止 ----------------

	private StubServer(int port, Catalog catalog) throws IOException {
		this.catalog = catalog;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	/** 在给定端口启动（0 = 任取空闲端口）。 */
	public static StubServer start(int port) throws IOException {
		String dir = System.getProperty(DATA_PROPERTY, "stubs/server/data");
		return new StubServer(port, new Catalog(dir));
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		StubServer s = start(port);
		System.out.println("StubServer listening on 127.0.0.1:" + s.port() + " (use it as the app's HTTP proxy)");
	}

	// ---------------- 给测试用的公开方法 ----------------

	/** 最近一次发给这个手机号的验证码，没有则为 null。 */
	public synchronized String lastSmsCode(String phone) {
		for (int i = smsLog.size() - 1; i >= 0; i--) {
			String[] p = smsLog.get(i).split(":", 2);
			if (p[0].equals(phone)) {
				return p[1];
			}
		}
		return null;
	}

	/** 发过的短信，每条 "手机号:验证码"，按时间先后。 */
	public synchronized List<String> smsMessages() {
		return new ArrayList<>(smsLog);
	}

	/** 设置一笔订单的支付状态（支付宝那边的结果只由测试自己设定）。 */
	public synchronized boolean setPaid(String dealId, boolean paid) {
		Order o = orders.get(dealId);
		if (o == null) {
			return false;
		}
		o.paid = paid;
		o.payTime = paid ? now() : "";
		if (paid) {
			o.payMethod = "alipay";
			issueCodes(o);
		}
		return true;
	}

	/** 收到的会话命令（cmd），按时间先后。 */
	public synchronized List<String> commands() {
		return new ArrayList<>(commandLog);
	}

	public synchronized List<Map<String, String>> feedbacks() {
		return new ArrayList<>(feedbacks);
	}

	public synchronized List<Map<String, String>> bugReports() {
		return new ArrayList<>(bugReports);
	}

	/** 账号的绑定（usersrc -> 字段），账号不存在则为 null。 */
	public synchronized Map<String, Map<String, String>> bindings(String userName) {
		Account a = findAccount(userName);
		return a == null ? null : new LinkedHashMap<>(a.bindings);
	}

	/** 新建账号（测试准备数据用），返回 uid；已存在则返回原 uid。 */
	public synchronized int createAccount(String name, String password, double balance) {
		Account a = findAccount(name);
		if (a == null) {
			a = newAccount(name, name.contains("@") ? name : "", password, "");
		}
		a.balance = balance;
		return a.uid;
	}

	public synchronized boolean setBalance(String userName, double balance) {
		Account a = findAccount(userName);
		if (a == null) {
			return false;
		}
		a.balance = balance;
		return true;
	}

	public synchronized double balance(String userName) {
		Account a = findAccount(userName);
		return a == null ? -1 : a.balance;
	}

	/** 绑定手机（测试准备数据用）。 */
	public synchronized boolean setBoundMobile(String userName, String phone) {
		Account a = findAccount(userName);
		if (a == null) {
			return false;
		}
		a.phone = phone;
		a.bindMobile = "1";
		return true;
	}

	/** 给账号发一张优惠券；days 为有效天数（负数表示已过期）。 */
	public synchronized String addCoupon(String userName, double value, double lowerLimit, int days, String note) {
		Account a = findAccount(userName);
		if (a == null) {
			return null;
		}
		Coupon c = newCoupon(value, lowerLimit, days, note);
		a.coupons.add(c);
		return c.code;
	}

	/** 账号的订单号，按下单先后。 */
	public synchronized List<String> orderIds(String userName) {
		Account a = findAccount(userName);
		List<String> ids = new ArrayList<>();
		if (a != null) {
			for (Order o : orders.values()) {
				if (o.uid == a.uid) {
					ids.add(o.id);
				}
			}
		}
		return ids;
	}

	/** 订单状态摘要：paid、remain、isfreeze、count、pid、total。 */
	public synchronized Map<String, String> order(String dealId) {
		Order o = orders.get(dealId);
		if (o == null) {
			return null;
		}
		Map<String, String> m = new LinkedHashMap<>();
		m.put("pid", o.pid);
		m.put("count", String.valueOf(o.count));
		m.put("total", money(o.total));
		m.put("remain", money(o.remain));
		m.put("paid", o.paid ? "1" : "0");
		m.put("isfreeze", o.isFreeze);
		m.put("address", o.address);
		return m;
	}

	/** 账号地址摘要，每个 "id|姓名|默认(1/0)"。 */
	public synchronized List<String> addresses(String userName) {
		Account a = findAccount(userName);
		List<String> l = new ArrayList<>();
		if (a != null) {
			for (Address ad : a.addresses) {
				l.add(ad.id + "|" + ad.name + "|" + (ad.isDefault ? "1" : "0"));
			}
		}
		return l;
	}

	public synchronized String boundMobile(String userName) {
		Account a = findAccount(userName);
		return a == null || !"1".equals(a.bindMobile) ? null : a.phone;
	}

	// ---------------- HTTP ----------------

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path == null || path.isEmpty()) {
				path = "/";
			}
			byte[] body = readAll(ex.getRequestBody());
			Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
			Reply r;
			int i = path.indexOf("/httpsession/");
			if (i >= 0) {
				r = session(path.substring(i + "/httpsession/".length()), q.get("sign"), body);
			} else if (path.endsWith("/mps/bugrpt")) {
				r = bugrpt(new String(body, StandardCharsets.UTF_8));
			} else if (path.endsWith("/mps/mpServlet")) {
				r = mpServlet(q.get("sign"), body);
			} else {
				r = catalog.get(path, q, this);
			}
			send(ex, r);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, new Reply(500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8)));
		}
	}

	static class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply xml(String xml) {
			return new Reply(200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
		}

		static Reply notFound() {
			return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, Reply r) throws IOException {
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(r.body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) {
			bo.write(b, 0, n);
		}
		return bo.toByteArray();
	}

	static Map<String, String> parseQuery(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw == null) {
			return m;
		}
		for (String part : raw.split("&")) {
			int eq = part.indexOf('=');
			String k = eq < 0 ? part : part.substring(0, eq);
			String v = eq < 0 ? "" : part.substring(eq + 1);
			m.put(decode(k), decode(v));
		}
		return m;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	// ---------------- 信封：Base64(DES/CBC/PKCS5Padding)，密钥 = sign[7,13) + "mz" ----------------

	static String decrypt(String sign, byte[] body) throws Exception {
		String key = sign.substring(7, 13) + "mz";
		byte[] data = Base64.getMimeDecoder().decode(new String(body, StandardCharsets.US_ASCII).trim());
		Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.US_ASCII))),
				new IvParameterSpec(IV));
		return new String(c.doFinal(data), StandardCharsets.UTF_8);
	}

	/** 同一信封的加密（测试或手工试用时可用）。 */
	public static String encrypt(String sign, String xml) throws Exception {
		String key = sign.substring(7, 13) + "mz";
		Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.US_ASCII))),
				new IvParameterSpec(IV));
		return Base64.getEncoder().encodeToString(c.doFinal(xml.getBytes(StandardCharsets.UTF_8)));
	}

	// ---------------- 请求 XML 的取值（按子元素名，去掉 CDATA） ----------------

	static String tag(String xml, String name) {
		if (xml == null) {
			return "";
		}
		Matcher m = Pattern.compile("<" + name + "(\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		if (!m.find()) {
			return "";
		}
		String v = m.group(2);
		// 内容整个是 CDATA（bind 的 content 由 "<![CDATA" + "[{...}]" + "]>" 拼成，也落在这里）
		Matcher c = Pattern.compile("^\\s*<!\\[CDATA\\[(.*)\\]\\]>\\s*$", Pattern.DOTALL).matcher(v);
		if (c.find()) {
			return c.group(1);
		}
		return v.trim();
	}

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder b = new StringBuilder(s.length());
		for (char ch : s.toCharArray()) {
			switch (ch) {
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '&': b.append("&amp;"); break;
			case '"': b.append("&quot;"); break;
			default: b.append(ch);
			}
		}
		return b.toString();
	}

	static String el(String name, Object value) {
		return "<" + name + ">" + esc(value == null ? "" : String.valueOf(value)) + "</" + name + ">";
	}

	static String money(double v) {
		v = Math.round(v * 100) / 100.0;
		if (v == Math.rint(v)) {
			return String.valueOf((long) v);
		}
		return String.valueOf(v);
	}

	static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	static String now() {
		return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date());
	}

	static String today() {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	static String result(int code, String... more) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
		b.append(el("result", code));
		for (String m : more) {
			b.append(m);
		}
		return b.append("</response>").toString();
	}

	// ---------------- 会话命令 ----------------

	private Reply session(String cmd, String sign, byte[] body) {
		String xml;
		try {
			xml = decrypt(sign, body);
		} catch (Exception e) {
			return Reply.xml(result(-11001, el("resultcontent", "签名或加密错误")));
		}
		synchronized (this) {
			commandLog.add(cmd);
			return Reply.xml(command(cmd, xml));
		}
	}

	private String command(String cmd, String xml) {
		if (cmd.equals("alogin")) {
			return alogin(xml);
		}
		if (cmd.equals("vercheck")) {
			return vercheck(xml);
		}
		Session s = sessions.get(tag(xml, "sid"));
		if (s == null) {
			return result(-10205, el("resultcontent", "会话已过期"));
		}
		switch (cmd) {
		case "alogout":
			sessions.remove(s.sid);
			return result(0);
		case "act":
			s.city = tag(xml, "city");
			s.lat = tag(xml, "latitude");
			s.lon = tag(xml, "longitude");
			return result(0);
		case "synchtime":
			return result(0, el("svrtime", System.currentTimeMillis() / 1000));
		case "login":
			return login(s, xml);
		case "loginbind":
			return loginBind(s, xml);
		case "register":
			return register(s, xml);
		case "logout":
			return logout(s, xml);
		case "changecity":
			s.cityCode = tag(xml, "city");
			if (s.account != null) {
				s.account.city = s.cityCode;
			}
			return result(0);
		case "feedback":
			return feedback(s, xml);
		case "getbind":
			return getbind(s);
		case "bind":
			return bind(s, xml);
		case "sdcode":
			return sendCode(s, xml);
		case "chcode":
			return checkCode(s, xml);
		case "bcphone":
			return bindPhone(s, xml);
		case "shake":
			return shake(s, xml);
		case "getpinfo":
			return pinfo(xml);
		default:
			break;
		}
		// 以下命令要带有效 token
		Account a = accountByToken(tag(xml, "token"));
		if (a == null) {
			return result(-11008, el("resultcontent", "登录已失效，请重新登录"));
		}
		switch (cmd) {
		case "makedeal":
			return makeDeal(s, a, xml);
		case "canceldeal":
			return cancelDeal(a, xml);
		case "upaystatus":
			return payStatus(a, xml);
		case "getdeallist":
			return dealList(a, xml);
		case "getcoupon":
			return couponList(a, xml);
		case "checkcoupon":
			return checkCoupon(a, xml);
		case "getaddr":
			return addressList(a);
		case "addaddr":
			return addAddress(a, xml);
		case "modaddr":
			return modAddress(a, xml);
		case "deladdr":
			return delAddress(a, xml);
		case "setaddrdf":
			return setDefaultAddress(a, xml);
		default:
			return result(-11002, el("resultcontent", "未知命令 " + cmd));
		}
	}

	private String alogin(String xml) {
		Session s = new Session();
		do {
			s.sid = String.valueOf(100000000 + random.nextInt(900000000));
		} while (sessions.containsKey(s.sid));
		s.city = tag(xml, "city");
		s.cityCode = tag(xml, "cityselected");
		s.lat = tag(xml, "latitude");
		s.lon = tag(xml, "longitude");
		sessions.put(s.sid, s);
		return result(0, el("sid", s.sid), el("svrtime", System.currentTimeMillis() / 1000));
	}

	private String vercheck(String xml) {
		int ver;
		try {
			ver = Integer.parseInt(tag(xml, "mappver"));
		} catch (NumberFormatException e) {
			ver = 0;
		}
		Map<String, String> v = catalog.version();
		int newest = Integer.parseInt(v.get("vercode"));
		if (ver >= newest) {
			return result(0, el("vercode", ""));
		}
		return result(0, el("vercode", newest), el("vername", v.get("vername")), el("dlurl", v.get("dlurl")),
				el("changelog", v.get("changelog")));
	}

	Account findAccount(String name) {
		if (name == null) {
			return null;
		}
		Account a = accounts.get(name);
		if (a != null) {
			return a;
		}
		for (Account x : accounts.values()) {
			if (name.equalsIgnoreCase(x.mail) && !x.mail.isEmpty()) {
				return x;
			}
		}
		return null;
	}

	Account accountByToken(String token) {
		if (token == null || token.isEmpty()) {
			return null;
		}
		for (Account a : accounts.values()) {
			if (token.equals(a.token)) {
				return a;
			}
		}
		return null;
	}

	private Account newAccount(String name, String mail, String password, String city) {
		Account a = new Account();
		a.uid = nextUid++;
		a.name = name;
		a.mail = mail;
		a.password = password;
		a.city = city;
		accounts.put(name, a);
		return a;
	}

	private String newToken() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 32; i++) {
			b.append("0123456789abcdef".charAt(random.nextInt(16)));
		}
		return b.toString();
	}

	/** 登录、注册成功时的账号信息（NetAgent 在整篇里按标签名找；不要出现别的 phone/default）。 */
	private String accountXml(Account a, String mailTag) {
		StringBuilder b = new StringBuilder();
		b.append(el("token", a.token)).append(el("balance", money(a.balance))).append(el("realname", a.realName))
				.append(el("username", a.name)).append(el("phone", a.phone)).append(el(mailTag, a.mail))
				.append(el("uid", a.uid)).append(el("bindmobile", a.bindMobile));
		b.append("<addrs>");
		for (Address ad : a.addresses) {
			b.append(el("addr", ad.oneLine())).append(el("default", ad.isDefault ? "1" : "0"));
		}
		b.append("</addrs>");
		return b.toString();
	}

	private String login(Session s, String xml) {
		Account a = findAccount(tag(xml, "uname"));
		if (a == null || !a.password.equals(tag(xml, "pwd"))) {
			return result(-11004, el("resultcontent", "用户名或密码错误"));
		}
		if (a.token.isEmpty()) {
			a.token = newToken();
		}
		s.account = a;
		return result(0, accountXml(a, "email"));
	}

	private String loginBind(Session s, String xml) {
		String src = tag(xml, "src");
		String puid = tag(xml, "puid");
		if (src.isEmpty() || puid.isEmpty()) {
			return result(-11002, el("resultcontent", "参数错误"));
		}
		String name = src + "_" + puid;
		Account a = findAccount(name);
		if (a == null) {
			a = newAccount(name, "", "", tag(xml, "city"));
			a.realName = tag(xml, "disname");
		}
		Map<String, String> b = new LinkedHashMap<>();
		b.put("puid", puid);
		b.put("displayname", tag(xml, "disname"));
		b.put("token", tag(xml, "oauth_token"));
		b.put("secret", tag(xml, "oauth_token_secret"));
		b.put("expires_in", String.valueOf(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
		a.bindings.put(src, b);
		if (a.token.isEmpty()) {
			a.token = newToken();
		}
		s.account = a;
		return result(0, accountXml(a, "email"));
	}

	private String register(Session s, String xml) {
		String mail = tag(xml, "mail");
		String pwd = tag(xml, "pwd");
		if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || pwd.isEmpty()) {
			return result(-11002, el("resultcontent", "邮箱或密码格式不正确"));
		}
		if (findAccount(mail) != null) {
			return result(-11005, el("resultcontent", "该邮箱已注册"));
		}
		Account a = newAccount(mail, mail, pwd, tag(xml, "city"));
		a.token = newToken();
		s.account = a;
		return result(0, accountXml(a, "mail"));
	}

	private String logout(Session s, String xml) {
		Account a = accountByToken(tag(xml, "token"));
		if (a != null) {
			a.token = "";
			for (Session x : sessions.values()) {
				if (x.account == a) {
					x.account = null;
				}
			}
		}
		return result(0);
	}

	private String feedback(Session s, String xml) {
		String content = tag(xml, "content");
		if (content.trim().isEmpty()) {
			return result(-11002, el("resultcontent", "内容为空"));
		}
		Map<String, String> f = new LinkedHashMap<>();
		f.put("sid", s.sid);
		f.put("imei", tag(xml, "imei"));
		f.put("uid", tag(xml, "uid"));
		f.put("content", content);
		f.put("contact", tag(xml, "contact"));
		f.put("celltype", tag(xml, "celltype"));
		f.put("time", now());
		feedbacks.add(f);
		s.feedback.add(f);
		return result(0);
	}

	private Reply bugrpt(String xml) {
		Map<String, String> f = new LinkedHashMap<>();
		for (String k : new String[] { "uid", "mapptype", "mappver", "imei", "celltype", "wantype", "operator", "bug" }) {
			f.put(k, tag(xml, k));
		}
		f.put("time", now());
		synchronized (this) {
			bugReports.add(f);
		}
		return Reply.xml(result(0));
	}

	/** 图片服务（cmd 1 列表、cmd 4 评论），签名用 PIC_KEY；这里没有用户上传的照片。 */
	private Reply mpServlet(String sign, byte[] body) {
		String xml;
		try {
			xml = decrypt(sign, body);
		} catch (Exception e) {
			return Reply.xml(result(-11001));
		}
		String cmd = tag(xml, "cmd");
		if (cmd.equals("4")) {
			synchronized (this) {
				Map<String, String> f = new LinkedHashMap<>();
				f.put("pid", tag(xml, "pid"));
				f.put("writer", tag(xml, "writer"));
				f.put("content", tag(xml, "content"));
				f.put("time", now());
				feedbacks.add(f);
			}
			return Reply.xml(result(0));
		}
		return Reply.xml(result(0, el("total", 0), "<list></list>"));
	}

	// ---------------- 绑定 ----------------

	private String getbind(Session s) {
		StringBuilder b = new StringBuilder("<binds>");
		if (s.account != null) {
			for (Map.Entry<String, Map<String, String>> e : s.account.bindings.entrySet()) {
				Map<String, String> v = e.getValue();
				b.append("<bind>").append(el("usersrc", e.getKey())).append(el("puid", v.get("puid")))
						.append(el("displayname", v.getOrDefault("displayname", ""))).append(el("authtoken", v.get("token")))
						.append(el("authtokensecret", v.get("secret"))).append(el("expires_in", v.get("expires_in"))).append("</bind>");
			}
		}
		b.append("</binds>");
		return result(s.account == null ? -11008 : 0, b.toString());
	}

	private String bind(Session s, String xml) {
		if (s.account == null) {
			return result(-11008, el("resultcontent", "请先登录"));
		}
		String bind = tag(xml, "bind");
		String src = tag(bind, "usersrc");
		String puid = tag(bind, "puid");
		if (src.isEmpty()) {
			return result(-11002, el("resultcontent", "参数错误"));
		}
		if ("1".equals(tag(xml, "opt"))) {
			if (s.account.bindings.remove(src) == null) {
				return result(-11002, el("resultcontent", "没有该绑定"));
			}
			return result(0);
		}
		String content = tag(bind, "content");
		Map<String, String> v = new LinkedHashMap<>();
		v.put("puid", puid);
		v.put("token", json(content, "oauth_token"));
		v.put("secret", json(content, "oauth_token_secret"));
		String exp = json(content, "oauth_expires_in");
		long ms;
		try {
			ms = Long.parseLong(exp.trim()); // 客户端送来的已是到期的绝对时间（毫秒）
		} catch (NumberFormatException e) {
			ms = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
		}
		v.put("expires_in", String.valueOf(ms));
		if (v.get("token").isEmpty()) {
			return result(-11002, el("resultcontent", "授权信息为空"));
		}
		s.account.bindings.put(src, v);
		return result(0);
	}

	static String json(String s, String key) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(s);
		if (!m.find()) {
			return "";
		}
		return m.group(2) != null ? m.group(2) : m.group(3);
	}

	// ---------------- 短信验证码与手机绑定 ----------------

	static boolean isMobile(String p) {
		return p != null && p.matches("1[3-9]\\d{9}");
	}

	private String sendCode(Session s, String xml) {
		String phone = tag(xml, "cellphone");
		String scope = tag(xml, "scope");
		if (!isMobile(phone)) {
			return result(-10213, el("resultcontent", "手机号码格式不正确"));
		}
		if (scope.equals("mobile-pay")) {
			if (s.account == null || !"1".equals(s.account.bindMobile) || !phone.equals(s.account.phone)) {
				return result(-10215, el("resultcontent", "请先绑定手机"));
			}
		}
		String code = String.format("%06d", random.nextInt(1000000));
		s.codes.put(scope, new String[] { phone, code });
		smsLog.add(phone + ":" + code);
		System.out.println("SMS to " + phone + ": " + code);
		return result(0, el("resultcontent", "验证码已发送"));
	}

	private boolean codeOk(Session s, String scope, String code) {
		String[] c = s.codes.get(scope);
		return c != null && c[1].equals(code);
	}

	private String checkCode(Session s, String xml) {
		if (!codeOk(s, tag(xml, "scope"), tag(xml, "code"))) {
			return result(-10214, el("resultcontent", "验证码错误"));
		}
		return result(0, el("resultcontent", ""));
	}

	private String bindPhone(Session s, String xml) {
		if (s.account == null) {
			return result(-11008, el("resultcontent", "请先登录"));
		}
		String phone = tag(xml, "cellphone");
		String code = tag(xml, "code");
		boolean change = "1".equals(tag(xml, "opt"));
		if (!isMobile(phone)) {
			return result(-10213, el("resultcontent", "手机号码格式不正确"));
		}
		String[] c = s.codes.get("mobile-bind");
		if (c == null || !c[1].equals(code) || (!change && !c[0].equals(phone))) {
			return result(-10214, el("resultcontent", "验证码错误"));
		}
		if (!change && "1".equals(s.account.bindMobile)) {
			return result(-10216, el("resultcontent", "已绑定手机，请使用修改绑定"));
		}
		for (Account o : accounts.values()) {
			if (o != s.account && "1".equals(o.bindMobile) && phone.equals(o.phone)) {
				return result(-10217, el("resultcontent", "该手机号已被其他账号绑定"));
			}
		}
		s.account.phone = phone;
		s.account.bindMobile = "1";
		s.codes.remove("mobile-bind");
		return result(0, el("resultcontent", "绑定成功"));
	}

	// ---------------- 摇一摇 ----------------

	private String shake(Session s, String xml) {
		Map<String, String> cfg = catalog.shake();
		StringBuilder b = new StringBuilder();
		if (s.account == null) {
			return result(0, shakeXml("3", cfg.get("needlogin"), null));
		}
		if (!"1".equals(cfg.get("active"))) {
			return result(0, shakeXml("4", cfg.get("inactive"), null));
		}
		Account a = s.account;
		String day = today();
		int n = a.shakes.getOrDefault(day, 0);
		int limit = Integer.parseInt(cfg.get("limit"));
		if (n >= limit) {
			return result(0, shakeXml("2", cfg.get("nochance"), null));
		}
		a.shakes.put(day, n + 1);
		int stock = Integer.parseInt(cfg.get("stock"));
		double scale;
		try {
			scale = Double.parseDouble(tag(xml, "scale"));
		} catch (NumberFormatException e) {
			scale = 0;
		}
		if (!a.shakeWon && stock > 0 && scale > 0) {
			cfg.put("stock", String.valueOf(stock - 1));
			a.shakeWon = true;
			Coupon c = newCoupon(Double.parseDouble(cfg.get("value")), Double.parseDouble(cfg.get("lowerlimit")),
					Integer.parseInt(cfg.get("days")), cfg.get("note"));
			a.coupons.add(c);
			return result(0, shakeXml("1", cfg.get("win"), c));
		}
		b.append(shakeXml("0", cfg.get("nothing"), null));
		return result(0, b.toString());
	}

	private String shakeXml(String ssult, String rdsc, Coupon c) {
		Map<String, String> cfg = catalog.shake();
		return el("resultcontent", "") + "<shake>" + el("ssult", ssult) + el("img", c == null ? "" : cfg.get("img"))
				+ el("hurl", cfg.get("hurl")) + el("trickurl", cfg.get("trickurl")) + el("couponcode", c == null ? "" : c.code)
				+ el("note", c == null ? "" : c.note) + el("rdsc", rdsc) + "</shake>";
	}

	// ---------------- 团购实时数据 ----------------

	int sold(Map<String, String> deal) {
		return Catalog.num(deal.get("sold")) + soldExtra.getOrDefault(deal.get("pid"), 0);
	}

	private String pinfo(String xml) {
		Map<String, String> d = catalog.deal(tag(xml, "pid"));
		if (d == null) {
			return result(-10701, el("resultcontent", "团购不存在"));
		}
		return result(0, el("pid", d.get("pid")), el("currentdealcount", sold(d)));
	}

	// ---------------- 下单、取消、支付状态、订单列表 ----------------

	private Coupon newCoupon(double value, double lowerLimit, int days, String note) {
		Coupon c = new Coupon();
		c.code = "Q" + (100000 + random.nextInt(900000));
		c.value = value;
		c.lowerLimit = lowerLimit;
		long dayMs = 24L * 3600 * 1000;
		SimpleDateFormat f = new SimpleDateFormat(TIME_FORMAT, Locale.US);
		long t = System.currentTimeMillis();
		if (days >= 0) {
			c.start = f.format(new Date(t - dayMs));
			c.end = f.format(new Date(t + days * dayMs));
		} else {
			c.start = f.format(new Date(t + (days - 10) * dayMs));
			c.end = f.format(new Date(t + days * dayMs));
		}
		c.note = note;
		return c;
	}

	private Coupon findCoupon(Account a, String code) {
		for (Coupon c : a.coupons) {
			if (c.code.equalsIgnoreCase(code)) {
				return c;
			}
		}
		return null;
	}

	/** 0 可用；否则是 makedeal / checkcoupon 的错误码。 */
	private int couponRule(Coupon c, Map<String, String> deal, double total) {
		if (c == null || c.status != 0) {
			return -10800;
		}
		String t = now();
		if (t.compareTo(c.start) < 0 || t.compareTo(c.end) > 0) {
			return -10800;
		}
		if (!c.pid.isEmpty() && deal != null && !c.pid.equals(deal.get("pid"))) {
			return -10802;
		}
		if (total < c.lowerLimit || c.value > total) {
			return -10801;
		}
		return 0;
	}

	private String checkCoupon(Account a, String xml) {
		Coupon c = findCoupon(a, tag(xml, "couponcode"));
		Map<String, String> d = catalog.deal(tag(xml, "promotionid"));
		if (d == null) {
			return result(-10701);
		}
		int n = Catalog.num(tag(xml, "dealnum"));
		int r = couponRule(c, d, Catalog.dnum(d.get("priceOff")) * Math.max(n, 1));
		if (r != 0) {
			return result(r);
		}
		return result(0, "<list>" + couponXml(c) + "</list>");
	}

	private String couponXml(Coupon c) {
		return "<couponinfo>" + el("couponcode", c.code) + el("value", money(c.value)) + el("status", c.status)
				+ el("starttime", c.start) + el("endtime", c.end) + el("note", c.note) + el("lowerlimit", money(c.lowerLimit))
				+ "</couponinfo>";
	}

	private String couponList(Account a, String xml) {
		int[] sl = startLimit(tag(xml, "startlimit"));
		List<Coupon> usable = new ArrayList<>();
		String t = now();
		for (Coupon c : a.coupons) {
			if (c.status == 0 && t.compareTo(c.end) <= 0) {
				usable.add(c);
			}
		}
		StringBuilder b = new StringBuilder("<list>");
		for (int i = sl[0]; i < usable.size() && i < sl[0] + sl[1]; i++) {
			b.append(couponXml(usable.get(i)));
		}
		b.append("</list>");
		return result(0, el("total", usable.size()), b.toString());
	}

	static int[] startLimit(String s) {
		int start = 0, limit = 20;
		String[] p = s.split(",");
		try {
			start = Integer.parseInt(p[0].trim());
			limit = Integer.parseInt(p[1].trim());
		} catch (Exception e) {
		}
		return new int[] { start, limit };
	}

	private int boughtBy(Account a, String pid) {
		int n = 0;
		for (Order o : orders.values()) {
			if (o.uid == a.uid && o.pid.equals(pid) && !"2".equals(o.isFreeze)) {
				n += o.count;
			}
		}
		return n;
	}

	private String makeDeal(Session s, Account a, String xml) {
		Map<String, String> d = catalog.deal(tag(xml, "promotionid"));
		if (d == null) {
			return result(-10701);
		}
		String t = now();
		if (t.compareTo(catalog.time(d, "start")) < 0) {
			return result(-10713);
		}
		if (t.compareTo(catalog.time(d, "end")) > 0 || "1".equals(d.get("flag"))) {
			return result(-10702);
		}
		int count = Catalog.num(tag(xml, "dealnum"));
		int lower = Math.max(1, Catalog.num(d.get("lowerLimit")));
		int per = Catalog.num(d.get("perDealLimit"));
		int stock = Catalog.num(d.get("stock"));
		if (count < lower) {
			return result(-10704);
		}
		if (per > 0 && count + boughtBy(a, d.get("pid")) > per) {
			return result(-10703);
		}
		int left = stock - soldExtra.getOrDefault(d.get("pid"), 0);
		if (stock > 0 && count > left) {
			return result(-10703);
		}
		// 选了属性（orderextraids）的团购按属性组合的库存卖
		String stockKey = null;
		Catalog.Rec rec = catalog.dealById.get(d.get("pid"));
		if (!rec.kids("stock").isEmpty()) {
			String ids = tag(xml, "orderextraids");
			for (Catalog.Rec st : rec.kids("stock")) {
				if (st.get("ids").equals(ids)) {
					stockKey = d.get("pid") + "#" + ids;
					int cnt = Catalog.num(st.get("count"));
					if ("0".equals(st.get("flag")) || (cnt >= 0 && count > cnt - soldExtra.getOrDefault(stockKey, 0))) {
						return result(-10703);
					}
				}
			}
			if (stockKey == null) {
				return result(-10704);
			}
		}
		boolean delivery = "1".equals(d.get("needDelivery"));
		String address = tag(xml, "address");
		if (address.contains("<name>")) {
			address = tag(address, "name") + "，" + tag(address, "phone") + "，" + tag(address, "province") + "，"
					+ tag(address, "city") + "，" + tag(address, "district") + "，" + tag(address, "detail") + "，" + tag(address, "postcode");
		}
		if (delivery && address.trim().isEmpty()) {
			return result(-10704);
		}
		String phone = tag(xml, "phone");
		if (!isMobile(phone) || tag(xml, "customername").isEmpty()) {
			return result(-10704);
		}
		double unit = Catalog.dnum(d.get("priceOff"));
		double total = unit * count;
		if (delivery) {
			double charge = Catalog.dnum(d.get("extraCharge"));
			int free = Catalog.num(d.get("extraFreeCount"));
			if (free <= 0 || count < free) {
				total += charge;
			}
		}
		Coupon c = null;
		String code = tag(xml, "couponcode");
		if (!code.isEmpty() && !code.equals("null")) {
			c = findCoupon(a, code);
			int r = couponRule(c, d, total);
			if (r != 0) {
				return result(r);
			}
		}
		double useBalance = Catalog.dnum(tag(xml, "discount"));
		if (useBalance < 0) {
			return result(-10704);
		}
		if (useBalance > 0) {
			if (!codeOk(s, "mobile-pay", tag(xml, "code"))) {
				return result(-10214);
			}
			if (useBalance > a.balance + 1e-9) {
				return result(-10706);
			}
		}
		double couponValue = c == null ? 0 : c.value;
		if (useBalance > total - couponValue + 1e-9) {
			useBalance = Math.max(0, total - couponValue);
		}
		Order o = new Order();
		o.id = String.valueOf(nextOrderId++);
		o.uid = a.uid;
		o.pid = d.get("pid");
		o.count = count;
		o.unitPrice = unit;
		o.total = total;
		o.balanceUsed = useBalance;
		o.couponValue = couponValue;
		o.couponCode = c == null ? "" : c.code;
		o.remain = Math.max(0, Math.round((total - couponValue - useBalance) * 100) / 100.0);
		o.orderTime = t;
		o.address = address;
		o.deliveryTime = String.valueOf(Catalog.num(tag(xml, "deliverytime")));
		o.userName = tag(xml, "customername");
		o.userPhone = phone;
		o.extra = tag(xml, "extravalue");
		a.balance = Math.round((a.balance - useBalance) * 100) / 100.0;
		if (c != null) {
			c.status = 1;
		}
		s.codes.remove("mobile-pay");
		if (o.remain == 0) {
			o.paid = true;
			o.payTime = t;
			o.payMethod = "balance";
			issueCodes(o);
		}
		orders.put(o.id, o);
		soldExtra.merge(o.pid, count, Integer::sum);
		if (stockKey != null) {
			o.stockKey = stockKey;
			soldExtra.merge(stockKey, count, Integer::sum);
		}
		String alipay = tag(xml, "alipaytype");
		StringBuilder b = new StringBuilder();
		b.append(el("dealid", o.id)).append(el("remain", money(o.remain))).append(el("balance", money(a.balance)))
				.append(el("dealseq", "S" + o.id));
		if (o.remain > 0) {
			if ("1".equals(alipay)) {
				b.append(el("alipaynotifyurl", "http://api.dealsapp.example/alipay/notify"));
			} else {
				b.append(el("alipaywapurl", "http://api.dealsapp.example/alipay/wap?dealid=" + o.id + "&amount=" + money(o.remain)));
			}
		}
		return result(0, b.toString());
	}

	private void issueCodes(Order o) {
		if (!o.codes.isEmpty()) {
			return;
		}
		Map<String, String> d = catalog.deal(o.pid);
		if (d != null && "1".equals(d.get("needDelivery"))) {
			return; // 实物，发货，不发券
		}
		for (int i = 0; i < o.count; i++) {
			o.codes.add(String.valueOf(1000000000L + (long) (random.nextDouble() * 8999999999L)));
		}
	}

	private String cancelDeal(Account a, String xml) {
		Order o = orders.get(tag(xml, "dealid"));
		if (o == null || o.uid != a.uid) {
			return result(-10709);
		}
		if (!"0".equals(o.isFreeze)) {
			return result(-1101);
		}
		double back = o.balanceUsed + (o.paid ? o.remain : 0);
		a.balance = Math.round((a.balance + back) * 100) / 100.0;
		o.isFreeze = "2";
		soldExtra.merge(o.pid, -o.count, Integer::sum);
		if (o.stockKey != null) {
			soldExtra.merge(o.stockKey, -o.count, Integer::sum);
		}
		return result(0, el("balance", money(a.balance)));
	}

	private String payStatus(Account a, String xml) {
		Order o = orders.get(tag(xml, "dealid"));
		if (o == null || o.uid != a.uid) {
			return result(-10709);
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + el("result", o.paid ? "0" : "1") + el("dealid", o.id)
				+ el("paytime", o.payTime) + el("paymethod", o.payMethod) + el("amount", money(o.total))
				+ el("discount", money(o.couponValue)) + "</response>";
	}

	/**
	 * 订单/团购券列表（类型号按 MyIxvilorActivity 的分类）。type：团购券 0 全部，1 未使用，2 已使用（此处没有消费），
	 * 3 已过期；订单 4 未付款，5 已付款。
	 */
	private String dealList(Account a, String xml) {
		int type = Catalog.num(tag(xml, "type"));
		int[] sl = startLimit(tag(xml, "startlimit"));
		List<Order> list = new ArrayList<>();
		for (Order o : orders.values()) {
			if (o.uid != a.uid) {
				continue;
			}
			boolean in;
			switch (type) {
			case 0: in = o.paid; break;
			case 1: in = o.paid && "0".equals(o.isFreeze) && !expired(o); break;
			case 2: in = false; break;
			case 3: in = o.paid && "0".equals(o.isFreeze) && expired(o); break;
			case 4: in = !o.paid && "0".equals(o.isFreeze); break;
			default: in = o.paid;
			}
			if (in) {
				list.add(o);
			}
		}
		Collections.reverse(list);
		StringBuilder b = new StringBuilder();
		for (int i = sl[0]; i < list.size() && i < sl[0] + sl[1]; i++) {
			b.append(catalog.ticketXml(list.get(i), this));
		}
		return result(0, el("total", list.size()), b.toString());
	}

	/** 团购券过了团购的使用截止时间（dealendtime）。 */
	private boolean expired(Order o) {
		Map<String, String> d = catalog.deal(o.pid);
		return d != null && now().compareTo(catalog.time(d, "close")) > 0;
	}

	// ---------------- 地址 ----------------

	private String addressList(Account a) {
		StringBuilder b = new StringBuilder("<addresses>");
		for (Address ad : a.addresses) {
			b.append("<address>").append(el("id", ad.id)).append(el("name", ad.name)).append(el("phone", ad.phone))
					.append(el("province", ad.province)).append(el("city", ad.city)).append(el("district", ad.district))
					.append(el("detail", ad.detail)).append(el("postcode", ad.postcode)).append(el("default", ad.isDefault ? "1" : "0"))
					.append("</address>");
		}
		b.append("</addresses>");
		return result(0, b.toString());
	}

	private String fillAddress(Address ad, String block) {
		ad.name = tag(block, "name");
		ad.phone = tag(block, "phone");
		ad.province = tag(block, "province");
		ad.city = tag(block, "city");
		ad.district = tag(block, "district");
		ad.detail = tag(block, "detail");
		ad.postcode = tag(block, "postcode");
		if (ad.name.isEmpty() || ad.phone.isEmpty() || ad.detail.isEmpty()) {
			return "收货人、电话和详细地址不能为空";
		}
		return null;
	}

	private void makeDefault(Account a, Address ad) {
		for (Address x : a.addresses) {
			x.isDefault = x == ad;
		}
	}

	private String addAddress(Account a, String xml) {
		String block = tag(xml, "address");
		Address ad = new Address();
		String err = fillAddress(ad, block);
		if (err != null) {
			return result(-11002, el("resultcontent", err));
		}
		ad.id = String.valueOf(nextAddrId++);
		a.addresses.add(ad);
		if ("1".equals(tag(block, "default")) || a.addresses.size() == 1) {
			makeDefault(a, ad);
		}
		return result(0, el("id", ad.id));
	}

	private Address findAddress(Account a, String id) {
		for (Address ad : a.addresses) {
			if (ad.id.equals(id)) {
				return ad;
			}
		}
		return null;
	}

	private String modAddress(Account a, String xml) {
		String block = tag(xml, "address");
		Address ad = findAddress(a, tag(block, "id"));
		if (ad == null) {
			return result(-11002, el("resultcontent", "地址不存在"));
		}
		Address n = new Address();
		String err = fillAddress(n, block);
		if (err != null) {
			return result(-11002, el("resultcontent", err));
		}
		fillAddress(ad, block);
		if ("1".equals(tag(block, "default"))) {
			makeDefault(a, ad);
		}
		return result(0, el("addrid", ad.id));
	}

	private String delAddress(Account a, String xml) {
		Address ad = findAddress(a, tag(xml, "addrid"));
		if (ad == null) {
			return result(-11002, el("resultcontent", "地址不存在"));
		}
		a.addresses.remove(ad);
		if (ad.isDefault && !a.addresses.isEmpty()) {
			a.addresses.get(0).isDefault = true;
		}
		return result(0, el("addrid", ad.id));
	}

	private String setDefaultAddress(Account a, String xml) {
		Address ad = findAddress(a, tag(xml, "addrid"));
		if (ad == null) {
			return result(-11002, el("resultcontent", "地址不存在"));
		}
		makeDefault(a, ad);
		return result(0, el("addrid", ad.id));
	}
}
