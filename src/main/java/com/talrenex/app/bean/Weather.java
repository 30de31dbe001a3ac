/*
 * One static list shared across screens; refilling it without clearing appends to the old days.
 */
package com.talrenex.app.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 天气: one String[6] per day (city, temperature, weekday, date, icon id, text), filled by ui.Weather.
 */
public class Weather {
	public static List<String[]> wearthList = new ArrayList<String[]>();
}
