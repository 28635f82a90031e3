package com.privevia;

/**
 * This mirrors the resources referenced by the app and React
 * Navigation stack used in the project.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int rn_edit_text_material = 0x7f0800f2;
        public static int __node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080028;
        public static int __node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080029;
        public static int __node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f08002a;
        public static int __node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f08002b;
        public static int __node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f08002c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class raw {
        private raw() {}

        public static int keep = 0x7f100000;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f12000d;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f11001e;
        public static int API_URL = 0x7f110000;
        public static int react_native_dev_server_ip = 0x7f1100e3;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 0x7f0a0045;
    }
}
