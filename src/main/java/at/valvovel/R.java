package at.valvovel;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_valvovel;
        static { ic_valvovel = 0x7f060064; }
        private drawable() {}
    }
    public static final class xml {
        public static int data_extraction_rules;
        public static int file_paths;
        static { data_extraction_rules = 0x7f0e0000; file_paths = 0x7f0e0001; }
        private xml() {}
    }
}
