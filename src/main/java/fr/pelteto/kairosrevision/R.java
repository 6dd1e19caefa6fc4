package fr.pelteto.kairosrevision;

public final class R {
    private R() {}

    public static final class color {
        public static int fond = 0x7f020004;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;

        private xml() {}
    }
}
