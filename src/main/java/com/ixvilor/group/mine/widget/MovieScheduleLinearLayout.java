/*
 * Builds a movie's showtime grid inside this layout for one chosen day. ShowMovieSchedule first
 * works out how many fixed-width cells fit across the screen, then keeps only the schedule entries
 * whose date falls on the requested day offset and inflates one item for each. Each show type
 * within an entry becomes a block of wrapped lines, and the first line starts with a type label
 * cell. The field cellNum is set at the start of ShowMovieSchedule and decides where lines wrap,
 * so the line-building helpers rely on it being computed first. For today's schedule, times that
 * have already passed are greyed out.
 */
package com.ixvilor.group.mine.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvilor.group.R;
import com.ixvilor.group.mine.domain.MovieSchedule;
import com.ixvilor.group.mine.domain.MovieScheduleInfo;
import com.ixvilor.group.mine.domain.MovieShowTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MovieScheduleLinearLayout extends LinearLayout {
	
	/**
	 * Width of each type or time cell in dp; the line-count calculation adds 2 dp per cell for its
	 * surrounding margins.
	 */
	private float cellWidth = 65;
	/**
	 * Cells per line, computed from the screen width in ShowMovieSchedule; it stays 0 until that
	 * method runs.
	 */
	private int cellNum = 0;
	private LayoutInflater mInflater = null;
	
	
	public MovieScheduleLinearLayout(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
	}

	public MovieScheduleLinearLayout(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    mInflater = LayoutInflater.from(context);
	}
	
	public void ShowMovieSchedule (MovieSchedule schedule, int showDay) {
		
		float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				cellWidth + 2, getResources().getDisplayMetrics());
		float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				34, getResources().getDisplayMetrics());
		float totalMetric = getResources().getDisplayMetrics().widthPixels;
		// Example: a 1080 px wide screen at density 3 gives a margin of 102 px and a cell of 201
		// px, so (1080 - 102) / 201 = 4.86, truncated to 4 cells per line.
		cellNum = (int) ((totalMetric - margin)/width);
		
		for (MovieScheduleInfo info : schedule.getSchedules()) {
			
			String date = checkScheduleDate(info.getDate(), showDay);
			// checkScheduleDate returns an empty string for unparseable, past or non-matching
			// dates, so only entries on the requested day get an item.
			if (date != null && date.length() > 0) {
				
				View movieScheduleItem = mInflater.inflate(R.layout.movie_schedule_item, null);
				LinearLayout scheduleItemLayout = 
		        	(LinearLayout)movieScheduleItem.findViewById(R.id.schedule_item_layout);
				
				arrangeSchedule (date, info, scheduleItemLayout);
				
				addView(movieScheduleItem);
			}
		}
	}
	
	private void arrangeSchedule (String date, 
			MovieScheduleInfo scheduleInfo, LinearLayout parentLayout) {
		
		List<MovieShowTime> showList = scheduleInfo.getShowTimeList();
		
		// A null or empty list leaves the inflated item with no type blocks.
		if (showList != null && showList.size() > 0) {
		
			for (MovieShowTime showOne : showList) {
				
				View movieScheduleType = mInflater.inflate(R.layout.movie_schedule_type, null);
				LinearLayout itemLines = 
						(LinearLayout)movieScheduleType.findViewById(R.id.schedule_item_lines);
				arrangeScheduleType (showOne.getType(), date, 
						showOne.getTlist(), itemLines); 
				parentLayout.addView(movieScheduleType);
			}
		}
		
		return;
	}
	
	private void arrangeScheduleType (String type, String date,
			String typeTimes, LinearLayout parentLayout) {
		
		boolean isToday = false;
		String today = getResources().getText(R.string.today_tag).toString();
		// The label returned by checkScheduleDate is compared here, so past-time greying applies
		// only when that method returned the today tag.
		if (date.equals(today)) {
			isToday = true;	
		} 
		
		List <String> scheduleParts = makeScheduleParts(typeTimes);
		boolean isTodayValid = false;
		for (int i = 0; i < scheduleParts.size(); i++) {
			
			String linePart = scheduleParts.get(i);
			LinearLayout movieScheduleLine = 
				(LinearLayout)mInflater.inflate(R.layout.movie_schedule_line, null);
			// isTodayValid is passed from line to line, so once an upcoming time is found on one
			// line, later lines skip the time comparison.
			isTodayValid = makeScheduleLine (i == 0, type, isToday,
					isTodayValid, linePart, movieScheduleLine);
	        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	    			ViewGroup.LayoutParams.WRAP_CONTENT,
	    			ViewGroup.LayoutParams.WRAP_CONTENT);
			parentLayout.addView(movieScheduleLine, lp);
		}
	}
	
	private boolean makeScheduleLine (boolean isFirstCell,
			String type, boolean isToday, boolean isTodayValid, 
			String linePart, LinearLayout parentLayout) {
		
		// The pipe is escaped as a character class because it is the separator that
		// makeScheduleParts puts between times.
		String[] timeParts = linePart.split("[|]");
		
		if (isFirstCell  == true) {
			//type cell
			TextView timeTextView = new TextView(getContext());
			timeTextView.setTextColor(Color.WHITE);
			timeTextView.setTextSize(18);
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
					2, getResources().getDisplayMetrics());
			float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
					cellWidth, getResources().getDisplayMetrics());
			timeTextView.setWidth((int)width);
			timeTextView.setGravity(Gravity.CENTER_HORIZONTAL);
			// Types other than 2d, 3d and iMax (matched case-insensitively) are logged but still
			// get a cell, with no text and no background.
			if (type.equalsIgnoreCase("2d")) {
				timeTextView.setText("2d");
				timeTextView.setBackgroundDrawable(
						getResources().getDrawable(R.drawable.label_2d));
			} else if (type.equalsIgnoreCase("3d")) {
				timeTextView.setText("3d");
				timeTextView.setBackgroundDrawable(
						getResources().getDrawable(R.drawable.label_3d));
			} else if (type.equalsIgnoreCase("iMax")) {
				timeTextView.setText("iMax");
				timeTextView.setBackgroundDrawable(
						getResources().getDrawable(R.drawable.label_imax));
			} else {
				Log.d("wrong movie type", type);
			}
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(margin, margin, margin, margin);
			parentLayout.addView(timeTextView, lp);
		}
		
		Date dateNow = new Date();
		float textSize = 18;
		int textColor;
		for (int i = 0; i < timeParts.length; i++) {
			
			String time = timeParts[i];
			
			String [] hourAndMinute = time.split(":");
			// Parts not of the form hour:minute are skipped without a cell; a non-numeric hour or
			// minute during today's check makes parseInt throw.
			if (hourAndMinute != null && hourAndMinute.length == 2) {
				
				// The comparison runs only until the first upcoming time is found; later times
				// count as upcoming, which matches the clock only when times are in ascending
				// order. Example at 15:20: 14:00 and 15:00 are grey, 15:30 is black and sets the
				// flag.
				if ((isToday == true) && (isTodayValid == false)) {
					
					int hour = Integer.parseInt(hourAndMinute[0]);
					int minute = Integer.parseInt(hourAndMinute[1]);
					
					if ((dateNow.getHours() < hour) ||
						((dateNow.getHours() == hour) && (dateNow.getMinutes() < minute))) {
						textColor = Color.BLACK;;
						isTodayValid = true;
					} else {
						textColor = Color.GRAY;
					}
				} else {
					textColor = Color.BLACK;
				}
				
				TextView timeTextView = new TextView(getContext());
				timeTextView.setText(time);
				timeTextView.setTextColor(textColor);
				timeTextView.setTextSize(textSize);
				int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
						2, getResources().getDisplayMetrics());
				timeTextView.setPadding(margin, 0, margin, 0);
				float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
						cellWidth, getResources().getDisplayMetrics());
				timeTextView.setWidth((int)width);
				timeTextView.setGravity(Gravity.CENTER_HORIZONTAL);
				// This is checked after the flag may have been set, so the first upcoming time
				// already gets a white background, while earlier past times get light grey.
				if ((isToday == true) && (isTodayValid == false)) {
					timeTextView.setBackgroundColor(Color.parseColor("#cccccc"));
				} else {
					timeTextView.setBackgroundColor(Color.WHITE);
				}
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	        			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.setMargins(margin, margin, margin, margin);
				parentLayout.addView(timeTextView, lp);		
			}
		}
		
		// The flag is returned so the next line continues from where this one stopped.
		return isTodayValid;
	}
	
	
	private List<String> makeScheduleParts (String scheduleString) {
		
		List <String> scheduleParts= new ArrayList <String> ();

		Log.d("make shcedule parts", scheduleString);
		String[] times = scheduleString.split(",");
		// the first line starts at 1 because it also holds the type cell
		int index = 1;
		String lineTime = "";
		for (String singleTime : times) {
			
			// index grows before the test, so the first line holds cellNum - 1 times and, after
			// the reset to 0, each later line holds cellNum. Example with cellNum 4 and times A to
			// E: first line A|B|C, then D|E| is trimmed to D|E.
			index ++;
			if (index == cellNum) {
				lineTime += singleTime;
				scheduleParts.add(lineTime);
				lineTime = "";
				index = 0;
			} else {
				lineTime += singleTime + "|";
			}
		}
		// This drops the trailing pipe; with cellNum of 1 or less, index never matches, so all
		// times end up on one line.
		if (lineTime.length() > 0) {
			scheduleParts.add(lineTime.substring(0, lineTime.length() - 1));
		}
		
		return scheduleParts;
	}
	
	
	private String checkScheduleDate (String date, int showDay) {
		
		Log.d("check schedule date", date);
		
		SimpleDateFormat  df =new SimpleDateFormat("yyyyMMdd");
		Date dateSchedule = null;

		try {
			dateSchedule = df.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			Log.d("wrong date format", date);
			// An unparseable date yields an empty string, so the caller skips that entry.
			return "";
		}
		
		Date dateNow = new Date();//当前系统时间
		
		long milisecSchedule = dateSchedule.getTime();
		long milisecNow = dateNow.getTime();
		// The schedule date parses to local midnight, and adding 1 turns the fraction into a day
		// offset. Example at 15:00: today gives -0.625 + 1 = 0.375 (offset 0), tomorrow 1.375
		// (offset 1), yesterday -0.625 (hidden).
		double diffDay = (milisecSchedule - milisecNow)/(86400 * 1000f) + 1f; 
		
		//如果是已经过去的日期，则不显示
		if (diffDay < 0) {
			
			return "";
		}
		
		int totalDay = (int) diffDay;
		
		// A date gets a label only when its offset equals showDay, so one call shows a single day;
		// a showDay outside 0 to 2 always gives an empty string.
		if ((totalDay == 0) && (showDay == 0)) {
			
			return getResources().getText(R.string.today_tag).toString();
		}
		
		if ((totalDay == 1) && (showDay == 1)) {
			
			return getResources().getText(R.string.tomorrow_tag).toString();
		}
		
		if ((totalDay == 2) && (showDay == 2)) {
			
			return getResources().getText(R.string.aftertomorrow_tag).toString();
		}
		
		return "";
	}
}
