package com.garderex.qiqi_flutter;

/**
 * Class containing resource IDs used by the application.
 */
public final class R {

    /**
     * Private constructor to prevent instantiation of this class.
     */
    private R() {
    }

    /**
     * Container for the image IDs.
     */
    public static final class drawable {

        private drawable() {
        }

        public static int launch_background = 2131165360;

        public static int launch_logo = 2131165361;

        public static int splash_logo = 2131165435;

        public static int splash_logo_inset = 2131165436;

        public static int splash_logo_scaled = 2131165437;
    }

    /**
     * Container for the color IDs.
     */
    public static final class color {

        private color() {
        }

        public static int splash_background = 2131034897;
    }

    /**
     * Container for the mipmap IDs.
     */
    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
    }

    /**
     * Container for the style IDs.
     */
    public static final class style {

        private style() {
        }

        public static int LaunchTheme = 2131755300;

        public static int NormalTheme = 2131755321;
    }
}
