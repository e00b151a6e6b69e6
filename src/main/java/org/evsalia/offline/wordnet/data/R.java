package org.evsalia.offline.wordnet.data;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int market_icon=0x7f020001;
        public static final int right=0x7f020002;
    }
    public static final class id {
        public static final int copyingLayout=0x7f050002;
        public static final int copyingOK=0x7f050004;
        public static final int copyingProgress=0x7f050003;
        public static final int fdoCheckLayout=0x7f050005;
        public static final int fdoCheckOK=0x7f050007;
        public static final int fdoCheckProgress=0x7f050006;
        public static final int subtitle=0x7f050001;
        public static final int title=0x7f050000;
        public static final int uninstallLayout=0x7f050008;
        public static final int uninstallingProgress=0x7f050009;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f04000b;
        public static final int cancel_button=0x7f040000;
        public static final int copying=0x7f04000e;
        public static final int dialogDownloadFromWebTitle=0x7f040013;
        public static final int dialogNoExternalStorageText=0x7f040015;
        public static final int dialogNoExternalStorageTitle=0x7f040014;
        public static final int dialogPositiveButton=0x7f040016;
        public static final int error_dialog_title=0x7f040003;
        public static final int fdoCheck=0x7f04000f;
        public static final int evsalia_intent_error=0x7f040007;
        public static final int install_button=0x7f040004;
        public static final int install_evsalia_message=0x7f040006;
        public static final int install_evsalia_title=0x7f040005;
        public static final int market_error_message=0x7f04000a;
        public static final int ok_button=0x7f040002;
        public static final int subtitle=0x7f04000d;
        public static final int title=0x7f04000c;
        public static final int uninstallDialogText=0x7f040012;
        public static final int uninstallDialogTitle=0x7f040011;
        public static final int uninstallText=0x7f040010;
        public static final int upgrade_button=0x7f040001;
        public static final int upgrade_evsalia_message=0x7f040009;
        public static final int upgrade_evsalia_title=0x7f040008;
    }
}
