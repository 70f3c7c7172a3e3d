package garlefen.smartapps.gestionescadenze;


public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int action_overflow=0x7f020000;
        public static final int action_whatsapp=0x7f020001;
        public static final int border_black=0x7f020002;
        public static final int border_gray=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int icon_error=0x7f020005;
        public static final int icon_info=0x7f020006;
        public static final int icon_notific_bell=0x7f020007;
        public static final int icon_notific_chat=0x7f020008;
        public static final int icon_notific_light=0x7f020009;
        public static final int icon_notific_message=0x7f02000a;
        public static final int icon_notific_play=0x7f02000b;
        public static final int icon_notific_star=0x7f02000c;
        public static final int icon_notific_warning=0x7f02000d;
        public static final int icon_warning=0x7f02000e;
        public static final int notification_bell_gray=0x7f02000f;
        public static final int notification_bell_white=0x7f020010;
        public static final int notification_chat=0x7f020011;
        public static final int notification_light=0x7f020012;
        public static final int notification_message=0x7f020013;
        public static final int notification_play=0x7f020014;
        public static final int notification_star=0x7f020015;
        public static final int notification_warning=0x7f020016;
    }
    public static final class id {
        public static final int action_overflow=0x7f080003;
        public static final int action_whatsapp=0x7f080004;
        public static final int progressStatus=0x7f080001;
        public static final int text1=0x7f080002;
        public static final int webView=0x7f080000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int dialog_simple=0x7f030001;
    }
    public static final class menu {
        public static final int activity_main=0x7f070000;
    }
    public static final class string {
        public static final int action_settings=0x7f050003;
        public static final int app_name=0x7f050000;
        public static final int strClose=0x7f050009;
        public static final int strDeveloperLabel=0x7f050001;
        public static final int strDeveloperName=0x7f050002;
        public static final int strERROR=0x7f05000b;
        public static final int strFriend=0x7f050006;
        public static final int strHomePage=0x7f050005;
        public static final int strInfoApp=0x7f050007;
        public static final int strMenu=0x7f050004;
        public static final int strOK=0x7f050008;
        public static final int strText=0x7f05000a;
        public static final int strWARNING=0x7f05000c;
        public static final int errorBilling=0x7f05000d;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
