package com.xd.ads;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int content = 2131034146;
        public static final int title = 2131034262;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131296261;
        public static final int hours_ago = 2131296264;
        public static final int just_now = 2131296265;
        public static final int minutes_ago = 2131296266;
    }
}
