/*
 * Mutable state for the current user and device. It holds the chosen city, the GPS city name, a
 * location, phone and connection details, an account object, and a short list of recently chosen
 * cities. Several fields have two accessor pairs that share one field:
 * getGSPCityName/getGspCityName, getRecentCity/getCityRecent and getAccount/getUserAccount.
 */
package com.ixvilor.group.mine.domain;

import android.location.Location;

import java.util.LinkedList;

public class UserInfo {
	private String gspCityName = "";
	
	/**
	 * Starts as an empty Location tagged with that provider string, so getLocation returns a
	 * non-null object before any fix arrives.
	 */
	private Location location = new Location("beijing");
	
	private City city = null;
	
	private String IMEI = "";
	private String mobileType = "";
	private String mobileNumber = "";
	private String mobileOs = "";
	private String mobileSdk = "";
	private String connType = "";
	
	private String operator = "";
    
    private LinkedList<City> cityRecent = new LinkedList<City>();
	
	private UserAccount userAccount = new UserAccount();

    public String getGSPCityName() {
		return gspCityName;
	}

    public void setGSPCityName(String cityName) {
		this.gspCityName = cityName;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public City getCity() {
		return city;
	}

	public void setCity(City city) {
		this.city = city;
	}

    public String getIMEI() {
        return IMEI;
    }

    public void setIMEI(String IMEI) {
        this.IMEI = IMEI;
    }

    public String getMobileType() {
        return mobileType;
    }

    public void setMobileType(String mobileType) {
        this.mobileType = mobileType;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getMobileOs() {
        return mobileOs;
    }

    public void setMobileOs(String mobileOs) {
        this.mobileOs = mobileOs;
    }

    public String getMobileSdk() {
        return mobileSdk;
    }

    public void setMobileSdk(String mobileSdk) {
        this.mobileSdk = mobileSdk;
    }

    public String getConnType() {
        return connType;
    }

    public void setConnType(String connType) {
        this.connType = connType;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }
    
    public LinkedList<City> getRecentCity() {
		return cityRecent;
	}

	/**
	 * Keeps at most two recent cities, newest first, and matches cities by name. getCity() must be
	 * non-null here, because it is read after the list gains an entry. A name already in the list
	 * returns at once, and the order stays as it is.
	 */
	public void setRecentCity(City city) {
		// 已在最近城市列表中则不再添加
		for (int i=0; i<cityRecent.size(); i++)
		{
			if (cityRecent.get(i).getName().equals(city.getName()))
				return;
		}
		
		// The new city is added before the current-city check, so a city with the same name as the
		// current one is added and then removed at once. For example, with [A, B] and current city
		// D, adding D leaves [A, B].
		cityRecent.addFirst(city);
		
		// 去掉和当前城市同名的城市
		for (int i=0; i<cityRecent.size(); i++)
		{
			if (cityRecent.get(i).getName().equals(getCity().getName()))
			{
				cityRecent.remove(i);
				break;
			}
		}
		
		// Trims from the oldest end. For example, [A, B] with current city C, adding D gives [D,
		// A, B] and then [D, A].
		while (cityRecent.size() > 2)
			cityRecent.removeLast();
	}
	
	public UserAccount getAccount() {
		return userAccount;
	}

	public String getGspCityName() {
		return gspCityName;
	}

	public void setGspCityName(String gspCityName) {
		this.gspCityName = gspCityName;
	}

	public LinkedList<City> getCityRecent() {
		return cityRecent;
	}

	public void setCityRecent(LinkedList<City> cityRecent) {
		this.cityRecent = cityRecent;
	}

	public UserAccount getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(UserAccount userAccount) {
		this.userAccount = userAccount;
	}
}
