package com.tallenex.player;

public final class R {
    public static final class drawable {
        public static final int bg_button = 0x7f010000;
        public static final int bg_button_primary = 0x7f010001;
        public static final int bg_round_transparent = 0x7f010002;
        public static final int bg_success_circle = 0x7f010003;
        public static final int bg_timer_ring = 0x7f010004;
        public static final int bg_warn_circle = 0x7f010005;
        public static final int ic_close = 0x7f010006;
        public static final int option_normal = 0x7f010007;
        public static final int option_selected = 0x7f010008;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }
    public static final class string {
        public static final int app_name = 0x7f040000;
    }
    public static final class xml {
        public static final int network_security_config = 0x7f050000;
    }
    public static final class id {
        public static final int courseName = 0x7f020000;
        public static final int episodeName = 0x7f020001;
        public static final int examCounter = 0x7f020002;
        public static final int examCourse = 0x7f020003;
        public static final int finishButton = 0x7f020004;
        public static final int resultScore = 0x7f020005;
        public static final int resultText = 0x7f020006;
        public static final int resultTitle = 0x7f020007;
        public static final int resumeButton = 0x7f020008;
        public static final int timerText = 0x7f020009;
        public static final int violationText = 0x7f02000a;
    }
}
