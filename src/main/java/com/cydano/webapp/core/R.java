package com.cydano.webapp.core;

public final class R {
    private R() {
    }

    public static final class style {
        public static int MaterialDialogTheme = 2131755320;

        private style() {
        }
    }
}
