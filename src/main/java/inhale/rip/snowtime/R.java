package inhale.rip.snowtime;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f020002;
        public static int purple_200 = 0x7f020012;
        public static int purple_500 = 0x7f020013;
        public static int purple_700 = 0x7f020014;
        public static int teal_200 = 0x7f020015;
        public static int teal_700 = 0x7f020016;
        public static int white = 0x7f020019;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f04001f;
        public static int ic_launcher_foreground = 0x7f040020;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int api_key = 0x7f090003;
        public static int api_key_hint = 0x7f090004;
        public static int app_name = 0x7f090005;
        public static int confirm_location = 0x7f09002f;
        public static int filter_by_temperature = 0x7f090035;
        public static int filters = 0x7f090036;
        public static int get_api_key = 0x7f090043;
        public static int last_hour = 0x7f090047;
        public static int last_three_hours = 0x7f090048;
        public static int location_mode = 0x7f090049;
        public static int max_temperature = 0x7f090087;
        public static int min_snow_amount = 0x7f090088;
        public static int navigate_back = 0x7f09008a;
        public static int save_and_return = 0x7f090095;
        public static int search_radius = 0x7f090096;
        public static int select_location = 0x7f090097;
        public static int select_location_on_map = 0x7f090098;
        public static int selected_coordinates = 0x7f09009a;
        public static int selected_location = 0x7f09009b;
        public static int settings = 0x7f0900a0;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Snowtime = 0x7f0a0008;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;

        private xml() {
        }
    }
}
