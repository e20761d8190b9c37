/*
 * Holds one calendar instance as readCalendar fills it for drawing.
 */
package sg.zalridor.calendr;

import java.util.Date;

public class Event {
	long id;
	String title;
	Date startDate;
	Date endDate;
	boolean allDay;
}
