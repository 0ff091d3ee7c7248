package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130968912;
        public static final int keylines = 2130969212;
        public static final int layout_anchor = 2130969223;
        public static final int layout_anchorGravity = 2130969224;
        public static final int layout_behavior = 2130969225;
        public static final int layout_dodgeInsetEdges = 2130969274;
        public static final int layout_insetEdge = 2130969284;
        public static final int layout_keyline = 2130969285;
        public static final int statusBarBackground = 2130969644;

        private attr() {
        }
    }

    public static final class id {
        public static final int bottom = 2131296355;
        public static final int end = 2131296447;
        public static final int left = 2131296515;
        public static final int none = 2131296600;
        public static final int right = 2131296639;
        public static final int start = 2131296715;
        public static final int top = 2131296763;

        private id() {
        }
    }

    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 2131821706;

        private style() {
        }
    }

    public static final class styleable {
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout = {2130969212, 2130969644};
        public static final int[] CoordinatorLayout_Layout = {16842931, 2130969223, 2130969224, 2130969225, 2130969274, 2130969284, 2130969285};

        private styleable() {
        }
    }
}
