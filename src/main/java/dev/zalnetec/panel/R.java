package dev.zalnetec.panel;

public final class R {

    public static final class string {
        public static final int welcome_title = 0x7f040065;
        public static final int welcome_body = 0x7f040063;
        public static final int welcome_start = 0x7f040064;
        public static final int firmware_title = 0x7f040026;
        public static final int firmware_body = 0x7f040018;
        public static final int firmware_waiting = 0x7f040028;
        public static final int firmware_download = 0x7f04001b;
        public static final int firmware_downloaded = 0x7f04001c;
        public static final int firmware_verifying = 0x7f040027;
        public static final int firmware_connecting = 0x7f040019;
        public static final int firmware_progress = 0x7f040023;
        public static final int firmware_speed = 0x7f040025;
        public static final int firmware_error = 0x7f04001d;
        public static final int firmware_installed = 0x7f04001e;
        public static final int firmware_pause = 0x7f040021;
        public static final int firmware_resume = 0x7f040024;
        public static final int firmware_delete = 0x7f04001a;
        public static final int firmware_paused = 0x7f040022;
        public static final int firmware_metered = 0x7f04001f;
        public static final int firmware_no_space = 0x7f040020;
        public static final int device_title = 0x7f040016;
        public static final int device_body = 0x7f040007;
        public static final int device_cpu = 0x7f040008;
        public static final int device_cpu_ok = 0x7f04000b;
        public static final int device_cpu_not64 = 0x7f04000a;
        public static final int device_cpu_bad = 0x7f040009;
        public static final int device_kernel = 0x7f04000c;
        public static final int device_kernel_ok = 0x7f04000e;
        public static final int device_kernel_bad = 0x7f04000d;
        public static final int device_memory = 0x7f04000f;
        public static final int device_memory_ok = 0x7f040011;
        public static final int device_memory_low = 0x7f040010;
        public static final int device_storage = 0x7f040012;
        public static final int device_storage_ok = 0x7f040015;
        public static final int device_storage_low = 0x7f040014;
        public static final int device_storage_installed = 0x7f040013;
        public static final int device_unsupported = 0x7f040017;
        public static final int gpu_title = 0x7f040032;
        public static final int gpu_body = 0x7f04002d;
        public static final int gpu_checking = 0x7f04002e;
        public static final int gpu_ok = 0x7f040030;
        public static final int gpu_refused = 0x7f040031;
        public static final int gpu_no_host = 0x7f04002f;
        public static final int vendor_hint = 0x7f040062;
        public static final int phantom_copied = 0x7f04004d;
        public static final int phantom_copy = 0x7f04004e;
        public static final int phantom_adb_note = 0x7f04004b;
        public static final int phantom_adb_confirmed = 0x7f04004a;
        public static final int battery_allow = 0x7f040003;
        public static final int battery_item = 0x7f040004;
        public static final int battery_on = 0x7f040006;
        public static final int battery_off = 0x7f040005;
        public static final int background_title = 0x7f040002;
        public static final int background_body = 0x7f040001;
        public static final int phantom_open_devoptions = 0x7f040059;
        public static final int phantom_not_needed = 0x7f040055;
        public static final int phantom_did_adb = 0x7f04004f;
        public static final int phantom_on = 0x7f040057;
        public static final int phantom_off = 0x7f040056;
        public static final int phantom_adb_xiaomi = 0x7f04004c;
        public static final int phantom_how_settings = 0x7f040053;
        public static final int phantom_how_devoptions = 0x7f040052;
        public static final int phantom_open_about = 0x7f040058;
        public static final int phantom_how_adb = 0x7f040050;
        public static final int phantom_how_adb_fallback = 0x7f040051;
        public static final int phantom_item = 0x7f040054;
        public static final int install_registry = 0x7f04003a;
        public static final int install_body = 0x7f040034;
        public static final int install_keep_open = 0x7f040039;
        public static final int install_system = 0x7f04003d;
        public static final int install_cryptex = 0x7f040036;
        public static final int install_data = 0x7f040037;
        public static final int install_cache = 0x7f040035;
        public static final int install_start = 0x7f04003b;
        public static final int install_starting = 0x7f04003c;
        public static final int install_failed = 0x7f040038;
        public static final int first_boot_title = 0x7f04002c;
        public static final int first_boot_body = 0x7f040029;
        public static final int first_boot_no_firmware = 0x7f04002a;
        public static final int first_boot_start = 0x7f04002b;
        public static final int notification_title_install = 0x7f040049;
        public static final int notification_title = 0x7f040048;
        public static final int notification_channel = 0x7f040047;
        public static final int status_first_boot = 0x7f04005f;
        public static final int status_first_boot_detail = 0x7f040060;
        public static final int status_failed = 0x7f04005d;
        public static final int status_failed_detail = 0x7f04005e;
        public static final int setup_step = 0x7f04005c;
        public static final int next = 0x7f040046;
        public static final int retry = 0x7f04005a;
        public static final int back = 0x7f040000;
        public static final int hours_minutes = 0x7f040033;
        public static final int minutes = 0x7f040045;
        public static final int seconds = 0x7f04005b;
        public static final int time_left = 0x7f040061;
        public static final int ipa_target = 0x7f040044;
        public static final int ipa_read_failed = 0x7f040043;
        public static final int ipa_not_zip = 0x7f040042;
        public static final int ipa_no_payload = 0x7f04003f;
        public static final int ipa_not_ipa = 0x7f040041;
        public static final int ipa_no_ios = 0x7f04003e;
        public static final int ipa_no_space = 0x7f040040;
    }

    public static final class drawable {
        public static final int ic_launcher_foreground = 0x7f020000;
        public static final int ic_launcher_monochrome = 0x7f020001;
    }

    public static final class color {
        public static final int ic_launcher_background = 0x7f010000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class style {
        public static final int Panel = 0x7f050000;
    }
}
