/*
 * Loads server XML for addresses, nearby branches, topics and categories, and caches raw XML in
 * two stores. One store is SharedPreferences strings; the other is files under the XML cache
 * directory, named by the MD5 of a shortened URL. Network or cached text is parsed into SAX
 * handler objects with Xml.parse or HttpAgent.parse, and most parse failures return null instead
 * of throwing. The near-branch and category downloads write the XML back to the cache only after
 * it parses, so later calls with the cache flag can reuse it. A cached file expires at the end of
 * the calendar day it was written, unless the caller reports no network.
 */
package com.ixvilor.group.mine.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import com.ixvilor.group.IndexActivity;
import com.ixvilor.group.IxvilorApp;
import com.ixvilor.group.mine.domain.Address;
import com.ixvilor.group.mine.domain.Categorie;
import com.ixvilor.group.mine.domain.NearBranch;
import com.ixvilor.group.mine.domain.SimpleProduct;
import com.ixvilor.group.mine.model.Action;
import com.ixvilor.group.mine.model.Constants;
import com.ixvilor.group.mine.parser.XML2Categorie;
import com.ixvilor.group.mine.parser.XML2NearBranch;
import com.ixvilor.group.mine.parser.XML2Obj;
import com.ixvilor.group.mine.parser.XML2Topics;
import com.ixvilor.group.mine.parser.XMl2Address;
import com.ixvilor.group.mine.utils.http.HttpAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.xml.sax.SAXException;

public class InfoLoader {

	/**
	 * Returns null for an empty or null response; a parse exception is only printed, so a partly
	 * filled list can still be returned.
	 */
	public static List<Address> downAddress() {
        String xml = IxvilorApp.app.netAgent.getAddress();
        if (xml != null && xml.length() != 0) {
        	XMl2Address xml2Address = new XMl2Address();
        	try {
        		Xml.parse(xml, xml2Address);
            } catch (Exception e) {
                e.printStackTrace();
            }
            xml2Address.xml = xml;
            return xml2Address.getList();
        }
        return null;
	}
    /**
     * 获取修改地址结果
     */
	public static List<String> modAddress(Address add) {
		return IxvilorApp.app.netAgent.addAddress(add, Action.MOD);
	}
    /**
     * 获取添加地址结果
     */
	public static List<String> addAddress(Address add) {
		return IxvilorApp.app.netAgent.addAddress(add, Action.ADD);
	}
    /**
     * 获取删除地址结果
     */
	public static List<String> delAddress(Address del) {
		return IxvilorApp.app.netAgent.delAddress(del, Action.DEL);
	}

    /**
     * 设置默认地址
     */
	public static List<String> setDefault(Address add){
		// Uses the same delAddress request as deletion, told apart only by Action.SETDEFAULT.
		return IxvilorApp.app.netAgent.delAddress(add, Action.SETDEFAULT);
	}

	/**
	 * 根据过滤条件下载附近商户信息
	 * 
	 * @Description:根据过滤条件下载附近商户信息
	 * 
	 * @param cityCode
	 *            城市代码 type 产品类型 offset 偏移量 count 返回结果的最大数量 lat 纬度
	 *            lon 经度 fromCach 是否从缓存读取
	 * @return 附近商户解析结果
	 */
	public static XML2NearBranch downNearBranchSortList(String cityCode,
			String type, int offset, int count, String lat, String lon,
			boolean fromCach) {

        // When no account is logged on, the request is sent with an empty id parameter.
        String id = "";
        if (IxvilorApp.app.isAccountLogon()) {
            id = String.valueOf(IxvilorApp.app.userInfo.getAccount().getUserId());
        }
        
		String url = String
				.format("http://mps.shop.example/mps/nearby?id=%s&cc=%s&pt=%s&ffst=%d&mnt=%d&lati=%s&longi=%s&cv=1&hs=1",
						id, cityCode, type, offset, count, lat, lon);
        
		Logger.s("-----\ufffd\ufffd\u0221\ufffd\u0731\u07f7\ufffd\ufffd\ufffdurl----" + url);
        
		String xml = "";
		if (fromCach) {
			// The cache key for later pages is cityCode+type+offset, for example "010"+"5"+20
			// gives "010520". The first page uses type+offset, for example "50". The save below
			// must build the same keys.
			if (offset != 0) {
				xml = IxvilorApp.app.loadNearBranchSortList(cityCode + type + offset);
			} else {
				xml = IxvilorApp.app.loadNearBranchSortList(type + offset);
			}
			Logger.s("-----\ufffd\u04fb\ufffd\ufffd\ufffd\ufffd\ufffd\u0225\ufffd\ufffd\ufffd\u0731\u07f7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd----"
					+ xml);
		} else {
			xml = IxvilorApp.downUrl(url, 1, true);
			Logger.s("-----\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0225\ufffd\ufffd\ufffd\u0731\u07f7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd----"
					+ xml);
		}

        XML2NearBranch near = null;
        if (xml != null && xml.length() != 0) {
            near = new XML2NearBranch();
            try {
                Xml.parse(xml, near);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            //添加经纬度
            if (near.getSize() > 0) {
                List<NearBranch> list = near.getNearBranchs();
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        NearBranch nb = list.get(i);                         
                        if (!nb.getLat().equals("") && !nb.getLon().equals("")) {
                            if (nb.getList() != null) {
                                for(SimpleProduct sp:nb.getList()){
                                    sp.setLat(nb.getLat());
                                    sp.setLon(nb.getLon());    
                                    sp.setGeo(nb.getLat() + "," + nb.getLon());
                                }
                            }                           
                        }
                    }
                }
                // The raw XML is attached only when at least one item was parsed.
                near.xml = xml;
            }           
            // Network results are cached even when they hold zero items, as long as they parsed.
            if (!fromCach) {
				if (offset != 0) {
					IxvilorApp.app.saveNearBranchList(cityCode + type + offset, xml);
				} else {
					IxvilorApp.app.saveNearBranchList(type + offset, xml);
				}
			}
            // Only later pages fetched from the network have their keys recorded in
            // Constants.urlList.
            if (offset != 0 && !fromCach) {
				Constants.urlList.add(cityCode + type + offset);
			}
        }
      
        return near;
	}

	/**
	 * Parses into the caller's t in place. A missing key leaves t untouched, and a parse error is
	 * only logged, so a partly filled t can be returned.
	 */
	public static <T extends XML2Obj> T getListFromCache(String fileName,
			String xmlNoteName, T t) {
		if (t == null) {
			throw new NullPointerException();
		}
		Logger.s("------\ufffd\u04fb\ufffd\ufffd\ufffd\ufffd\ufffd\u0225------" + fileName);
		SharedPreferences sharedPreferences = IxvilorApp.app
				.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		String xml = sharedPreferences.getString(xmlNoteName, null);
		if (xml != null) {
			try {
				Xml.parse(xml, t);
			} catch (Exception e) {
				Log.d(fileName + "--------getListFromCache--", e.getMessage()
						+ "");
			}
		}
		return t;
	}
	
	public static void saveXMLToCach(String fileName ,String xmlNoteName, String xml){
		Logger.s("------\ufffd\ufffd\ufffd\ubefa\ufffd\ufffd\ufffd\u0435\ufffd\ufffd\u013c\ufffd\ufffd\ufffd------"
				+ fileName);
		Logger.s("------\ufffd\ufffd\ufffd\ubefa\ufffd\ufffd\ufffd\u0435\ufffd\ufffd\ufffd\ufffd\ufffd------" + xml);
		SharedPreferences mySharedPreferences = IxvilorApp.app.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString(xmlNoteName, xml);
		// commit() writes synchronously and blocks the calling thread until the write finishes.
		editor.commit();
	}
	
	  /** 
     * 从SharePreference取xml并解析
     */
    public static XML2Topics loadTopicsList(String city) {
    	SharedPreferences sharedPreferences= IxvilorApp.app.getSharedPreferences("ixvilor",Context.MODE_PRIVATE); 
    	// A missing key gives "", which fails to parse silently, so an empty handler is returned
    	// rather than null.
    	String xml = sharedPreferences.getString(city + "_topics_list_xml", "");
        XML2Topics xml2Topics = new XML2Topics();
        try {
            Xml.parse(xml, xml2Topics);
        } catch (Exception e) {
            
        } 
        return xml2Topics;
	}
    /**
     * 下载Topics网络请求
     */
	public static XML2Topics downTopicsList(String city) {
    	String url = String.format("http://mp.shop.example/china/%s/home_1.xml",city);
        // Returns null when the download is empty or fails to parse; nothing is cached here.
        String xml = IxvilorApp.downUrl(url, 1, true);
        XML2Topics xml2Topics = null;
        if (xml != null && xml.length() != 0) {
           xml2Topics = new XML2Topics();
            try {
                Xml.parse(xml, xml2Topics);
            } catch (Exception e) {
                return null;
            }
        }
        return xml2Topics;
	}
	
	
	/** 
     * 获取分类列表
     */	
	public List<Categorie> downCategorieList(boolean downFromCach) {
		// Unlike the rest of the class, this is an instance method. The category URL itself is the
		// SharedPreferences key for the cached XML. Downloaded XML is saved only after it parses.
		String url = String.format(
				"http://mp.shop.example/china/%s/categories.xml",
				IxvilorApp.app.getCityCode());
		Logger.s("-----\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdurl----" + url);
		String xml = "";
		if (downFromCach) {
			xml = IxvilorApp.app.loadSharedString(url);
		} else {
			xml = IxvilorApp.downUrl(url, 1, true);
		}

		if (xml != null && xml.length() != 0) {
			XML2Categorie xml2Categorie = new XML2Categorie();
			try {
				Xml.parse(xml, xml2Categorie);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			if (!downFromCach) {
				IxvilorApp.app.saveSharedString(url, xml);
			}
			Logger.s("=\ufffd\ufffd\ufffd\ufffd\ufffd\u0431\ufffdxml2Categorie==" + xml2Categorie.getCategories());
			return xml2Categorie.getCategories();
		}
		return null;

	}

	public static byte[] getBytesFromFile(String root, boolean no_net) {
		File file;
		// Paths already under IxvilorRoot are used as given; any other path is resolved against
		// the cache root.
		if (root.startsWith(IxvilorApp.app.IxvilorRoot)) {
			file = new File(root);
		} else {
			file = new File(IxvilorApp.app.IxvilorCacheRoot + "/" + root);
		}
		byte ret[] = null;
		try {
			if (!file.exists()) {
				return ret;
			}

			long time = file.lastModified();
			// 无网络或缓存未过期时读取文件
			if (no_net || !JudgmentExpired(time)) {
				FileInputStream in = new FileInputStream(file);

				ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) != -1) {
					out.write(b, 0, n);
				}
				in.close();
				out.close();
				ret = out.toByteArray();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			System.gc();
		}
		return ret;
	}
	
	/**
	 * Expired means the file's modification date differs from today's date in the default time
	 * zone. A file written at 23:59 is expired at 00:01 the next day, while one written at 00:01
	 * is still fresh at 23:59 the same day.
	 */
	private static boolean JudgmentExpired(long time) {
		boolean flag = true;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date(time);
		String lastTime = dateFormat.format(date);
		Date date2 = new Date(System.currentTimeMillis());
		String nowTime = dateFormat.format(date2);
		if (lastTime.equals(nowTime)) {
			flag = false;
			Logger.s("---\u00fb\ufffd\u0439\ufffd\u02b1------");
			Logger.s("---lastTime------" + lastTime);
			Logger.s("---nowTime------" + nowTime);
		} else {
			flag = true;
			Logger.s("---\ufffd\ufffd\u02b1\ufffd\ufffd------");
			Logger.s("---lastTime------" + lastTime);
			Logger.s("---nowTime------" + nowTime);
		}
		return flag;
	}

	public static boolean saveIndexXmlToFile(String fileName, byte[] buffer,
			int msg_arg2) {
		// Only for IndexActivity.INDEX is the name shortened. A name without "categories.xml" is
		// cut to start at its first "cc", so "a?id=&cc=1" becomes "cc=1"; without any "cc",
		// nothing is saved. Other msg_arg2 values hash the full name.
		switch (msg_arg2) {
		case IndexActivity.INDEX:
			if (!fileName.contains("categories.xml")) {
				if (fileName.contains("cc")) {
					fileName = fileName.substring(fileName.indexOf("cc"),
							fileName.length());
				} else {
					return false;
				}

			}
			break;
		default:
			break;
		}

		Logger.s("-------\ufffd\ufffdsdka\ufffd\u03fb\ufffd\ufffd\ufffd\ufffd\ufffd\u0775\ufffd\ufffd\u013c\ufffd\ufffd\ufffd----------"
				+ fileName);
		// The MD5 of the possibly shortened name becomes the file name, so a reader must shorten
		// the name the same way to find the file.
		String md5 = IxvilorApp.md5(fileName.getBytes());
		return IxvilorApp.app.saveToFile(IxvilorApp.app.ManzuoxmlRoot + "/" + md5,
				buffer);
	}

	public static <T extends XML2Obj> T loadCachString(String fileName, T t,
			boolean no_net, int msg_arg2) {
    	// Applies the same "cc" shortening as the INDEX case of saveIndexXmlToFile, so both
    	// compute the same MD5 file name.
    	if (!fileName.contains("categories.xml")) {
			if (fileName.contains("cc")) {
				fileName = fileName.substring(fileName.indexOf("cc"),
						fileName.length());
			} else {
				return null;
			}

		}
    	Logger.s("-----\u0225\ufffd\ufffd\ufffd\ufffd\ufffdurl\ufffd\ufffd\ufffd\ufffd---------" + fileName);    	
    	String md5 = IxvilorApp.md5(fileName.getBytes());
    	Logger.s("-----\u0225\ufffd\ufffd\ufffd\ufffdMD5\ufffd\ufffd---------" + md5);
		byte[] xmlBytes = getBytesFromFile(IxvilorApp.app.ManzuoxmlRoot + "/"
				+ md5, no_net);
		// Returns null when the file is missing, when it has expired while the network is up, or
		// when parsing fails; otherwise it returns t, filled in place.
		if (xmlBytes != null) {
			String xml = new String(xmlBytes);
			try {
				HttpAgent.parse(xml, t);
			} catch (SAXException e) {
				Logger.d("---SAXException-\ufffd\ucce3\ufffd\u02f7\ufffd\ufffd\u063f\ufffd---");
				return null;
			}
			Logger.s("----------\ufffd\ufffdsdk\ufffd\ufffd\u0221\ufffd\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\u0773\u0279\ufffd------"
					+ t);
		} else {
			Logger.d("---\ufffd\ufffd\u02b1\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u06b7\ufffd\ufffd\u063f\ufffd----");
			return null;
		}
		return t;
	}
	
    public static <T extends XML2Obj> T loadCachString(String fileName, T t, boolean no_net) {
    	// Same lookup as the four-argument form.
    	if (!fileName.contains("categories.xml")) {
			if (fileName.contains("cc")) {
				fileName = fileName.substring(fileName.indexOf("cc"),
						fileName.length());
			} else {
				return null;
			}

		} 
    	
    	Logger.s("-----\u0225\ufffd\ufffd\ufffd\ufffd\ufffdurl\ufffd\ufffd\ufffd\ufffd---------" + fileName);    	
    	String md5 = IxvilorApp.md5(fileName.getBytes());
    	Logger.s("-----\u0225\ufffd\ufffd\ufffd\ufffdMD5\ufffd\ufffd---------" + md5);
		byte[] xmlBytes = getBytesFromFile(IxvilorApp.app.ManzuoxmlRoot + "/"
				+ md5, no_net);
		if (xmlBytes != null) {
			String xml = new String(xmlBytes);
			try {
				HttpAgent.parse(xml, t);
			} catch (SAXException e) {
				Logger.d("---SAXException-\ufffd\ucce3\ufffd\u02f7\ufffd\ufffd\u063f\ufffd---");
				return null;
			}
			Logger.s("----------\ufffd\ufffdsdk\ufffd\ufffd\u0221\ufffd\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\u0773\u0279\ufffd------"
					+ t);
		} else {
			Logger.d("---\ufffd\ufffd\u02b1\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u06b7\ufffd\ufffd\u063f\ufffd----");
			return null;
		}
		return t;
	}

	public static void deleteXmlCach() {
		File file = new File(IxvilorApp.app.ManzuoxmlRoot);
		File[] listFiles = null;
		// listFiles returns null when the directory is missing; only direct children are deleted.
		if (file != null) {
			listFiles = file.listFiles();
		}
		if (listFiles != null) {
			for (int i = 0; i < listFiles.length; i++) {
				listFiles[i].delete();
			}
		}
	}
	
	public static boolean deleteXmlCach(String url) {
		// Hashes url exactly as given, looks in the XML cache directory first and then the cache
		// root, and returns false if the file exists in neither.
		String md5 = IxvilorApp.md5(url.getBytes());
		Logger.s("-----\u0225\ufffd\ufffd\ufffd\ufffdMD5\ufffd\ufffd---------" + md5);
		File file = new File(IxvilorApp.app.ManzuoxmlRoot, md5);
		if (!file.exists()) {
			file = new File(IxvilorApp.app.IxvilorCacheRoot + "/" + md5);
		}
		return file.delete();
	}
}
