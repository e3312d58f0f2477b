package com.evdelix.dl_union_assembly;

public final class R {
	private R() {
	}

	public static final class xml {
		private xml() {
		}

		public static final int dlhm_file_paths = 0x7f080000;
	}

	public static final class style {
		private style() {
		}

		public static final int dl_agent_sure_dialog = 0x7f070000;
	}

	public static final class layout {
		private layout() {
		}

		public static final int dl_activity_agree_web = 0x7f040001;
		public static final int dl_activity_user_agreement = 0x7f040002;
		public static final int dl_sure_user_agreement = 0x7f040003;
		public static final int dlhm_update_tips_native_dialog = 0x7f040004;
	}

	public static final class id {
		private id() {
		}

		public static final int agree_webview = 0x7f030000;

		public static final int darkhorse_tv_agree = 0x7f030007;
		public static final int darkhorse_tv_content = 0x7f030008;
		public static final int darkhorse_tv_refuse = 0x7f030009;
		public static final int darkhorse_tv_tips = 0x7f03000a;
		public static final int darkhorse_tv_title = 0x7f03000b;
		public static final int dk_ll_splash_permission = 0x7f03000c;
		public static final int dk_tv_splash_permission_content = 0x7f03000d;
		public static final int dk_tv_splash_permission_title = 0x7f03000e;
		public static final int dl_agent_agree_refuse = 0x7f03000f;
		public static final int dl_agent_agree_sure_content = 0x7f030010;
		public static final int dl_agent_agree_tv_back = 0x7f030011;
		public static final int dl_agent_image_back = 0x7f030012;
		public static final int dlhm_tv_update_content = 0x7f030013;
		public static final int dlhm_update_cancel = 0x7f030014;
		public static final int dlhm_update_install = 0x7f030015;
		public static final int ll_splash_content = 0x7f030016;

		public static final int root = 0x7f030019;
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int evdelix_agreement_agree = 0x7f020000;
		public static final int evdelix_agreement_all_cornor_bg = 0x7f020001;
		public static final int evdelix_agreement_bg = 0x7f020002;
		public static final int evdelix_agreement_refuse = 0x7f020003;
		public static final int darkhorse_agreement_back = 0x7f020004;
		public static final int darkhorse_agreement_icon = 0x7f020005;
		public static final int darkhorse_agreement_top_bg = 0x7f020006;
		public static final int dlhm_update_button_blue_r6 = 0x7f020007;
		public static final int dlhmsdk_download_icon = 0x7f020008;
	}

	public static final class color {
		private color() {
		}

		public static final int dl_agent_common_theme = 0x7f010000;
	}
}
