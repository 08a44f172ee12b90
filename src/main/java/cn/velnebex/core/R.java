package cn.velnebex.core;

public final class R {

    public static final class color {
        public static int roboto_calendar_background = 2131099784;
        public static int roboto_calendar_circle_1 = 2131099785;
        public static int roboto_calendar_circle_2 = 2131099786;
        public static int roboto_calendar_current_day_ring = 2131099787;
        public static int roboto_calendar_day_of_the_month_font = 2131099788;
        public static int roboto_calendar_month_arrow = 2131099789;
        public static int roboto_calendar_month_font = 2131099790;
        public static int roboto_calendar_selected_day_background = 2131099791;
        public static int roboto_calendar_selected_day_font = 2131099792;

        private color() {
        }
    }

    public static final class dimen {
        public static int roboto_calendar_circle_size = 2131165395;
        public static int roboto_calendar_day_of_the_month_background_size = 2131165396;
        public static int roboto_calendar_day_of_the_month_font = 2131165397;
        public static int roboto_calendar_day_of_week_font = 2131165398;
        public static int roboto_calendar_month_font = 2131165399;
        public static int roboto_calendar_month_margin_bottom = 2131165400;
        public static int roboto_calendar_padding = 2131165401;
        public static int roboto_calendar_ring_size = 2131165402;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int circle = 2131230817;
        public static int empty_divider = 2131230851;
        public static int ic_arrow_left = 2131230858;
        public static int ic_arrow_right = 2131230859;
        public static int ring = 2131230907;

        private drawable() {
        }
    }

    public static final class id {
        public static int calendarViewPager = 2131296319;
        public static int image = 2131296421;
        public static int leftButton = 2131296456;
        public static int monthText = 2131296478;
        public static int rightButton = 2131296514;
        public static int robotoCalendarDateTitleContainer = 2131296517;
        public static int textView = 2131296582;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_permissions = 2131492897;
        public static int loading_dialog = 2131492947;
        public static int roboto_calendar_day_of_the_month_layout = 2131492967;
        public static int roboto_calendar_month_layout = 2131492968;
        public static int roboto_calendar_picker_layout = 2131492969;
        public static int roboto_calendar_week_layout = 2131492970;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131623975;
        public static int help = 2131624002;
        public static int quit = 2131624014;
        public static int settings = 2131624017;
        public static int string_help_text = 2131624044;

        private string() {
        }
    }

    public static final class style {
        public static int Dialog_NoTitle = 2131689673;
        public static int LoadingDialogStyle = 2131689675;
        public static int RobotoCalendarDayOfTheMonthText = 2131689691;
        public static int RobotoCalendarDayOfTheWeekText = 2131689692;
        public static int RobotoCalendarMonthArrow = 2131689693;
        public static int RobotoCalendarMonthText = 2131689694;

        private style() {
        }
    }

    private R() {
    }
}
