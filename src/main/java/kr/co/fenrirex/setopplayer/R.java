package kr.co.fenrirex.setopplayer;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2131099649;
        public static int app_banner = 2131099648; 
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131427329;
        public static int app_banner = 2131427328; 
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558400;
    }

    public static final class style {
        private style() {}

        public static int Theme_Setopplayer = 2131623981;
    }
}
