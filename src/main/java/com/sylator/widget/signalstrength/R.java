package com.sylator.widget.signalstrength;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int corners=0x7f020000;
        public static final int defaultIcon=0x7f020008;
        public static final int icon=0x7f020001;
        public static final int l0=0x7f020002;
        public static final int l1=0x7f020003;
        public static final int l2=0x7f020004;
        public static final int l3=0x7f020005;
        public static final int l4=0x7f020006;
        public static final int l5=0x7f020007;
    }
    public static final class id {
        public static final int Corners=0x7f060003;
        public static final int WidgetImage=0x7f060001;
        public static final int WidgetLay1=0x7f060000;
        public static final int WidgetText=0x7f060002;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_label=0x7f050003;
        public static final int app_name=0x7f050002;
        public static final int author=0x7f050001;
        public static final int defaultText=0x7f050000;
        public static final int emergencyonly=0x7f050004;
        public static final int error=0x7f050007;
        public static final int off=0x7f050006;
        public static final int outofservice=0x7f050005;
    }
    public static final class xml {
        public static final int widget=0x7f040000;
    }
}
