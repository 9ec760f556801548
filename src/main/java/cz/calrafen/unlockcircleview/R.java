package cz.calrafen.unlockcircleview;

public final class R {
    public static final class attr {
        public static final int innerRadius = 0x7f010072;
        public static final int mainRadius = 0x7f010071;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f07002a;
        public static final int activity_vertical_margin = 0x7f07002b;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f020074;
    }
    public static final class string {
        public static final int action_settings = 0x7f06000f;
        public static final int app_name = 0x7f060000;
        public static final int hello_world = 0x7f06000e;
    }
    public static final class styleable {
        public static final int[] CircleUnlockView = {
            0x7f010071, 0x7f010072
        };
        public static final int CircleUnlockView_innerRadius = 1;
        public static final int CircleUnlockView_mainRadius = 0;
    }
}
