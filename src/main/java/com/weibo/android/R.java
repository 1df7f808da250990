package com.weibo.android;

public final class R {
    public static final class color {
        public static final int dialog_title_blue=0x7f060002;
        public static final int text_num_gray=0x7f060001;
        public static final int transparent=0x7f060000;
    }
    public static final class dimen {
        /**  dialog title 高度
         */
        public static final int dialog_title_height=0x7f070007;
        /**  dialog title logo left margin
         */
        public static final int dialog_title_logo_left_margin=0x7f070006;
        public static final int dialog_bottom_margin=0x7f070003;
        public static final int dialog_btn_close_right_margin=0x7f070004;
        public static final int dialog_btn_close_top_margin=0x7f070005;
        /**  dialog 相对屏幕物理位置 left/top/right/bottom 
        	 */
        public static final int dialog_left_margin=0x7f070000;
        public static final int dialog_right_margin=0x7f070002;
        public static final int dialog_top_margin=0x7f070001;
    }
    public static final class drawable {
        public static final int bg_btn=0x7f020014;
        public static final int bg_content=0x7f020015;
        public static final int bg_delwords=0x7f020016;
        public static final int bg_delwords_nor=0x7f020017;
        public static final int bg_delwords_sel=0x7f020018;
        public static final int bg_title=0x7f020019;
        public static final int close_normal=0x7f020044;
        public static final int close_press=0x7f020045;
        public static final int close_selector=0x7f020046;
        public static final int del_pic=0x7f020056;
        public static final int dialog_bg=0x7f02005b;
        public static final int dota=0x7f02005c;
        public static final int icon=0x7f020087;
        public static final int icon_delwords=0x7f020089;
        public static final int image_background=0x7f020094;
        public static final int title_logo=0x7f0201bc;
    }
    public static final class id {
        public static final int btnClose=0x7f0b011b;
        public static final int btnSend=0x7f0b011c;
        public static final int etEdit=0x7f0b0124;
        public static final int flPic=0x7f0b0121;
        public static final int ivDelPic=0x7f0b0123;
        public static final int ivImage=0x7f0b0122;
        public static final int llImage=0x7f0b011d;
        public static final int ll_text_limit_unit=0x7f0b011f;
        public static final int rlTitle=0x7f0b011a;
        public static final int rlTotal=0x7f0b011e;
        public static final int tv_text_limit=0x7f0b0120;
    }
    public static final class layout {
        public static final int share_mblog_view=0x7f03003d;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int attention=0x7f050011;
        public static final int cancel=0x7f050014;
        public static final int close=0x7f050017;
        public static final int del_pic=0x7f05001c;
        public static final int delete_all=0x7f050012;
        public static final int hello=0x7f050015;
        public static final int ok=0x7f050013;
        public static final int please_login=0x7f050019;
        public static final int send=0x7f050016;
        public static final int send_failed=0x7f05001b;
        public static final int send_sucess=0x7f05001a;
        public static final int share_dialog_title=0x7f050018;
    }
    public static final class style {
        public static final int ContentOverlay=0x7f080000;
    }
}
