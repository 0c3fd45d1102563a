package com.zalletix;

/**
 * R class - contains resource IDs.
 */
public final class R {
    
    private R() {}
    
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }
    
    public static final class id {
        private id() {}
        public static int classificationsRecyclerView = 0x7f080073;
        public static int emptyText = 0x7f0800b0;
        public static int importFolderButton = 0x7f0800df;
        public static int recentLabel = 0x7f08016a;
        public static int serverUrlInput = 0x7f08018b;
        public static int serverUrlLabel = 0x7f08018c;
        public static int serverUrlLayout = 0x7f08018d;
        public static int statusLabel = 0x7f0801af;
        public static int statusText = 0x7f0801b0;
        public static int toggleServiceButton = 0x7f0801d9;
    }
    
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
        public static int classification_failed = 0x7f0f002e;
        public static int classification_success = 0x7f0f002f;
        public static int default_server_url = 0x7f0f0031;
        public static int no_classifications = 0x7f0f009e;
        public static int notification_channel_description = 0x7f0f009f;
        public static int notification_channel_name = 0x7f0f00a0;
        public static int recent_classifications = 0x7f0f00a6;
        public static int server_url_label = 0x7f0f00ab;
        public static int service_notification_text = 0x7f0f00ac;
        public static int service_notification_title = 0x7f0f00ad;
        public static int service_status = 0x7f0f00ae;
        public static int settings = 0x7f0f00af;
        public static int start_service = 0x7f0f00b2;
        public static int status_running = 0x7f0f00b4;
        public static int status_stopped = 0x7f0f00b5;
        public static int stop_service = 0x7f0f00b6;
    }
    
    public static final class color {
        private color() {}
        public static int primary = 0x7f0502ee;
        public static int primary_dark = 0x7f0502ef;
        public static int secondary = 0x7f0502fa;
        public static int secondary_dark = 0x7f0502fb;
        public static int black = 0x7f050021;
        public static int white = 0x7f050309;
        public static int error = 0x7f05005a;
        public static int success = 0x7f050300;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_ZalleTix = 0x7f100271;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f120000;
    }
}
