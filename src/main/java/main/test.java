/*
 * Prints two epoch-millisecond values for the current minute: one from DateUtility formatting and
 * reparsing the time, one from a Calendar with seconds and milliseconds zeroed.
 */
package main;

import common.DateUtility;

import java.util.Calendar;

public class test {

	public static void main(String[] args) {
		
		 long workTime = DateUtility.parseDate(DateUtility.getDate("yyyyMMddHHmm")).getTime();
		 
		 Calendar currentDate = Calendar.getInstance();
		 
		// 현재 시각의 초,밀리초를 0으로 세팅
		 currentDate.set(Calendar.SECOND, 0);
		 currentDate.set(Calendar.MILLISECOND, 0);
		 
		 long currentTime = currentDate.getTimeInMillis();
		 
		 System.out.println(workTime);
		 System.out.println(currentTime);
	}

}
