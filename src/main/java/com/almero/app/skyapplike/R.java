package com.almero.app.skyapplike;

public final class R {
    public static final class anim {
        public static final int fade=0x7f040000;
        public static final int layout_fade=0x7f040001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ad_bg=0x7f020000;
        public static final int ad_img=0x7f020001;
        public static final int app_img=0x7f020002;
        public static final int banner=0x7f020003;
        public static final int bg_app=0x7f020004;
        public static final int bg_banner=0x7f020005;
        public static final int bg_box=0x7f020006;
        public static final int bg_img=0x7f020007;
        public static final int btn_changed=0x7f020008;
        public static final int btn_left=0x7f020009;
        public static final int btn_left_over=0x7f02000a;
        public static final int btn_left_state=0x7f02000b;
        public static final int btn_photosave_off=0x7f02000c;
        public static final int btn_photosave_on=0x7f02000d;
        public static final int btn_photosave_state=0x7f02000e;
        public static final int btn_recommend=0x7f02000f;
        public static final int btn_right=0x7f020010;
        public static final int btn_right_over=0x7f020011;
        public static final int btn_right_state=0x7f020012;
        public static final int dialog_body_bg=0x7f020013;
        public static final int dialog_bottom_bg=0x7f020014;
        public static final int dialog_default_btn_off=0x7f020015;
        public static final int dialog_default_btn_on=0x7f020016;
        public static final int dialog_default_btn_style=0x7f020017;
        public static final int dialog_top_image=0x7f020018;
        public static final int dot_line=0x7f020019;
        public static final int dot_off=0x7f02001a;
        public static final int dot_on=0x7f02001b;
        public static final int friends_d=0x7f02001c;
        public static final int icon=0x7f02001d;
        public static final int icon_new=0x7f02001e;
        public static final int icon_noti=0x7f02001f;
        public static final int icon_ribbon=0x7f020020;
        public static final int linear_line=0x7f020021;
        public static final int menu1_1_o=0x7f020022;
        public static final int menu1_1_state=0x7f020023;
        public static final int menu1_1_t=0x7f020024;
        public static final int menu1_2=0x7f020025;
        public static final int menu1_2_state=0x7f020026;
        public static final int menu1_2_t=0x7f020027;
        public static final int menu1_3=0x7f020028;
        public static final int menu1_3_state=0x7f020029;
        public static final int menu1_3_t=0x7f02002a;
        public static final int menu2_1=0x7f02002b;
        public static final int menu2_1_state=0x7f02002c;
        public static final int menu2_1_t=0x7f02002d;
        public static final int menu2_2_o=0x7f02002e;
        public static final int menu2_2_state=0x7f02002f;
        public static final int menu2_2_t=0x7f020030;
        public static final int menu2_3=0x7f020031;
        public static final int menu2_3_state=0x7f020032;
        public static final int menu2_3_t=0x7f020033;
        public static final int menu3_1=0x7f020034;
        public static final int menu3_1_state=0x7f020035;
        public static final int menu3_1_t=0x7f020036;
        public static final int menu3_2=0x7f020037;
        public static final int menu3_2_state=0x7f020038;
        public static final int menu3_2_t=0x7f020039;
        public static final int menu3_3_o=0x7f02003a;
        public static final int menu3_3_state=0x7f02003b;
        public static final int menu3_3_t=0x7f02003c;
        public static final int over_app=0x7f02003d;
        public static final int rating_0=0x7f02003e;
        public static final int rating_1=0x7f02003f;
        public static final int rating_10=0x7f020040;
        public static final int rating_2=0x7f020041;
        public static final int rating_3=0x7f020042;
        public static final int rating_4=0x7f020043;
        public static final int rating_5=0x7f020044;
        public static final int rating_6=0x7f020045;
        public static final int rating_7=0x7f020046;
        public static final int rating_8=0x7f020047;
        public static final int rating_9=0x7f020048;
        public static final int selected_false=0x7f02004b;
        public static final int selected_true=0x7f02004a;
        public static final int splash2=0x7f020049;
    }
    public static final class id {
        public static final int appView=0x7f080024;
        public static final int banner=0x7f080022;
        public static final int best_friend=0x7f080011;
        public static final int confirm2_cancle_btn=0x7f08000d;
        public static final int confirm2_ok_btn=0x7f08000c;
        public static final int confirm_btn=0x7f080006;
        public static final int content_body=0x7f080012;
        public static final int dialog2_body=0x7f080009;
        public static final int dialog2_body_contents=0x7f08000a;
        public static final int dialog2_top=0x7f080007;
        public static final int dialog2_top_txt=0x7f080008;
        public static final int dialog_body=0x7f080002;
        public static final int dialog_body_contents=0x7f080003;
        public static final int dialog_top=0x7f080000;
        public static final int dialog_top_txt=0x7f080001;
        public static final int hot_ten=0x7f080010;
        public static final int image_thumb=0x7f080014;
        public static final int item_body=0x7f080015;
        public static final int iv_paging=0x7f080023;
        public static final int line1_1=0x7f080016;
        public static final int line1_2=0x7f080017;
        public static final int line1_3=0x7f080018;
        public static final int line2=0x7f080019;
        public static final int line3_1=0x7f08001b;
        public static final int line3_2=0x7f08001c;
        public static final int line4=0x7f08001d;
        public static final int line_dot=0x7f08001a;
        public static final int msg2_txt=0x7f08000b;
        public static final int msg_text=0x7f080004;
        public static final int msg_txt=0x7f080005;
        public static final int next=0x7f08001f;
        public static final int paging_area=0x7f080020;
        public static final int prev=0x7f080013;
        public static final int push_new=0x7f080021;
        public static final int rate=0x7f08001e;
        public static final int tab_body=0x7f08000e;
        public static final int today_free=0x7f08000f;
        public static final int setMessage=0x7f080025;
        public static final int simple_login_posi=0x7f080026;
        public static final int simple_login_nega=0x7f080027;
    }
    public static final class layout {
        public static final int confirm=0x7f030000;
        public static final int confirm2=0x7f030001;
        public static final int cross_widget_main=0x7f030002;
        public static final int cross_widget_paging=0x7f030003;
        public static final int loading_with_bgjob=0x7f030004;        
        public static final int main=0x7f030005;
        public static final int simple_choice=0x7f030006;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int version_name=0x7f060001;
        public static final int cross_widget_name=0x7f060002;
        public static final int go=0x7f060003;
        public static final int dlg_unable_create_file=0x7f060004;
        public static final int dlg_submit=0x7f060005;
        public static final int dlg_cancel=0x7f060006;
        public static final int dlg_unidentified_device=0x7f060007;
        public static final int dlg_usimcard_needed=0x7f060008;
        public static final int toast_not_valid_uri=0x7f060009;
        public static final int today_expire_dt=0x7f06000a;
        public static final int share_app_count=0x7f06000b;
        public static final int no_data_to_display=0x7f06000c;
        public static final int no_data_to_display_friends=0x7f06000d;
        public static final int widget_loading=0x7f06000e;
        public static final int widget_disconnected=0x7f06000f;
        public static final int widget_retry=0x7f060010;
        public static final int widget_login_first=0x7f060011;
        public static final int widget_app_recommend=0x7f060012;
        public static final int widget_app_changed=0x7f060013;
        public static final int DIALOG_TITLE_INFO=0x7f060014;
        public static final int CONFIRM_LABEL=0x7f060015;
        public static final int push_dlg_title1=0x7f060016;
        public static final int push_dlg_title2=0x7f060017;
        public static final int push_dlg_title3=0x7f060018;
        public static final int push_dlg_title4=0x7f060019;
        public static final int push_dlg_title5=0x7f06001a;
        public static final int push_dlg_ok=0x7f06001b;
        public static final int push_dlg_cancel=0x7f06001c;
        public static final int push_dlg_from=0x7f06001d;
        public static final int push_dlg_message=0x7f06001e;
        public static final int intro_dlg_alert_net_error=0x7f06001f;
        public static final int intro_dlg_alert_http_error=0x7f060020;
        public static final int intro_dlg_alert_device_no_support=0x7f060021;
        public static final int intro_dlg_alert_noti_mobile=0x7f060022;
        public static final int intro_dlg_resolution_check_message=0x7f060023;
        public static final int intro_dlg_download_update=0x7f060024;
        public static final int intro_dlg_extracting=0x7f060025;
        public static final int intro_dlg_delete_zip=0x7f060026;
        public static final int dlg_not_install_SKYPush=0x7f060027;
        public static final int dlg_no_backgournd_data=0x7f060028;
    }
    public static final class style {
        public static final int CustomFont=0x7f070000;
    }
    public static final class xml {
        public static final int cross_widget_provider=0x7f050000;
    }
}
