package com.example.touch;

public final class R {
	public static final class style {
		public static final int AppBaseTheme = 0x7f090000;
		public static final int AppTheme = 0x7f090001;
	}
	public static final class string {
		public static final int app_name = 0x7f070023;
		public static final int hello = 0x7f0700b1;
	}
	public static final class layout {
		public static final int main = 0x7f03002a;
	}
	public static final class id {
		public static final int snoop = 0x7f0e00a0;
	}
	public static final class drawable {
		public static final int ic_launcher = 0x7f0200db;
		public static final int icon = 0x7f0200e7;
		public static final int snoopy = 0x7f020108;
		public static final int snoopy2 = 0x7f020109;
	}
}
