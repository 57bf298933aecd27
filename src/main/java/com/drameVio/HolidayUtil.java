/*
 * Answers two calendar questions for the play limits: whether now lies in the 8:00–22:00 play
 * window, and whether today is in a fixed holiday list. The static block fills both lists once,
 * and the single instance keeps a Calendar that isPlayGameTime refreshes on each call.
 */
package com.drameVio;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class HolidayUtil {
	private static HolidayUtil instance;

	private String tag = "HolidayUtil";

	private Calendar calendar;

	private static ArrayList<String> holidays = new ArrayList<String>(); //法定节假日
	private static ArrayList<String> workdays = new ArrayList<String>(); //补班

	static{
		initHolidays();
		initWorkdays();
	}

	public static HolidayUtil getInstance(){
		if(instance == null){
			instance = new HolidayUtil();
		}
		return instance;
	}

	private HolidayUtil(){
		calendar = Calendar.getInstance();
	}
	/**
	 * Dates are yyyy-MM-dd strings, matched against the formatted current date.
	 */
	private static void initHolidays(){
		holidays.add("2020-04-04");
		holidays.add("2020-04-05");
		holidays.add("2020-04-06");

		holidays.add("2020-05-01");
		holidays.add("2020-05-02");
		holidays.add("2020-05-03");
		holidays.add("2020-05-04");
		holidays.add("2020-05-05");

		holidays.add("2020-06-25");
		holidays.add("2020-06-26");
		holidays.add("2020-06-27");

		holidays.add("2020-10-01");
		holidays.add("2020-10-02");
		holidays.add("2020-10-03");
		holidays.add("2020-10-04");
		holidays.add("2020-10-05");
		holidays.add("2020-10-06");
		holidays.add("2020-10-07");
		holidays.add("2020-10-08");
	}

	private static void initWorkdays(){
		workdays.add("2020-04-26");
		workdays.add("2020-05-09");
		workdays.add("2020-06-28");
		workdays.add("2020-09-27");
		workdays.add("2020-10-10");
	}

	/**
	 * Returns true only when today's date string is in holidays; every other path returns false.
	 */
	public boolean todayIsHoliday(){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date(System.currentTimeMillis());
		String strDate = simpleDateFormat.format(date);
		Log.d(tag, "date=" + strDate);
		if(holidays.contains(strDate)){ //节假日
			return true;
		} else {
			//周六周日补班
			int day = calendar.get(Calendar.DAY_OF_WEEK);
			if((day == Calendar.SUNDAY || day == Calendar.SATURDAY)){
				if(workdays.contains(strDate)){
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Hours use the device's local time zone; from 22:00 to 7:59 is outside play time.
	 */
	public boolean isPlayGameTime(){
		calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		Log.d(tag, "hour=" + hour);
		if(hour>=8 && hour<22){ //22点至8点为未成年人不允许游戏时间
			return true;
		}
		return false;
	}
}
