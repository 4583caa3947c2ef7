package com.velriria.multimodal_dialog_sdk;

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
     * Container for the color IDs.
     */
    public static final class color {

        private color() {
        }

        public static int black = 2131034145;

        public static int purple_200 = 2131034888;

        public static int purple_500 = 2131034889;

        public static int purple_700 = 2131034890;

        public static int teal_200 = 2131034904;

        public static int teal_700 = 2131034905;

        public static int white = 2131034908;
    }

    /**
     * Container for string IDs.
     */
    public static final class string {

        private string() {
        }

        public static int app_name = 2131689500;
    }

    /**
     * Container for style IDs.
     */
    public static final class style {

        private style() {
        }

        public static int Theme_VideoChatAndroid = 2131755671;
    }
}
