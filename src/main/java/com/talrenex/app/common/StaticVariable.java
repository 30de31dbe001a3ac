/*
 * Process-wide mutable static state shared between screens: a part list, a string list, a date
 * string and a flag.
 */
package com.talrenex.app.common;

import com.talrenex.app.bean.PartList;

import java.util.ArrayList;
import java.util.List;

public class StaticVariable {
	
	public static PartList partList = null;
	public static List<String> xzList = new ArrayList<>();
	public static String DUBAODATE ;

	public static boolean ischoose = false;
}
