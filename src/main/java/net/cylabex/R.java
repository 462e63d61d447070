package net.cylabex;

/**
 * Maintains non-java resources of the application.
 */
public final class R
{
    
    /** Non-code UI items in this application. */
    public static final class id {
        public static final int btnChoose = 0x7f050007;
    }
    
    /** Icons in this application. */
    public static final class drawable {
        public static final int icon = 0x7f020016;
    }
    
    /** Strings in this application. */
    public static final class string {
        public static final int app_name = 0x7f0b0000;
    }
    
    /** Layout XML files in this application. */
    public static final class layout {
        public static final int chooser_list = 0x7f030001;
        public static final int list_item = 0x7f030002;
    }
}
