package co.misaro.betterpos;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int background = 2131034141;
        public static int black = 2131034146;
        public static int brand_accent_gold = 2131034147;
        public static int brand_primary = 2131034148;
        public static int brand_primary_dark = 2131034149;
        public static int status_offline = 2131034882;
        public static int status_online = 2131034883;
        public static int status_syncing = 2131034884;
        public static int text_primary = 2131034891;
        public static int text_secondary = 2131034892;
        public static int white = 2131034895;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_status_button = 2131165305;
        public static int bg_status_dot = 2131165306;
        public static int bg_status_pill = 2131165307;
        public static int ic_launcher = 2131165333;
        public static int splash_icon = 2131165416;
    }

    public static final class id {
        private id() {}

        public static int closeCrashButton = 2131230839;
        public static int connectButton = 2131230844;
        public static int connectionErrorMessage = 2131230845;
        public static int connectionErrorOverlay = 2131230846;
        public static int connectionErrorTitle = 2131230847;
        public static int connectionRetryButton = 2131230848;
        public static int copyCrashButton = 2131230856;
        public static int crashReportText = 2131230860;
        public static int errorTextView = 2131230907;
        public static int initialSyncContinue = 2131230954;
        public static int initialSyncCounts = 2131230955;
        public static int initialSyncMessage = 2131230956;
        public static int initialSyncOverlay = 2131230957;
        public static int initialSyncProgress = 2131230958;
        public static int initialSyncRetry = 2131230959;
        public static int initialSyncTitle = 2131230960;
        public static int logoImageView = 2131230977;
        public static int progressBar = 2131231091;
        public static int serverUrlEditText = 2131231128;
        public static int shareCrashButton = 2131231129;
        public static int syncStatusButton = 2131231169;
        public static int syncStatusDot = 2131231170;
        public static int titleTextView = 2131231204;
        public static int updateAvailablePill = 2131231225;
        public static int updateAvailableText = 2131231226;
        public static int versionTextView = 2131231228;
        public static int webView = 2131231238;
    }

    public static final class layout {
        private layout() {}

        public static int activity_crash_report = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_server_config = 2131427358;
    }

    public static final class raw {
        private raw() {}

        public static int prod_server_cert = 2131623936;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
        public static int connect_button = 2131689519;
        public static int connection_error_generic = 2131689520;
        public static int connection_error_no_internet = 2131689521;
        public static int connection_error_retry = 2131689522;
        public static int connection_error_ssl = 2131689523;
        public static int connection_error_title = 2131689524;
        public static int connection_error_unreachable = 2131689525;
        public static int crash_report_close = 2131689526;
        public static int crash_report_copy = 2131689527;
        public static int crash_report_share = 2131689528;
        public static int crash_report_title = 2131689529;
        public static int crash_report_unavailable = 2131689530;
        public static int initial_sync_connecting = 2131689538;
        public static int initial_sync_continue = 2131689539;
        public static int initial_sync_done = 2131689540;
        public static int initial_sync_failed_after_products = 2131689541;
        public static int initial_sync_failed_auth = 2131689542;
        public static int initial_sync_failed_generic = 2131689543;
        public static int initial_sync_failed_no_internet = 2131689544;
        public static int initial_sync_failed_title = 2131689545;
        public static int initial_sync_message = 2131689546;
        public static int initial_sync_other_data = 2131689547;
        public static int initial_sync_products_count = 2131689548;
        public static int initial_sync_products_counted = 2131689549;
        public static int initial_sync_ready_count = 2131689550;
        public static int initial_sync_resuming = 2131689551;
        public static int initial_sync_retry = 2131689552;
        public static int initial_sync_saved_count = 2131689553;
        public static int initial_sync_saved_counted = 2131689554;
        public static int initial_sync_title = 2131689555;
        public static int initial_sync_waiting = 2131689556;
        public static int pending_sales_logout_message = 2131689672;
        public static int pending_sales_logout_title = 2131689673;
        public static int server_config_error_empty = 2131689678;
        public static int server_config_error_unreachable = 2131689679;
        public static int server_config_title = 2131689680;
        public static int server_url_hint = 2131689681;
        public static int server_url_label = 2131689682;
        public static int sync_now = 2131689686;
        public static int sync_status_auth_expired = 2131689687;
        public static int sync_status_offline = 2131689688;
        public static int sync_status_online = 2131689689;
        public static int sync_status_syncing = 2131689690;
        public static int update_downloading = 2131689691;
        public static int update_failed = 2131689692;
        public static int update_finish_sale_first = 2131689693;
        public static int update_ready_format = 2131689694;
    }

    public static final class style {
        private style() {}

        public static int Theme_App_Starting = 2131755538;
        public static int Theme_MaxRetailPOS = 2131755644;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131886080;
        public static int network_security_config = 2131886081;
    }
}
