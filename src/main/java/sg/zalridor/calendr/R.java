package sg.zalridor.calendr;

public final class R {
    public static final class array {
        public static final int alignment = 0x7f050000;
        public static final int font_size = 0x7f050001;
        public static final int font_size_values = 0x7f050004;
        public static final int int_values = 0x7f050003;
        public static final int lower_or_upper = 0x7f050002;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int black_color = 0x7f020001;
        public static final int icon = 0x7f020000;
    }
    public static final class id {
        public static final int calendr = 0x7f070001;
        public static final int date1 = 0x7f070003;
        public static final int date2 = 0x7f070004;
        public static final int date3 = 0x7f070005;
        public static final int event_info = 0x7f070006;
        public static final int event_meta = 0x7f070002;
        public static final int ivBackground = 0x7f070000;
        public static final int msg = 0x7f070007;
        public static final int word1 = 0x7f070008;
        public static final int word10 = 0x7f070011;
        public static final int word11 = 0x7f070012;
        public static final int word12 = 0x7f070013;
        public static final int word13 = 0x7f070014;
        public static final int word14 = 0x7f070015;
        public static final int word15 = 0x7f070016;
        public static final int word16 = 0x7f070017;
        public static final int word17 = 0x7f070018;
        public static final int word18 = 0x7f070019;
        public static final int word19 = 0x7f07001a;
        public static final int word2 = 0x7f070009;
        public static final int word20 = 0x7f07001b;
        public static final int word3 = 0x7f07000a;
        public static final int word4 = 0x7f07000b;
        public static final int word5 = 0x7f07000c;
        public static final int word6 = 0x7f07000d;
        public static final int word7 = 0x7f07000e;
        public static final int word8 = 0x7f07000f;
        public static final int word9 = 0x7f070010;
    }
    public static final class layout {
        public static final int calendr_appwidget = 0x7f030000;
        public static final int calendr_appwidget_shadows = 0x7f030001;
        public static final int loading_widget = 0x7f030002;
    }
    public static final class string {
        public static final int alignment_summary = 0x7f06001d;
        public static final int alignment_title = 0x7f06001c;
        public static final int alt_middle_color_summary = 0x7f060024;
        public static final int alt_middle_color_title = 0x7f060023;
        public static final int app_name = 0x7f060000;
        public static final int background_options = 0x7f060018;
        public static final int background_summary = 0x7f06001a;
        public static final int background_title = 0x7f060019;
        public static final int calendrplus = 0x7f06002e;
        public static final int color_accept = 0x7f06002c;
        public static final int color_alpha = 0x7f06002d;
        public static final int colors = 0x7f060020;
        public static final int config_activity = 0x7f060001;
        public static final int date_options = 0x7f060004;
        public static final int date_options_summary = 0x7f060005;
        public static final int doante_summary = 0x7f060030;
        public static final int donate_title = 0x7f06002f;
        public static final int event_options = 0x7f060010;
        public static final int event_options_summary = 0x7f060011;
        public static final int font_color_summary = 0x7f060022;
        public static final int font_color_title = 0x7f060021;
        public static final int font_size_summary = 0x7f060029;
        public static final int font_size_title = 0x7f060028;
        public static final int lower_or_upper_summary = 0x7f06002b;
        public static final int lower_or_upper_title = 0x7f06002a;
        public static final int middle_font_color_summary = 0x7f060026;
        public static final int middle_font_color_title = 0x7f060025;
        public static final int preferences = 0x7f060002;
        public static final int restore_default = 0x7f060003;
        public static final int shadow_summary = 0x7f06001f;
        public static final int shadow_title = 0x7f06001e;
        public static final int shared_options = 0x7f06001b;
        public static final int show_1week_summary = 0x7f060015;
        public static final int show_1week_title = 0x7f060014;
        public static final int show_24h_summary = 0x7f06000f;
        public static final int show_24h_title = 0x7f06000e;
        public static final int show_all_day_summary = 0x7f060013;
        public static final int show_all_day_title = 0x7f060012;
        public static final int show_date_month_summary = 0x7f060009;
        public static final int show_date_month_title = 0x7f060008;
        public static final int show_date_when_no_event_summary = 0x7f060017;
        public static final int show_date_when_no_event_title = 0x7f060016;
        public static final int show_day_summary = 0x7f060007;
        public static final int show_day_title = 0x7f060006;
        public static final int show_month_summary = 0x7f06000b;
        public static final int show_month_title = 0x7f06000a;
        public static final int show_time_summary = 0x7f06000d;
        public static final int show_time_title = 0x7f06000c;
        public static final int style = 0x7f060027;
    }
    public static final class xml {
        public static final int calendr_appwidget_info = 0x7f040000;
        public static final int preferences = 0x7f040001;
    }
}
