package pl.polidea.coverflow;

public final class R {
    public static final class attr {
        public static final int imageHeight = 2130771976;
        public static final int imageReflectionRatio = 2130771979;
        public static final int imageWidth = 2130771975;
        public static final int reflectionGap = 2130771978;
        public static final int withReflection = 2130771977;
    }
    public static final class drawable {
        public static final int ic_launcher = 2130837723;
        public static final int icon = 2130837735;
        public static final int image01 = 2130837736;
        public static final int image02 = 2130837737;
        public static final int image03 = 2130837738;
        public static final int image04 = 2130837739;
        public static final int image05 = 2130837740;
    }
    public static final class string {
        public static final int app_name = 2131165219;
    }
    public static final class style {
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
    }
    public static final class styleable {
        public static final int[] CoverFlow = { 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b };
        public static final int CoverFlow_imageHeight = 1;
        public static final int CoverFlow_imageReflectionRatio = 4;
        public static final int CoverFlow_imageWidth = 0;
        public static final int CoverFlow_reflectionGap = 3;
        public static final int CoverFlow_withReflection = 2;
    }
}
