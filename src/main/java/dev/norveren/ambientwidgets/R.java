package dev.norveren.ambientwidgets;

public final class R {
	private R() {
	}

	public static final class drawable {
		public static int analog_widget_preview = 2131165266;
		public static int content_widget_preview = 2131165296;
		public static int digital_widget_preview = 2131165297;
		public static int face_widget_preview = 2131165299;
		public static int utility_widget_preview = 2131165361;

		private drawable() {
		}
	}

	public static final class id {
		public static int analog_clock = 2131230784;
		public static int analog_date = 2131230785;
		public static int analog_time = 2131230786;
		public static int digital_date = 2131230907;
		public static int digital_time = 2131230908;
		public static int widget_root = 2131231043;

		private id() {
		}
	}

	public static final class layout {
		public static int widget_analog_clock = 2131428534;
		public static int widget_digital_clock = 2131428535;
		public static int widget_loading = 2131428536;

		private layout() {
		}
	}

	public static final class string {
		public static int compact_face_widget_description = 2131623994;
		public static int compact_utility_widget_description = 2131623995;
		public static int extra_large_face_widget_description = 2131624004;
		public static int extra_large_utility_widget_description = 2131624005;
		public static int showcase_face_widget_description = 2131624019;
		public static int showcase_utility_widget_description = 2131624020;
		public static int standard_face_widget_description = 2131624021;
		public static int standard_utility_widget_description = 2131624022;
		public static int widget_configuration_cancel = 2131624033;
		public static int widget_configuration_content = 2131624034;
		public static int widget_configuration_defaults = 2131624035;
		public static int widget_configuration_edit = 2131624036;
		public static int widget_configuration_empty = 2131624037;
		public static int widget_configuration_error = 2131624038;
		public static int widget_configuration_installed_copy = 2131624039;
		public static int widget_configuration_locale = 2131624040;
		public static int widget_configuration_save = 2131624041;
		public static int widget_configuration_save_error = 2131624042;
		public static int widget_configuration_selected_zone = 2131624043;
		public static int widget_configuration_show_date = 2131624044;
		public static int widget_configuration_starting_copy = 2131624045;
		public static int widget_configuration_system_time = 2131624046;
		public static int widget_configuration_system_zone = 2131624047;
		public static int widget_configuration_theme = 2131624048;
		public static int widget_configuration_time_format = 2131624049;
		public static int widget_configuration_time_zone = 2131624050;
		public static int widget_configuration_title = 2131624051;
		public static int widget_configuration_twelve_hour = 2131624052;
		public static int widget_configuration_twenty_four_hour = 2131624053;
		public static int widget_defaults_save = 2131624054;
		public static int widget_defaults_title = 2131624055;
		public static int widget_manager_title = 2131624056;

		private string() {
		}
	}

	public static final class style {
		public static int Theme_AmbientWidgets_Configuration = 2131689761;

		private style() {
		}
	}

	public static final class xml {
		public static int analog_clock_widget_info = 2131820545;
		public static int compact_face_widget_info = 2131820546;
		public static int compact_utility_widget_info = 2131820547;
		public static int content_widget_info = 2131820549;
		public static int digital_clock_widget_info = 2131820550;
		public static int extra_large_face_widget_info = 2131820551;
		public static int extra_large_utility_widget_info = 2131820552;
		public static int showcase_face_widget_info = 2131820554;
		public static int showcase_utility_widget_info = 2131820555;
		public static int standard_face_widget_info = 2131820556;
		public static int standard_utility_widget_info = 2131820557;

		private xml() {
		}
	}
}
