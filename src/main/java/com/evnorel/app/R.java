package com.evnorel.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f080000;
        public static int ring_main_default = 0x7f08000a;
        public static int ring_single_hint = 0x7f08000e;
        public static int ring_btn_taken = 0x7f080004;
        public static int ring_btn_snooze = 0x7f080001;
        public static int ring_btn_stop = 0x7f080002;
        public static int ring_label_time = 0x7f080009;
        public static int ring_label_medicine = 0x7f080007;
        public static int ring_label_dose = 0x7f080006;
        public static int ring_label_round = 0x7f080008;
        public static int ring_notif_ongoing = 0x7f08000b;
        public static int ring_channel_alarm_fs_desc = 0x7f080005;
        public static int ring_test_mode_hint = 0x7f080010;
        public static int ring_btn_stop_test = 0x7f080003;
        public static int ring_test_main = 0x7f08000f;
        public static int ring_test_time = 0x7f080011;
        public static int ring_round_format = 0x7f08000d;
        public static int ring_third_round_no_snooze = 0x7f080012;
        public static int ring_notif_stop_action = 0x7f08000c;
        public static int ring_top_subtitle = 0x7f080013;
    }

    public static final class id {
        private id() {}
        public static int ring_main_title = 0x7f05003f;
        public static int ring_subtitle = 0x7f050041;
        public static int ring_card_time = 0x7f05003d;
        public static int ring_card_name = 0x7f05003b;
        public static int ring_card_dose = 0x7f05003a;
        public static int ring_card_round = 0x7f05003c;
        public static int ring_medicine_detail_card = 0x7f050040;
        public static int ring_hint = 0x7f05003e;
        public static int ring_btn_taken = 0x7f050039;
        public static int ring_btn_snooze = 0x7f050037;
        public static int ring_btn_stop = 0x7f050038;
        public static int ring_third_round_note = 0x7f050042;
    }

    public static final class layout {
        private layout() {}
        public static int activity_ring_alarm = 0x7f070000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ring_card_bg = 0x7f04000f;
        public static int ring_btn_primary = 0x7f04000d;
        public static int ring_btn_secondary = 0x7f04000e;
        public static int ic_launcher_foreground = 0x7f040000;
    }

    public static final class style {
        private style() {}
        public static int Theme_EvnorelRingAlarm = 0x7f090005;
        public static int Theme_EvnorelShell = 0x7f090006;
    }
}
